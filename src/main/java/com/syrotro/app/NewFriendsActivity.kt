/*
 * Shows the user's friend-request records and lets them accept or reject incoming ones. On
 * creation it fetches the record list through ApiService on the IO dispatcher and parses the JSON,
 * which may come in several shapes, into NewFriendItem values. The adapter sorts these into a
 * "new" section and a history section. Tapping the confirm label opens
 * ConfirmFriendDialogFragment, and the fragment result it posts under "confirm_friend" drives
 * confirmApplicaRecord, which sends the decision and then refetches the list. Leaving by the back
 * button or by system back both finish with RESULT_OK.
 */
package com.syrotro.app

import android.app.Activity
import android.graphics.BitmapFactory
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrotro.app.databinding.ActivityNewFriendsBinding
import com.syrotro.app.databinding.ItemNewFriendRequestBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.ui.ConfirmFriendDialogFragment
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewFriendsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or fetch is set up, so it is only read after
     * inflation.
     */
    private lateinit var binding: ActivityNewFriendsBinding
    /**
     * Built with the activity; it is an inner class so its view holders can call the activity's
     * showConfirmDialog, getColor and loadAvatar.
     */
    private val adapter = NewFriendsAdapter()
    
    /**
     * Enabled from the start, so every system back press is taken here and ends the activity with
     * RESULT_OK, the same as finishWithResult.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // 返回时设置 RESULT_OK
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * recordId is nullable because parseJsonInt may find no usable field; showConfirmDialog
     * refuses null or non-positive ids.
     */
    data class NewFriendItem(
        val recordId: Int?,
        val nickname: String,
        val avatarUrl: String?,
        val content: String,   // 申请理由文本
        val status: Int,       // 自己这侧的状态：1=已同意 2=已拒绝 0=待处理 3=已过期
        val type: Int          // 1=我申请别人 2=别人申请我
    )

    /**
     * Flattened row model for the adapter: SectionHeader rows map to view type 0 and RequestItem
     * rows to view type 1.
     */
    sealed class NewFriendListItem {
        data class SectionHeader(val title: String) : NewFriendListItem()
        data class RequestItem(val data: NewFriendItem) : NewFriendListItem()
    }

    companion object {
        /**
         * The same key is passed to SessionTokenResolver and used to hand the token on to
         * AddFriendActivity.
         */
        const val EXTRA_ACCESS_TOKEN = "access_token"
    }

    /**
     * Every network call goes through this resolver again rather than a cached field.
     */
    private fun getAccessToken(): String? {
        return SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)
    }

    /** 仅对方申请我且待处理：显示「确认添加」并可进入同意/拒绝流程 */
    private fun isIncomingPendingRequest(item: NewFriendItem): Boolean =
        item.status == 0 && item.type == 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNewFriendsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The back button and the back callback share one exit path, so the caller sees RESULT_OK
        // either way.
        binding.btnBack.setOnClickListener { finishWithResult() }

        binding.tvAddFriend.setOnClickListener {
            val intent = Intent(this, AddFriendActivity::class.java)
            // Forwards whatever token is resolved now, which may be null.
            intent.putExtra(EXTRA_ACCESS_TOKEN, getAccessToken())
            startActivity(intent)
        }

        // 注册返回回调
        onBackPressedDispatcher.addCallback(this, backCallback)

        // 监听 ConfirmFriendDialogFragment 的结果
        supportFragmentManager.setFragmentResultListener("confirm_friend", this) { _, result ->
            val recordId = result.getInt("record_id")
            val status = result.getInt("status")
            // Bundle.getInt returns 0 for a missing key, so a result without record_id or status
            // fails this check and nothing is sent.
            if (recordId > 0 && status > 0) {
                confirmApplicaRecord(recordId, status)
            }
        }

        // The adapter is attached before the first fetch, so the later setItems notification
        // reaches a list that is already attached.
        binding.rvNewFriends.layoutManager = LinearLayoutManager(this)
        binding.rvNewFriends.adapter = adapter

        fetchNewFriends()
    }

    private fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * The coroutine runs in lifecycleScope and is cancelled with the activity. The request runs on
     * IO and the code resumes on the main thread, so parsing and the adapter update happen there.
     * On failure the shown list stays as it was and only a log entry is written.
     */
    private fun fetchNewFriends() {
        lifecycleScope.launch {
            LogCollector.addLog("NewFriends", "请求添加记录列表", LogCollector.LogLevel.INFO)
            val resp = withContext(Dispatchers.IO) {
                ApiService.requestApplicaRecordList(20, 1, getAccessToken())
            }
            // Success needs both a non-negative code and a non-empty body; for example, code 0
            // with empty decryptedData takes the failure branch.
            if (resp.code >= 0 && resp.decryptedData.isNotEmpty()) {
                LogCollector.addLog("NewFriends", "applicaRecordList 返回成功，长度=${resp.decryptedData.length}", LogCollector.LogLevel.SUCCESS)
                parseAndShowList(resp.decryptedData)
            } else {
                LogCollector.addLog("NewFriends", "applicaRecordList 失败: code=${resp.code}, msg=${resp.message}", LogCollector.LogLevel.WARN)
            }
        }
    }

    /**
     * The outer catch covers the whole parse. A single bad value, such as a "status" string like
     * "abc" that makes asInt throw, aborts every record and leaves the previous list on screen.
     */
    private fun parseAndShowList(decryptedJson: String) {
        try {
            val list = ArrayList<NewFriendItem>()

            // 尝试从 JSON 中解析记录列表（兼容多种响应格式）
            val root = try {
                // A body that is not a JSON object (for example a top-level array) makes this
                // fail, and root becomes null.
                com.google.gson.Gson().fromJson(decryptedJson, com.google.gson.JsonObject::class.java)
            } catch (_: Exception) { null }
            // Uses the nested "data" object when there is one, otherwise the root itself, for the
            // list/records lookups below.
            val dataObj = root?.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                ?: root
            // 尝试多种可能的字段名获取数组
            val arr = root?.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: dataObj?.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: dataObj?.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: root?.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: root?.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: try { com.google.gson.Gson().fromJson(decryptedJson, com.google.gson.JsonArray::class.java) } catch (_: Exception) { null }

            // When no array is found, arr is null and an empty list reaches setItems, which clears
            // both sections.
            arr?.forEach { el ->
                if (!el.isJsonObject) return@forEach
                // Elements that are not objects are skipped without error.
                val o = el.asJsonObject
                // 兼容多种字段名：recordId / applicaRecordId / id / record_id
                val recordId = parseJsonInt(o, "recordId", "applicaRecordId", "id", "record_id")
                // Falls back from nickname to name, then to an empty string.
                val nick = o.get("nickname")?.takeIf { it.isJsonPrimitive }?.asString
                    ?: o.get("name")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
                // A missing or empty avatar makes the row clear its image instead of loading one.
                val avatar = o.get("profilePicture")?.takeIf { it.isJsonPrimitive }?.asString
                val content = o.get("content")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
                // Defaults: a record with neither field becomes status 0 and type 1, so it lands
                // in history as "未添加" and cannot be confirmed.
                val status = o.get("status")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
                val type = o.get("type")?.takeIf { it.isJsonPrimitive }?.asInt ?: 1
                list.add(NewFriendItem(recordId, nick, avatar, content, status, type))
            }

            // Replaces the whole list; nothing is merged with earlier results.
            adapter.setItems(list)
            com.syrotro.app.utils.LogCollector.addLog(
                "NewFriends", "解析到 ${list.size} 条添加记录", com.syrotro.app.utils.LogCollector.LogLevel.INFO
            )
        } catch (e: Exception) {
            com.syrotro.app.utils.LogCollector.addLog(
                "NewFriends", "解析添加记录异常: ${e.message}", com.syrotro.app.utils.LogCollector.LogLevel.ERROR
            )
            e.printStackTrace()
        }
    }

    /**
     * 兼容多种字段名获取整型值，支持数字和字符串格式。
     */
    private fun parseJsonInt(obj: com.google.gson.JsonObject, vararg fieldNames: String): Int? {
        // Returns the first name that yields an int. Numeric primitives go through asInt and
        // strings through toIntOrNull. Non-numeric strings, booleans, objects and arrays fall
        // through to the next name. For example, {"id":"x","record_id":7} gives 7.
        for (name in fieldNames) {
            val el = obj.get(name) ?: continue
            if (!el.isJsonPrimitive) continue
            val prim = el.asJsonPrimitive
            when {
                prim.isNumber -> return prim.asInt
                prim.isString -> prim.asString.toIntOrNull()?.let { return it }
            }
        }
        return null
    }

    /**
     * 点击"确认添加"按钮：弹出确认弹框
     */
    private fun showConfirmDialog(item: NewFriendItem) {
        // A null or non-positive id stops here with a toast, so the dialog never opens without a
        // usable record.
        val recordId = item.recordId?.takeIf { it > 0 } ?: run {
            com.syrotro.app.utils.LogCollector.addLog(
                "NewFriends", "recordId 为空，无法确认添加, item=$item",
                com.syrotro.app.utils.LogCollector.LogLevel.WARN
            )
            Toast.makeText(this, "记录信息异常，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }

        com.syrotro.app.utils.LogCollector.addLog(
            "NewFriends", "打开确认添加弹窗 recordId=$recordId, nickname=${item.nickname}",
            com.syrotro.app.utils.LogCollector.LogLevel.INFO
        )

        // The decision comes back only through the "confirm_friend" fragment result listener
        // registered in onCreate, not as a return value.
        ConfirmFriendDialogFragment.newInstance(recordId)
            .show(supportFragmentManager, "confirm_friend")
    }

    /**
     * 调用 applicaConfirm 接口确认好友申请
     */
    private fun confirmApplicaRecord(recordId: Int, status: Int) {
        // 先检查 token
        val token = getAccessToken()
        // The token is checked on the main thread before any coroutine starts; the IO block below
        // resolves it again rather than using this value.
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            com.syrotro.app.utils.LogCollector.addLog(
                "NewFriends", "开始调用 applicaConfirm，recordId=$recordId, status=$status",
                com.syrotro.app.utils.LogCollector.LogLevel.INFO
            )
            
            val resp = withContext(Dispatchers.IO) {
                ApiService.requestApplicaConfirm(recordId, status, getAccessToken())
            }
            
            com.syrotro.app.utils.LogCollector.addLog(
                "NewFriends", "applicaConfirm 返回 code=${resp.code}, msg=${resp.message}",
                com.syrotro.app.utils.LogCollector.LogLevel.INFO
            )
            
            // Any non-negative code counts as success. Status 1 shows the agreed message and any
            // other status the rejected one.
            if (resp.code >= 0) {
                val msg = if (status == 1) "已同意好友申请" else "已拒绝好友申请"
                Toast.makeText(this@NewFriendsActivity, msg, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@NewFriendsActivity, "操作失败: ${resp.message}", Toast.LENGTH_SHORT).show()
            }
            // 刷新列表
            fetchNewFriends()
        }
    }

    /**
     * The flattened list is rebuilt on every setItems call; headers and request rows share a
     * single items list, indexed by adapter position.
     */
    inner class NewFriendsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val items = mutableListOf<NewFriendListItem>()
        private val VIEW_TYPE_HEADER = 0
        private val VIEW_TYPE_ITEM = 1

        /**
         * Pending incoming requests come first under one header, and all other records follow
         * under a second header, each keeping server order. A section with no records gets no
         * header. For example, three records with one incoming pending give five rows: header,
         * row, header, row, row.
         */
        fun setItems(newItems: List<NewFriendItem>) {
            items.clear()

            val incoming = newItems.filter { isIncomingPendingRequest(it) }
            val historical = newItems.filter { !isIncomingPendingRequest(it) }

            if (incoming.isNotEmpty()) {
                items.add(NewFriendListItem.SectionHeader("新的申请"))
                incoming.forEach { items.add(NewFriendListItem.RequestItem(it)) }
            }

            if (historical.isNotEmpty()) {
                items.add(NewFriendListItem.SectionHeader("历史申请"))
                historical.forEach { items.add(NewFriendListItem.RequestItem(it)) }
            }

            // A full rebind, since the whole list is rebuilt each time.
            notifyDataSetChanged()
        }

        override fun getItemViewType(position: Int): Int {
            return when (items[position]) {
                is NewFriendListItem.SectionHeader -> VIEW_TYPE_HEADER
                is NewFriendListItem.RequestItem -> VIEW_TYPE_ITEM
            }
        }

        /**
         * Any view type other than the header gets the request row layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_TYPE_HEADER) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_new_friend_header, parent, false)
                HeaderViewHolder(view)
            } else {
                val vb = ItemNewFriendRequestBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                ItemViewHolder(vb)
            }
        }

        /**
         * These casts hold because getItemViewType and onCreateViewHolder both derive the holder
         * type from the same item class.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = items[position]) {
                is NewFriendListItem.SectionHeader -> {
                    (holder as HeaderViewHolder).bind(item)
                }
                is NewFriendListItem.RequestItem -> {
                    (holder as ItemViewHolder).bind(item.data)
                }
            }
        }

        override fun getItemCount(): Int = items.size

        inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val tvTitle = view.findViewById<android.widget.TextView>(R.id.tvSectionTitle)

            fun bind(item: NewFriendListItem.SectionHeader) {
                tvTitle.text = item.title
            }
        }

        inner class ItemViewHolder(
            private val b: ItemNewFriendRequestBinding
        ) : RecyclerView.ViewHolder(b.root) {

            /**
             * Holders are recycled, so every bind resets listeners, enabled state, arrow and
             * avatar before applying this item's status.
             */
            fun bind(item: NewFriendItem) {
                b.tvNickname.text = item.nickname
                b.tvContent.text = item.content

                // 每次绑定前清除可能残留的点击/触摸监听器
                b.tvStatus.setOnClickListener(null)
                b.tvStatus.setOnTouchListener(null)
                // Off by default; only the incoming-pending branch below turns clicking back on.
                b.tvStatus.isClickable = false
                b.tvStatus.isEnabled = false
                b.tvStatus.isFocusable = false

                // Hidden by default; the branches that want the arrow make it visible again.
                b.ivArrow.visibility = View.GONE

                // 头像
                b.ivAvatar.clipToOutline = true
                // Clips the avatar to the outline of the bg_contact_avatar background set on the
                // next line.
                b.ivAvatar.outlineProvider = ViewOutlineProvider.BACKGROUND
                b.ivAvatar.setBackgroundResource(R.drawable.bg_contact_avatar)
                // loadAvatar writes the URL into the view tag. Clearing the tag in the other
                // branch stops a load still running for this recycled view from later showing the
                // previous row's image.
                if (!item.avatarUrl.isNullOrEmpty()) {
                    loadAvatar(b.ivAvatar, item.avatarUrl)
                } else {
                    b.ivAvatar.setTag(R.id.ivAvatar, null)
                    b.ivAvatar.setImageDrawable(null)
                }

                // Grey is used for every non-actionable label, and blue only for the confirm
                // action.
                val greyColor = getColor(R.color.message_tab_label)
                val blueColor = getColor(R.color.contacts_icon_new_friend)

                // Each branch picks the label and arrow. The arrow is the "up" drawable for type 1
                // and the "down" drawable for any other type, except in the expired branch, which
                // hides it.
                when (item.status) {
                    0 -> { // 待处理
                        // Status 0 with type 2 gets the confirm action; status 0 with any other
                        // type is shown as "未添加" with an arrow.
                        if (isIncomingPendingRequest(item)) {
                            // 别人发起、等待我处理 → 「确认添加」按钮
                            b.tvStatus.text = "确认添加"
                            b.tvStatus.isEnabled = true
                            b.tvStatus.isClickable = true
                            b.tvStatus.isFocusable = true
                            b.tvStatus.background = null
                            b.tvStatus.setTextColor(blueColor)
                            // The lambda captures this bind's item, so a rebind replaces it with
                            // the current row's record.
                            b.tvStatus.setOnClickListener { showConfirmDialog(item) }
                        } else {
                            // 我发起、等待对方处理 → 「未添加」，不可点击
                            b.tvStatus.text = "未添加"
                            b.tvStatus.isEnabled = false
                            b.tvStatus.background = null
                            b.tvStatus.setTextColor(greyColor)
                            b.ivArrow.visibility = View.VISIBLE
                            val arrowRes = if (item.type == 1) {
                                R.drawable.ic_figma_arrow_right_up
                            } else {
                                R.drawable.ic_figma_arrow_right_down
                            }
                            b.ivArrow.setImageResource(arrowRes)
                            b.tvStatus.setOnClickListener(null)
                        }
                    }
                    1 -> { // 已同意
                        b.tvStatus.text = "已添加"
                        b.tvStatus.isEnabled = false
                        b.tvStatus.background = null
                        b.tvStatus.setTextColor(greyColor)
                        b.ivArrow.visibility = View.VISIBLE
                        val arrowRes = if (item.type == 1) {
                            R.drawable.ic_figma_arrow_right_up
                        } else {
                            R.drawable.ic_figma_arrow_right_down
                        }
                        b.ivArrow.setImageResource(arrowRes)
                        b.tvStatus.setOnClickListener(null)
                    }
                    2 -> { // 已拒绝
                        b.tvStatus.text = "已拒绝"
                        b.tvStatus.isEnabled = false
                        b.tvStatus.background = null
                        b.tvStatus.setTextColor(greyColor)
                        b.ivArrow.visibility = View.VISIBLE
                        val arrowRes = if (item.type == 1) {
                            R.drawable.ic_figma_arrow_right_up
                        } else {
                            R.drawable.ic_figma_arrow_right_down
                        }
                        b.ivArrow.setImageResource(arrowRes)
                        b.tvStatus.setOnClickListener(null)
                    }
                    // Expired records show no direction arrow.
                    3 -> { // 已过期
                        b.tvStatus.text = "已过期"
                        b.tvStatus.isEnabled = false
                        b.tvStatus.background = null
                        b.tvStatus.setTextColor(greyColor)
                        b.ivArrow.visibility = View.GONE
                        b.tvStatus.setOnClickListener(null)
                    }
                    else -> { // 其他已处理状态，不可点
                        // Any status outside 0–3 is shown as handled and cannot be clicked.
                        b.tvStatus.text = "已处理"
                        b.tvStatus.isEnabled = false
                        b.tvStatus.background = null
                        b.tvStatus.setTextColor(greyColor)
                        b.ivArrow.visibility = View.VISIBLE
                        val arrowRes = if (item.type == 1) R.drawable.ic_figma_arrow_right_up else R.drawable.ic_figma_arrow_right_down
                        b.ivArrow.setImageResource(arrowRes)
                        b.tvStatus.setOnClickListener(null)
                    }
                }
            }
        }
    }

    /**
     * 加载头像
     */
    private fun loadAvatar(imageView: ImageView, url: String) {
        // The tag is set before the download starts. The bitmap is applied only if the tag still
        // equals this URL afterwards, so a row that was rebound to another URL or cleared in the
        // meantime keeps its newer state.
        imageView.setTag(R.id.ivAvatar, url)
        lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    // Each avatar load builds its own client with 10-second connect and read
                    // timeouts.
                    val client = okhttp3.OkHttpClient.Builder()
                        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                        .build()
                    val request = okhttp3.Request.Builder().url(url).build()
                    val response = client.newCall(request).execute()
                    // decodeByteArray returns null for bytes that are not an image. An exception,
                    // or a missing body, also yields null, and the placeholder background stays.
                    response.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                } catch (e: Exception) {
                    null
                }
            }
            bitmap?.takeIf { imageView.getTag(R.id.ivAvatar) == url }?.let {
                imageView.setImageBitmap(it)
                // The placeholder background is dropped once a real image is shown; the next bind
                // sets it again with setBackgroundResource.
                imageView.background = null
            }
        }
    }
}
