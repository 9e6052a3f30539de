/*
 * Shows the mutual friends of the user whose id arrives in the launching Intent. onCreate wires
 * the toolbar and RecyclerView and then calls fetchMutualFriends. That method checks the id and
 * token, runs the ApiService request on the IO dispatcher and passes the decrypted JSON to
 * parseAndDisplayMutualFriends. The parser builds MutualFriendItem rows and replaces the adapter's
 * contents. Each row loads its avatar in lifecycleScope, and a tap opens FriendDetailActivity
 * using the same extra keys this screen reads.
 */
package com.syrotro.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.databinding.ActivityMutualFriendsBinding
import com.syrotro.app.databinding.ItemFriendMutualBinding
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

class MutualFriendsActivity : AppCompatActivity() {

    companion object {
        /**
         * These keys are read from the incoming Intent and are also written onto the Intent built
         * in openFriendDetail.
         */
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val EXTRA_USER_ID = "user_id"
    }

    private lateinit var binding: ActivityMutualFriendsBinding
    /**
     * The adapter is created with the activity and is an inner class, so its view holders can
     * reach lifecycleScope, startActivity and getAccessToken.
     */
    private val mutualFriendsAdapter = MutualFriendsAdapter()
    
    /**
     * The token is not cached. Every caller resolves it again through SessionTokenResolver, so
     * fetchMutualFriends asks for it three times and each click asks once more.
     */
    internal fun getAccessToken(): String? {
        return SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)
    }
    
    /**
     * A missing extra gives the default -1 and maps to null. A value of 0 passes this check but is
     * then rejected by the userId <= 0 test in fetchMutualFriends.
     */
    private fun getTargetUserId(): Int? {
        val userId = intent.getIntExtra(EXTRA_USER_ID, -1)
        return if (userId >= 0) userId else null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMutualFriendsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 设置标题
        binding.toolbar.tvToolbarTitle.text = "共同好友"
        binding.toolbar.btnBack.setOnClickListener {
            finish()
        }

        // 设置共同好友列表
        binding.rvMutualFriends.layoutManager = LinearLayoutManager(this)
        binding.rvMutualFriends.adapter = mutualFriendsAdapter

        // 获取共同好友列表
        fetchMutualFriends()
    }

    /**
     * Both preconditions are checked before any coroutine starts. Each failure shows a toast and
     * finishes the activity, so no request is made.
     */
    private fun fetchMutualFriends() {
        val userId = getTargetUserId()
        if (userId == null || userId <= 0) {
            Toast.makeText(this, "用户ID无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        val accessToken = getAccessToken()
        if (accessToken.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        lifecycleScope.launch {
            LogCollector.addLog("MutualFriends", "开始请求共同好友列表，userId=$userId, 带Token=${!getAccessToken().isNullOrEmpty()}", LogCollector.LogLevel.INFO)
            
            // Only the request runs on the IO dispatcher. The code after withContext resumes on
            // the main thread, which lets it show toasts and update the adapter. The token sent is
            // resolved again here rather than reusing the checked accessToken value.
            val response = withContext(Dispatchers.IO) {
                ApiService.requestMutualFriends(userId, getAccessToken())
            }
            
            LogCollector.addLog("MutualFriends", "mutualFriend 返回 code=${response.code}, decryptedData 长度=${response.decryptedData.length}", LogCollector.LogLevel.INFO)
            
            // A negative code or an empty decrypted body counts as failure. For example, code 0
            // with a non-empty body goes on to parsing, and the list is left untouched on failure.
            if (response.code < 0 || response.decryptedData.isEmpty()) {
                LogCollector.addLog("MutualFriends", "mutualFriend 未成功: code=${response.code}, message=${response.message}", LogCollector.LogLevel.WARN)
                Toast.makeText(
                    this@MutualFriendsActivity,
                    "获取共同好友列表失败: ${response.message}",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Only the first 200 characters are logged. A 350-character body logs 200
                // characters followed by "...".
                LogCollector.addLog("MutualFriends", "解密内容: ${response.decryptedData.take(200)}${if (response.decryptedData.length > 200) "..." else ""}", LogCollector.LogLevel.DEBUG)
                parseAndDisplayMutualFriends(response.decryptedData)
            }
        }
    }

    /**
     * Accepts either a bare JSON array or an object holding the array under "data", "list" or
     * "mutualFriends", tried in that order. If no key holds an array, friends is null and the
     * adapter is given an empty list. Any exception in this method is caught by the outer catch,
     * which shows a toast and leaves the adapter unchanged.
     */
    internal fun parseAndDisplayMutualFriends(decryptedJson: String) {
        try {
            val mutualFriendsList = mutableListOf<MutualFriendItem>()
            
            // 解析JSON
            val jsonArray: JsonArray? = try {
                // 尝试直接解析为数组
                Gson().fromJson(decryptedJson, JsonArray::class.java)
            } catch (e: Exception) {
                // The array parse failure is swallowed so the object form can be tried next.
                null
            }

            val friends: JsonArray? = if (jsonArray != null) {
                jsonArray
            } else {
                // 如果不是数组，尝试解析为对象
                val jsonObject = Gson().fromJson(decryptedJson, JsonObject::class.java)
                // 提取共同好友列表
                jsonObject.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: jsonObject.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: jsonObject.get("mutualFriends")?.takeIf { it.isJsonArray }?.asJsonArray
            }
            
            if (friends != null) {
                for (element in friends) {
                    if (element.isJsonObject) {
                        val person = element.asJsonObject
                        // "nickname" wins over "name", and "profilePicture" wins over "avatar".
                        // Only primitive values are taken. A userId primitive that is not numeric
                        // makes Gson's asInt throw, and that aborts the whole parse into the outer
                        // catch.
                        val name = person.get("nickname")?.takeIf { it.isJsonPrimitive }?.asString 
                            ?: person.get("name")?.takeIf { it.isJsonPrimitive }?.asString
                        val avatar = person.get("profilePicture")?.takeIf { it.isJsonPrimitive }?.asString 
                            ?: person.get("avatar")?.takeIf { it.isJsonPrimitive }?.asString
                        val userId = person.get("userId")?.takeIf { it.isJsonPrimitive }?.asInt
                        
                        // Entries without a non-empty name are dropped. Avatar and userId may
                        // still be null and are handled at bind and click time.
                        if (!name.isNullOrEmpty()) {
                            mutualFriendsList.add(MutualFriendItem(name, avatar, userId))
                            LogCollector.addLog("MutualFriends", "添加共同好友: $name (userId: $userId, 头像: ${if (avatar != null) "有" else "无"})", LogCollector.LogLevel.DEBUG)
                        }
                    }
                }
            }
            
            // 更新列表
            mutualFriendsAdapter.setMutualFriends(mutualFriendsList)
            LogCollector.addLog("MutualFriends", "解析到 ${mutualFriendsList.size} 个共同好友", LogCollector.LogLevel.SUCCESS)
        } catch (e: Exception) {
            LogCollector.addLog("MutualFriends", "解析共同好友列表异常: ${e.message}", LogCollector.LogLevel.ERROR)
            Toast.makeText(this@MutualFriendsActivity, "解析数据失败", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    // 共同好友数据类
    data class MutualFriendItem(val name: String, val avatarUrl: String?, val userId: Int?)

    // 适配器类
    inner class MutualFriendsAdapter : RecyclerView.Adapter<MutualFriendsAdapter.MutualFriendViewHolder>() {
        private val mutualFriends = mutableListOf<MutualFriendItem>()

        /**
         * Replaces the whole list rather than appending, then redraws every row. Calling it with
         * an empty list clears the screen.
         */
        fun setMutualFriends(friends: List<MutualFriendItem>) {
            mutualFriends.clear()
            mutualFriends.addAll(friends)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MutualFriendViewHolder {
            val binding = ItemFriendMutualBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return MutualFriendViewHolder(binding)
        }

        override fun onBindViewHolder(holder: MutualFriendViewHolder, position: Int) {
            val mutualFriend = mutualFriends[position]
            holder.bind(mutualFriend)
        }

        override fun getItemCount(): Int {
            return mutualFriends.size
        }

        inner class MutualFriendViewHolder(private val binding: ItemFriendMutualBinding) : RecyclerView.ViewHolder(binding.root) {
            /**
             * The avatar URL is stored in the view's tag before loading starts. A load still
             * running for an earlier binding of this recycled view can then see that the tag
             * changed and drop its result. A null or empty URL stores that value and shows the
             * placeholder.
             */
            fun bind(mutualFriend: MutualFriendItem) {
                binding.tvName.text = mutualFriend.name
                
                // 加载头像
                binding.ivAvatar.tag = mutualFriend.avatarUrl
                if (!mutualFriend.avatarUrl.isNullOrEmpty()) {
                    loadAvatar(binding.ivAvatar, mutualFriend.avatarUrl)
                } else {
                    // 设置默认头像
                    binding.ivAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
                }
                
                // 设置头像点击事件（进入好友详情）
                binding.ivAvatar.setOnClickListener {
                    // The avatar and the whole row share the same action.
                    openFriendDetail(mutualFriend.userId)
                }
                
                // 设置整行点击事件（进入好友详情）
                binding.root.setOnClickListener {
                    openFriendDetail(mutualFriend.userId)
                }
            }
            
            /**
             * Only a positive id opens the detail screen, and a null or non-positive id shows a
             * toast instead. The token is resolved at tap time and passed along under
             * EXTRA_ACCESS_TOKEN.
             */
            private fun openFriendDetail(userId: Int?) {
                if (userId != null && userId > 0) {
                    val intent = Intent(this@MutualFriendsActivity, FriendDetailActivity::class.java)
                    intent.putExtra(EXTRA_USER_ID, userId)
                    intent.putExtra(EXTRA_ACCESS_TOKEN, getAccessToken())
                    startActivity(intent)
                } else {
                    Toast.makeText(this@MutualFriendsActivity, "无法获取用户ID", Toast.LENGTH_SHORT).show()
                }
            }

            // 加载头像
            private fun loadAvatar(imageView: ImageView, url: String) {
                // The placeholder is set at once so a recycled row does not keep showing the
                // previous friend's picture while the download runs.
                imageView.setImageResource(R.drawable.bg_avatar_placeholder)
                lifecycleScope.launch {
                    val bitmap = withContext(Dispatchers.IO) {
                        try {
                            // 使用OkHttp加载图片
                            val client = OkHttpClient.Builder()
                                .connectTimeout(10, TimeUnit.SECONDS)
                                .readTimeout(10, TimeUnit.SECONDS)
                                .build()
                            
                            val request = Request.Builder()
                                .url(url)
                                .build()
                            
                            val response = client.newCall(request).execute()
                            // The whole body is read into memory before decoding. BitmapFactory
                            // returns null for bytes it cannot decode, and any thrown exception
                            // such as a timeout or a bad URL also yields null.
                            val inputStream = response.body?.bytes()
                            if (inputStream != null) {
                                BitmapFactory.decodeByteArray(inputStream, 0, inputStream.size)
                            } else {
                                null
                            }
                        } catch (e: Exception) {
                            null
                        }
                    }
                    
                    // Skip if the row has since been rebound to another avatar.
                    if (imageView.tag != url) return@launch
                    // On failure the placeholder is left in place.
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap)
                        // Clears the view's background so only the downloaded bitmap shows once it
                        // arrives.
                        imageView.background = null
                    }
                }
            }
        }
    }
}
