/*
 * Looks up another user by the number typed into the search field, shows the match and lets the
 * user send a friend request with an invitation code and remark; it also shows and copies the
 * signed-in user's own number. onCreate wires the listeners, loads the own number through
 * ApiService.requestGetUserInfo and may start a search from an intent extra. performSearch fetches
 * a result on Dispatchers.IO, and parseSearchResult fills the result card and stores
 * searchResultUserId. openFriendDetail, showAddForm and sendAddFriendRequest all read that id and
 * refuse to go on when it is null or not positive.
 */
package com.syrotro.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivityAddFriendBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 添加好友页面
 * 搜索、复制查看 + 可选添加，使用 ApiService.requestApplicaAdd
 */
class AddFriendActivity : AppCompatActivity() {
    
    /**
     * Intent extra keys; EXTRA_PREFILL_RADIUS_ID is read by handlePrefillSearch to start a search
     * on open.
     */
    companion object {
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val EXTRA_PREFILL_RADIUS_ID = "prefill_radius_id"
    }

    /**
     * The token is not cached, so each check and each request reads the current value from
     * SessionTokenResolver under the key "access_token".
     */
    private fun getAccessToken(): String? {
        return SessionTokenResolver.resolve(this, "access_token")
    }
    
    /**
     * Assigned in onCreate before any other method touches a view; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityAddFriendBinding
    
    /** 当前搜索结果的用户ID（用于添加好友） */
    private var searchResultUserId: Int? = null

    /** 当前进行中的搜索任务 */
    private var searchJob: Job? = null
    
    /** 我的半径号 */
    private var myRadiusId: String = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddFriendBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // setupViews runs first so the listeners exist before the prefill search; the own-number
        // fetch and the prefill search run independently of each other.
        setupViews()
        fetchMyRadiusId()
        handlePrefillSearch()
    }
    
    private fun setupViews() {
        binding.btnBack.setOnClickListener { finish() }
        
        // 搜索按钮点击
        binding.btnSearch.setOnClickListener { performSearch() }
        
        // 搜索框图标点击也触发搜索
        binding.ivSearch.setOnClickListener { performSearch() }
        
        // 复制按钮
        binding.btnCopy.setOnClickListener { copyRadiusId() }
        
        // Only opens the request form; the request itself is sent from btnSend.
        binding.btnAdd.setOnClickListener { showAddForm() }

        // 搜索结果区域点击拦截：防止点击穿透到底层
        binding.layoutSearchResult.setOnClickListener(null)

        // Sends the request using the id stored by the last successful search.
        binding.btnSend.setOnClickListener { sendAddFriendRequest() }
        
        // 搜索框回车也触发搜索
        binding.etSearch.setOnEditorActionListener { _, _, _ ->
            performSearch()
            // Returning true consumes every editor action, whatever its action id, so any IME
            // action starts a search.
            true
        }
    }

    private fun handlePrefillSearch() {
        // A null or whitespace-only extra becomes empty and skips the prefill.
        val prefillRadiusId = intent.getStringExtra(EXTRA_PREFILL_RADIUS_ID)?.trim().orEmpty()
        if (prefillRadiusId.isEmpty()) return
        binding.etSearch.setText(prefillRadiusId)
        // Puts the cursor after the prefilled text.
        binding.etSearch.setSelection(prefillRadiusId.length)
        // Posting defers the search until after onCreate has finished and the views are attached.
        binding.root.post {
            performSearch()
        }
    }
    
    /** 获取当前用户信息，拿半径号 */
    private fun fetchMyRadiusId() {
        // Without a token the own number stays empty, so copyRadiusId later reports it as empty.
        if (getAccessToken().isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        // lifecycleScope cancels this when the activity is destroyed, so no view is updated after
        // that.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiService.requestGetUserInfo(getAccessToken())
            }
            // A code of 0 or more with a non-empty payload counts as success; otherwise the
            // failure is only logged and tvMyRadiusId keeps its layout text.
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                parseMyRadiusId(result.decryptedData)
            } else {
                LogCollector.addLog("AddFriend", "获取用户信息失败: code=${result.code}", LogCollector.LogLevel.WARN)
            }
        }
    }
    
    /** 解析返回数据提取半径号 */
    private fun parseMyRadiusId(decryptedJson: String) {
        try {
            val gson = Gson()
            // Unwraps a "data" object when present, so both {"data":{"uNumber":"123"}} and
            // {"uNumber":"123"} yield "123".
            var json = gson.fromJson(decryptedJson, JsonObject::class.java)
            if (json.has("data") && json.get("data").isJsonObject) {
                json = json.getAsJsonObject("data")
            }
            
            // uNumber wins over radiusId; JSON null, objects and arrays are not primitives and
            // count as missing, and if neither key is usable the number is empty.
            myRadiusId = json.get("uNumber")?.takeIf { it.isJsonPrimitive }?.asString
                ?: json.get("radiusId")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
            
            binding.tvMyRadiusId.text = myRadiusId
            LogCollector.addLog("AddFriend", "我的半径号: $myRadiusId", LogCollector.LogLevel.INFO)
        } catch (e: Exception) {
            // On a parse error myRadiusId and the shown text keep their previous values.
            LogCollector.addLog("AddFriend", "解析用户信息异常: ${e.message}", LogCollector.LogLevel.ERROR)
            e.printStackTrace()
        }
    }
    
    /** 搜索好友 */
    private fun performSearch() {
        // Whitespace-only input is treated as empty.
        val searchText = binding.etSearch.text?.toString()?.trim().orEmpty()
        if (searchText.isEmpty()) {
            Toast.makeText(this, "请输入半径号", Toast.LENGTH_SHORT).show()
            return
        }
        if (getAccessToken().isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        // 搜索中禁用按钮
        binding.btnSearch.isEnabled = false
        // Hides the old result, form and empty message so nothing stale shows while the new search
        // runs.
        binding.layoutSearchResult.visibility = View.GONE
        binding.layoutAddForm.visibility = View.GONE
        binding.tvSearchEmpty.visibility = View.GONE
        
        // Cancelling the earlier job means its UI code is skipped when its IO block returns, so an
        // older response cannot overwrite a newer one.
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiService.requestSearchRadiusFriend(searchText, getAccessToken())
            }
            
            // Re-enabled before parsing, so the button comes back on both the success and the
            // failure path.
            binding.btnSearch.isEnabled = true
            
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                parseSearchResult(result.decryptedData)
            } else {
                // 搜索失败，显示"暂无结果"
                showUserNotFound()
                LogCollector.addLog("AddFriend", "搜索失败: code=${result.code}, message=${result.message}", LogCollector.LogLevel.WARN)
            }
        }
    }
    
    /** 解析搜索结果 */
    private fun parseSearchResult(decryptedJson: String) {
        try {
            val gson = Gson()
            // Same "data" unwrapping as parseMyRadiusId.
            var json = gson.fromJson(decryptedJson, JsonObject::class.java)
            if (json.has("data") && json.get("data").isJsonObject) {
                json = json.getAsJsonObject("data")
            }
            
            val nickname = json.get("nickname")?.takeIf { it.isJsonPrimitive }?.asString
            val radiusId = json.get("uNumber")?.takeIf { it.isJsonPrimitive }?.asString
                ?: json.get("radiusId")?.takeIf { it.isJsonPrimitive }?.asString
            // profilePicture is preferred over avatar.
            val avatarUrl = json.get("profilePicture")?.takeIf { it.isJsonPrimitive }?.asString
                ?: json.get("avatar")?.takeIf { it.isJsonPrimitive }?.asString
            
            // 尝试不同可能的用户ID字段名（兼容整数和字符串）
            fun parseUserId(obj: JsonObject, key: String): Int? {
                // A number is read with asInt and a string is parsed with toIntOrNull, so "42"
                // gives 42, "abc" gives null, and null, objects and arrays give null.
                val value = obj.get(key)
                return when {
                    value == null -> null
                    value.isJsonPrimitive -> {
                        val primitive = value.asJsonPrimitive
                        when {
                            primitive.isNumber -> primitive.asInt
                            primitive.isString -> primitive.asString.toIntOrNull()
                            else -> null
                        }
                    }
                    else -> null
                }
            }
            
            // The keys are tried in this order and the first one that parses wins.
            searchResultUserId = parseUserId(json, "uId")
                ?: parseUserId(json, "userId")
                ?: parseUserId(json, "id")
                ?: parseUserId(json, "user_id")
                ?: parseUserId(json, "uid")
            
            // The user counts as not found only when both nickname and number are missing or
            // empty; an id alone is not enough.
            if (nickname.isNullOrEmpty() && radiusId.isNullOrEmpty()) {
                showUserNotFound()
                LogCollector.addLog("AddFriend", "搜索结果为空", LogCollector.LogLevel.WARN)
                return
            }
            
            binding.tvNickname.text = nickname ?: ""
            binding.tvRadiusId.text = radiusId ?: ""
            
            if (!avatarUrl.isNullOrEmpty()) {
                loadAvatar(avatarUrl)
            } else {
                // Used when the result has no avatar URL.
                binding.ivAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
            }
            
            // 绑定点击事件：点击头像跳转到好友详情页
            binding.ivAvatar.setOnClickListener {
                openFriendDetail()
            }
            
            binding.tvSearchEmpty.visibility = View.GONE
            binding.layoutSearchResult.visibility = View.VISIBLE
            LogCollector.addLog("AddFriend", "搜索成功: nickname=$nickname, radiusId=$radiusId, userId=${searchResultUserId}", LogCollector.LogLevel.SUCCESS)
        } catch (e: Exception) {
            LogCollector.addLog("AddFriend", "解析搜索结果异常: ${e.message}", LogCollector.LogLevel.ERROR)
            e.printStackTrace()
            // Malformed JSON shows the same "no result" state as a failed request.
            showUserNotFound()
        }
    }
    
    /** 显示"暂无结果" */
    private fun showUserNotFound() {
        binding.layoutSearchResult.visibility = View.GONE
        binding.layoutAddForm.visibility = View.GONE
        binding.tvSearchEmpty.visibility = View.VISIBLE
    }
    
    /** 加载头像 */
    private fun loadAvatar(url: String) {
        // Each load builds a new OkHttpClient with 10-second connect and read timeouts. The
        // response status is not checked, so an empty or undecodable body gives a null bitmap and
        // the placeholder.
        lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    val client = okhttp3.OkHttpClient.Builder()
                        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                        .build()
                    val request = okhttp3.Request.Builder().url(url).build()
                    val response = client.newCall(request).execute()
                    val bytes = response.body?.bytes()
                    bytes?.let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) }
                } catch (e: Exception) {
                    LogCollector.addLog("AddFriend", "加载头像失败: ${e.message}", LogCollector.LogLevel.ERROR)
                    null
                }
            }
            if (bitmap != null) {
                binding.ivAvatar.setImageBitmap(bitmap)
                // Removes the view's background drawable so only the loaded bitmap shows.
                binding.ivAvatar.background = null
            } else {
                binding.ivAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
            }
        }
    }
    
    /** 复制半径号 */
    private fun copyRadiusId() {
        // Covers both a failed fetch and a profile with no number.
        if (myRadiusId.isEmpty()) {
            Toast.makeText(this, "半径号为空", Toast.LENGTH_SHORT).show()
            return
        }
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("半径号", myRadiusId))
        Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show()
    }
    
    private fun openFriendDetail() {
        val userId = searchResultUserId
        // Rejects both a missing id and an id of 0 or below.
        if (userId != null && userId > 0) {
            LogCollector.addLog("AddFriend", "跳转到用户详情页: userId=$userId", LogCollector.LogLevel.INFO)
            val intent = Intent(this, FriendDetailActivity::class.java)
            // FriendDetailActivity receives the id as an Int under "user_id" and the token under
            // "access_token".
            intent.putExtra("user_id", userId)
            intent.putExtra("access_token", getAccessToken())
            startActivity(intent)
        } else {
            LogCollector.addLog("AddFriend", "无法获取用户ID: searchResultUserId=$userId", LogCollector.LogLevel.ERROR)
            Toast.makeText(this, "无法获取用户ID", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showAddForm() {
        LogCollector.addLog("AddFriend", "点击添加, userId=$searchResultUserId", LogCollector.LogLevel.INFO)
        val userId = searchResultUserId
        if (userId == null || userId <= 0) {
            Toast.makeText(this, "无法获取用户ID", Toast.LENGTH_SHORT).show()
            return
        }
        // The form fields are cleared each time it opens, so text from an earlier attempt is not
        // resent.
        binding.layoutAddForm.visibility = View.VISIBLE
        binding.etInvitationCode.text?.clear()
        binding.etRemark.text?.clear()
        // Posting the focus request lets it run after the form has become visible.
        binding.layoutAddForm.post {
            binding.etInvitationCode.requestFocus()
        }
    }

    private fun sendAddFriendRequest() {
        val userId = searchResultUserId
        // Checks run in the order user id, invitation code, token; the remark is optional and may
        // be empty.
        if (userId == null || userId <= 0) {
            Toast.makeText(this, "无法获取用户ID", Toast.LENGTH_SHORT).show()
            return
        }
        val invitationCode = binding.etInvitationCode.text?.toString()?.trim().orEmpty()
        if (invitationCode.isEmpty()) {
            Toast.makeText(this, "请输入TA的邀请码", Toast.LENGTH_SHORT).show()
            return
        }
        if (getAccessToken().isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        val remark = binding.etRemark.text?.toString()?.trim().orEmpty()
        // Disabled until the response arrives so the request cannot be sent twice.
        binding.btnSend.isEnabled = false
        val loadingToast = Toast.makeText(this, "发送中...", Toast.LENGTH_SHORT)
        loadingToast.show()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiService.requestApplicaAdd(userId, invitationCode, remark, getAccessToken())
            }
            // Hides the "sending" toast as soon as a result comes back.
            loadingToast.cancel()
            binding.btnSend.isEnabled = true
            // A code of 0 or more counts as sent; the form is hidden, and its fields are cleared
            // the next time showAddForm runs.
            if (result.code >= 0) {
                Toast.makeText(this@AddFriendActivity, "发送成功", Toast.LENGTH_SHORT).show()
                binding.layoutAddForm.visibility = View.GONE
            } else {
                Toast.makeText(this@AddFriendActivity, "发送失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
