/*
 * Shows the signed-in user's blacklist in a scrolling list. onCreate sets up the back button and
 * the list, then fetchBlacklist resolves a token and calls ApiService.requestBlacklist on the IO
 * dispatcher. The returned decrypted JSON goes to parseAndDisplayBlacklist, which accepts either a
 * bare array or an object wrapping one. Each entry becomes a BlacklistItem through
 * parseOneBlacklistUser, and BlacklistAdapter renders those rows, loading avatars in the
 * background through loadAvatar. Each avatar view's tag is shared by bind and loadAvatar, so a
 * late download cannot overwrite a row that has since been rebound.
 */
package com.syrotro.app

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.databinding.ActivityBlacklistBinding
import com.syrotro.app.databinding.ItemContactFriendBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import android.view.ViewGroup

/**
 * 黑名单页面
 * 通过 blackList API 获取用户信息并展示
 */
class BlacklistActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBlacklistBinding

    /**
     * Created when the activity is constructed, but it only inflates rows through the activity's
     * layoutInflater once the list asks for them after onCreate.
     */
    private val adapter = BlacklistAdapter()

    companion object {
        const val EXTRA_USER_ID = "user_id"
        const val EXTRA_ACCESS_TOKEN = "access_token"
    }

    private fun getAccessToken(): String? =
        SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    /**
     * A missing extra defaults to -1 and becomes null, while 0 and above pass through, so the
     * request gets either a real id or null.
     */
    private fun getTargetUserId(): Int? {
        val id = intent.getIntExtra(EXTRA_USER_ID, -1)
        return if (id >= 0) id else null
    }

    /**
     * Every instance built here has a non-empty name, because entries without one are dropped;
     * avatarUrl and userId may be null.
     */
    data class BlacklistItem(
        val name: String,
        val avatarUrl: String?,
        val userId: Int?
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBlacklistBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }

        binding.rvBlacklist.layoutManager = LinearLayoutManager(this)
        binding.rvBlacklist.adapter = adapter

        /**
         * Runs after the adapter is attached, so setItems updates the list that is already on
         * screen.
         */
        fetchBlacklist()
    }

    private fun fetchBlacklist() {
        val accessToken = getAccessToken()
        // With no token the page shows a login prompt and closes without sending any request.
        if (accessToken.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val userIdForHeader = getTargetUserId()
        // lifecycleScope cancels this coroutine when the activity is destroyed, so a slow response
        // is not delivered to a finished page.
        lifecycleScope.launch {
            LogCollector.addLog("Blacklist", "开始请求黑名单列表，userId=$userIdForHeader, 带Token=${getAccessToken()?.isNotEmpty() == true}", LogCollector.LogLevel.INFO)
            val result = withContext(Dispatchers.IO) {
                ApiService.requestBlacklist(50, 1, userIdForHeader, getAccessToken())
            }
            LogCollector.addLog("Blacklist", "blackList 返回 code=${result.code}, decryptedData 长度=${result.decryptedData.length}", LogCollector.LogLevel.INFO)
            // Both conditions must hold: for example, code 0 with empty data still takes the
            // failure branch and shows the toast.
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                // Only the first 200 characters are logged, with an ellipsis added when the data
                // is longer.
                LogCollector.addLog("Blacklist", "解密内容: ${result.decryptedData.take(200)}${if (result.decryptedData.length > 200) "..." else ""}", LogCollector.LogLevel.DEBUG)
                parseAndDisplayBlacklist(result.decryptedData)
            } else {
                LogCollector.addLog("Blacklist", "blackList 未成功: code=${result.code}, message=${result.message}", LogCollector.LogLevel.WARN)
                Toast.makeText(this@BlacklistActivity, "获取黑名单失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun parseAndDisplayBlacklist(decryptedJson: String) {
        val items = mutableListOf<BlacklistItem>()
        try {
            // Gson throws when the top level is an object rather than an array; that failure
            // becomes null, so the object branch below handles it.
            val arrayElement = try { Gson().fromJson(decryptedJson, JsonArray::class.java) } catch (_: Exception) { null }
            val arr = arrayElement
            if (arr != null) {
                for (item in arr) {
                    if (item.isJsonObject) parseOneBlacklistUser(item.asJsonObject)?.let { items.add(it) }
                }
            } else {
                val obj = Gson().fromJson(decryptedJson, JsonObject::class.java)
                // 尝试常见字段名
                val listField = obj.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: obj.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: obj.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: obj.get("blackList")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: obj.get("blacklist")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: obj.get("data")?.takeIf { it.isJsonObject }?.asJsonObject?.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                // The first match wins, in this order: records, data as an array, list, blackList,
                // blacklist, then records inside a data object. For example,
                // {"data":{"records":[...]}} only matches the last fallback. If no field matches,
                // items stays empty.
                listField?.forEach { elem ->
                    if (elem.isJsonObject) {
                        parseOneBlacklistUser(elem.asJsonObject)?.let { items.add(it) }
                    }
                }
            }
            // Runs even with zero items, so an empty result clears whatever the list showed
            // before.
            adapter.setItems(items)
            LogCollector.addLog("Blacklist", "解析到 ${items.size} 个黑名单用户", LogCollector.LogLevel.SUCCESS)
        } catch (e: Exception) {
            // Any failure here, such as a userId that is not a number, aborts the whole parse and
            // leaves the adapter unchanged.
            LogCollector.addLog("Blacklist", "解析黑名单列表异常: ${e.message}", LogCollector.LogLevel.ERROR)
            Toast.makeText(this, "解析数据失败", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * Each field prefers its first key: nickname before name, profilePicture before avatar, userId
     * before blacklistUserId. Values that are not JSON primitives are skipped, and an entry with
     * no usable name returns null.
     */
    private fun parseOneBlacklistUser(obj: JsonObject): BlacklistItem? {
        val name = obj.get("nickname")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            ?: obj.get("name")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
        val avatar = obj.get("profilePicture")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            ?: obj.get("avatar")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
        val userId = obj.get("userId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
            ?: obj.get("blacklistUserId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
        if (name.isNullOrEmpty()) return null
        return BlacklistItem(name = name, avatarUrl = avatar, userId = userId)
    }

    /**
     * The tag is set before the download starts, so the most recent URL requested for this view is
     * the only one allowed to display.
     */
    private fun loadAvatar(imageView: ImageView, url: String) {
        imageView.tag = url
        lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    val client = OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build()
                    // execute blocks the thread, which is why it runs inside Dispatchers.IO. Any
                    // network or decode failure yields null and leaves the current image as it is.
                    val resp = client.newCall(Request.Builder().url(url).build()).execute()
                    resp.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                } catch (_: Exception) { null }
            }
            // If the view was rebound to another URL, or its tag was cleared, while downloading,
            // the bitmap is discarded.
            if (bitmap != null && imageView.tag == url) {
                imageView.setImageBitmap(bitmap)
                // Clears the background so the placeholder styling does not show behind the loaded
                // avatar.
                imageView.background = null
            }
        }
    }

    /**
     * An inner class, so it can use the activity's layoutInflater and loadAvatar.
     */
    inner class BlacklistAdapter : RecyclerView.Adapter<BlacklistAdapter.BlacklistViewHolder>() {

        private val items = mutableListOf<BlacklistItem>()

        /**
         * Replaces the whole list, and notifyDataSetChanged rebinds every visible row.
         */
        fun setItems(newItems: List<BlacklistItem>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlacklistViewHolder {
            val itemBinding = ItemContactFriendBinding.inflate(layoutInflater, parent, false)
            return BlacklistViewHolder(itemBinding)
        }

        override fun onBindViewHolder(holder: BlacklistViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        inner class BlacklistViewHolder(private val itemBinding: ItemContactFriendBinding) :
            RecyclerView.ViewHolder(itemBinding.root) {

            fun bind(item: BlacklistItem) {
                itemBinding.tvName.text = item.name
                if (!item.avatarUrl.isNullOrEmpty()) {
                    loadAvatar(itemBinding.ivAvatar, item.avatarUrl)
                } else {
                    // Clearing the tag makes any download still pending for this recycled view
                    // drop its result.
                    itemBinding.ivAvatar.tag = null
                    itemBinding.ivAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
                }
                // Tapping a row only shows a notice and opens nothing.
                itemBinding.root.setOnClickListener {
                    Toast.makeText(this@BlacklistActivity, "黑名单用户暂不支持查看详情", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
