/*
 * Shows the user's group conversations and opens a chat record screen when one is tapped. onCreate
 * sets up the toolbar and list, then fetchGroupChats requests the conversation list off the main
 * thread. The reply is unwrapped by extractConversaArray and filtered by parseGroupConversaList
 * down to entries whose isGroup is 1, and the result is handed to the adapter. The adapter adds a
 * count footer after the rows and loads each row's composed avatar asynchronously. The access
 * token is read through SessionTokenResolver each time it is needed, both for the request and for
 * the next screen.
 */
package com.syrotro.app

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.databinding.ActivityGroupChatListBinding
import com.syrotro.app.databinding.ItemGroupChatListBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.GroupAvatarComposer
import com.syrotro.app.utils.GroupAvatarLoader
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 群聊列表页面：仅展示 isGroup=1 的会话。
 */
class GroupChatListActivity : AppCompatActivity() {

    companion object {
        /**
         * Key given to SessionTokenResolver; the click handler writes the same literal key into
         * the chat screen's intent.
         */
        const val EXTRA_ACCESS_TOKEN = "extra_access_token"

        /**
         * Fallback avatar backgrounds picked by row index modulo 5, e.g. index 7 gives 7 % 5 = 2,
         * the third color.
         */
        private val avatarColors = intArrayOf(
            0xFFEB6464.toInt(), 0xFF2DC4A1.toInt(), 0xFFA5D4F8.toInt(),
            0xFFFFA048.toInt(), 0xFF366ED8.toInt(),
        )
    }

    private lateinit var binding: ActivityGroupChatListBinding
    /**
     * The adapter is an inner class, so it can call loadGroupAvatar, getAccessToken and
     * startActivity on this activity.
     */
    private val adapter = GroupChatAdapter()

    /**
     * targetUserId is null when none of the three id keys yields an integer.
     */
    private data class GroupChatItem(
        val msgNo: String,
        val displayName: String,
        val avatarUrls: List<String>,
        val targetUserId: Int?,
    )

    private fun getAccessToken(): String =
        SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGroupChatListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.apply {
            root.setBackgroundColor(getColor(R.color.white))
            viewToolbarDivider.visibility = View.VISIBLE
            tvToolbarTitle.text = "群聊"
            btnBack.setOnClickListener { finish() }
        }

        binding.rvGroupChats.layoutManager = LinearLayoutManager(this)
        binding.rvGroupChats.adapter = adapter
        binding.rvGroupChats.itemAnimator = null

        // The list is fetched once per onCreate; nothing here reloads it.
        fetchGroupChats()
    }

    private fun fetchGroupChats() {
        // lifecycleScope cancels this work when the activity is destroyed, so the UI updates after
        // withContext run only while it is alive.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiService.requestChatConversaList(
                    accessToken = getAccessToken(),
                )
            }
            // A negative code or an empty payload counts as failure; the list and empty views are
            // left as the layout defines them.
            if (result.code < 0 || result.decryptedData.isEmpty()) {
                Toast.makeText(this@GroupChatListActivity, "获取群聊列表失败: ${result.message}", Toast.LENGTH_SHORT).show()
                LogCollector.addLog(
                    "GroupChatList",
                    "conversaList 失败 code=${result.code}, msg=${result.message}",
                    LogCollector.LogLevel.WARN,
                )
                return@launch
            }

            val list = parseGroupConversaList(result.decryptedData)
            LogCollector.addLog("GroupChatList", "conversaList 群聊 ${list.size} 条", LogCollector.LogLevel.SUCCESS)
            adapter.setItems(list)
            // Exactly one of the empty text and the list is shown.
            binding.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            binding.rvGroupChats.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * An exception stops the loop but keeps the items already added, so a partial list can be
     * returned after the error is logged.
     */
    private fun parseGroupConversaList(decryptedJson: String): List<GroupChatItem> {
        val out = mutableListOf<GroupChatItem>()
        try {
            val arr = extractConversaArray(decryptedJson) ?: return emptyList()
            for (el in arr) {
                if (!el.isJsonObject) continue
                val o = el.asJsonObject
                val isGroup = o.intVal("isGroup")
                // intVal accepts both 1 and "1"; a missing or non-numeric isGroup is skipped.
                if (isGroup != 1) continue
                val msgNo = o.str("msgNo")?.trim().orEmpty()
                // Entries without msgNo are dropped, since msgNo is what the chat screen is opened
                // with.
                if (msgNo.isEmpty()) continue
                val gn = o.str("groupName")?.trim().orEmpty()
                val name = gn.ifBlank { "群聊" }
                val alln = GroupAvatarComposer.parseAvatarUrls(o.str("profilePicture"))
                // The first id key that parses wins, in the order groupId, targetId, group_id;
                // e.g. groupId "abc" gives null, so targetId 42 is used.
                var targetUserId = o.intVal("groupId")
                if (targetUserId == null) targetUserId = o.intVal("targetId")
                if (targetUserId == null) targetUserId = o.intVal("group_id")
                out.add(GroupChatItem(msgNo, name, alln, targetUserId))
            }
        } catch (e: Exception) {
            LogCollector.addLog("GroupChatList", "解析 conversaList 异常: ${e.message}", LogCollector.LogLevel.ERROR)
        }
        return out
    }

    /**
     * Accepts either a top-level array or an object holding the array under records, data, list or
     * data.records, checked in that order.
     */
    private fun extractConversaArray(decryptedJson: String): JsonArray? {
        val root = try {
            Gson().fromJson(decryptedJson, JsonArray::class.java)
        } catch (_: Exception) {
            null
        }
        if (root != null) return root

        // Exceptions from this parse are not caught here; they reach the catch in
        // parseGroupConversaList.
        val obj = Gson().fromJson(decryptedJson, JsonObject::class.java)

        obj.get("records")?.takeIf { it.isJsonArray }?.asJsonArray?.let { return@extractConversaArray it }
        obj.get("data")?.takeIf { it.isJsonArray }?.asJsonArray?.let { return@extractConversaArray it }
        obj.get("list")?.takeIf { it.isJsonArray }?.asJsonArray?.let { return@extractConversaArray it }
        // The nested data.records is tried only when data is not itself an array.
        obj.get("data")?.takeIf { it.isJsonObject }?.asJsonObject?.let { d ->
            d.get("records")?.takeIf { it.isJsonArray }?.asJsonArray?.let { return@extractConversaArray it }
        }
        return null
    }

    /**
     * Returns null for a missing key, JSON null, an object or an array; a number comes back in its
     * string form.
     */
    private fun JsonObject.str(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString

    /**
     * Numbers and numeric strings both convert, e.g. 5 and "5" give 5, while "5a" gives null.
     */
    private fun JsonObject.intVal(key: String): Int? {
        val e = get(key) ?: return null
        if (!e.isJsonPrimitive) return null
        val p = e.asJsonPrimitive
        return when {
            p.isNumber -> p.asInt
            p.isString -> p.asString.toIntOrNull()
            else -> null
        }
    }

    private fun loadGroupAvatar(urls: List<String>, callback: (Bitmap?) -> Unit) {
        val density = resources.displayMetrics.density
        // The avatar is 32dp in pixels, e.g. 96 at density 3, and never below 1.
        val sizePx = (32 * density).toInt().coerceAtLeast(1)
        val bg = getColor(R.color.contacts_search_bg)
        val placeholder = 0xFFD8D8D8.toInt()
        lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) {
                // The bitmap is composed on the IO dispatcher, and the callback then runs back on
                // the main thread.
                GroupAvatarLoader.loadComposed(urls, sizePx, bg, placeholder)
            }
            callback(bmp)
        }
    }

    private inner class GroupChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * setItems copies into this list, so later changes to the caller's list do not affect the
         * adapter.
         */
        private val items = mutableListOf<GroupChatItem>()
        fun setItems(newItems: List<GroupChatItem>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        /**
         * Positions inside the items use type 0; the single position equal to items.size is the
         * footer, type 1.
         */
        override fun getItemViewType(position: Int) = if (position < items.size) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                val binding = ItemGroupChatListBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                ItemViewHolder(binding)
            } else {
                val tv = TextView(parent.context).apply {
                    // The footer row is 56dp tall.
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (56 * resources.displayMetrics.density).toInt())
                    gravity = android.view.Gravity.CENTER
                    setTextColor(ContextCompat.getColor(context, R.color.friend_display_name))
                    textSize = 12f
                }
                FooterViewHolder(tv)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ItemViewHolder -> holder.bind(items[position], position)
                is FooterViewHolder -> holder.bind(items.size)
            }
        }

        /**
         * One extra row for the footer, e.g. 3 items give 4 rows with the footer at position 3; an
         * empty list shows no footer at all.
         */
        override fun getItemCount(): Int = if (items.isEmpty()) 0 else items.size + 1

        inner class ItemViewHolder(val binding: ItemGroupChatListBinding) : RecyclerView.ViewHolder(binding.root) {
            init {
                // Clipping to the background outline makes the image take the shape of the
                // background drawable.
                binding.ivAvatar.clipToOutline = true
                binding.ivAvatar.outlineProvider = ViewOutlineProvider.BACKGROUND
            }

            fun bind(item: GroupChatItem, index: Int) {
                binding.tvName.text = item.displayName
                val defaultColor = avatarColors[index % avatarColors.size]
                binding.ivAvatar.setBackgroundColor(defaultColor)
                // A recycled holder may still show another group's bitmap, so the image is cleared
                // before the new one loads.
                binding.ivAvatar.setImageDrawable(null)
                if (item.avatarUrls.isNotEmpty()) {
                    // The position captured at bind time is compared in the callback, so a row
                    // rebound meanwhile ignores the late bitmap; a null bitmap keeps the colored
                    // background.
                    val pos = adapterPosition
                    loadGroupAvatar(item.avatarUrls) { bmp ->
                        if (pos == adapterPosition && bmp != null) {
                            binding.ivAvatar.setImageBitmap(bmp)
                            // The color background is removed once the real avatar is shown.
                            binding.ivAvatar.background = null
                        }
                    }
                }
                // The listener is set on every bind so that it uses this row's current item.
                binding.root.setOnClickListener {
                    startActivity(
                        Intent(this@GroupChatListActivity, ChatRecordActivity::class.java).apply {
                            putExtra("extra_msg_no", item.msgNo)
                            putExtra("extra_title", item.displayName)
                            putExtra("extra_is_group", true)
                            putExtra("extra_access_token", getAccessToken())
                            // The target id is passed only when it is positive, as a string.
                            item.targetUserId?.takeIf { it > 0 }?.let {
                                putExtra("extra_target_id", it.toString())
                            }
                        },
                    )
                }
            }
        }

        inner class FooterViewHolder(private val textView: TextView) : RecyclerView.ViewHolder(textView) {
            /**
             * Shows the item count followed by a suffix, e.g. 3 gives "3个群聊".
             */
            fun bind(count: Int) { textView.text = "${count}个群聊" }
        }
    }
}
