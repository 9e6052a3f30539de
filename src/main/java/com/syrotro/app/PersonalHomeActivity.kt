/*
 * Shows another user's profile page: a header with nickname, avatar and signature, and two tabs
 * listing that user's posts (dynamics) and gatherings (activities). onCreate resolves the target
 * user id, then starts the header and post-list loads; the gatherings list is fetched again on
 * every tap of its tab. Decrypted JSON strings reach parseAndDisplay and
 * parseAndDisplayActivities, which accept several key names and shapes and fill the two inner
 * adapters. Nickname and avatar passed in the intent take priority over any value parsed from
 * responses. The comment-bar fields and pendingCancelActivityId carry state between click
 * handlers, the send button and the cancel-reason fragment result.
 */
package com.syrotro.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.syrotro.app.databinding.ActivityPersonalHomeBinding
import com.syrotro.app.databinding.ItemActivityBinding
import com.syrotro.app.databinding.ItemProfileDynamicBinding
import com.syrotro.app.ui.ActivityCancelReasonDialogFragment
import com.syrotro.app.utils.AvatarImageUtils
import com.syrotro.app.utils.LikerUiHelper
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.syrotro.app.utils.TimeFormatUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the profile UI, owns both list adapters, and wires their callbacks to sign-up, comment and
 * navigation actions.
 */
class PersonalHomeActivity : AppCompatActivity() {

    /**
     * Intent extra keys read by this screen and forwarded to the detail screens it opens, plus the
     * log tag.
     */
    companion object {
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val EXTRA_AVATAR_URL = "avatar_url"
        const val EXTRA_NICKNAME = "nickname"
        const val EXTRA_USER_ID = "user_id"
        private const val TAG = "PersonalHome"
    }

    // 优先使用 user_id，缺失时回退到 circle_id
    private val targetUserId: String? by lazy {
        // Read once, lazily. Example: user_id missing or empty and circle_id 0 gives "0", because
        // 0 passes the >= 0 check; with neither extra present the result is null and onCreate
        // stops loading.
        val raw = intent.getStringExtra(EXTRA_USER_ID)
            ?.takeIf { it.isNotEmpty() }
        if (raw != null) return@lazy raw
        intent.getLongExtra("circle_id", -1L)
            .takeIf { it >= 0L }
            ?.toString()
    }
    /**
     * Non-null only when the intent nickname is non-empty; while it is non-null, no response ever
     * overwrites the header nickname or avatar.
     */
    internal val intentNickname: String? by lazy {
        intent.getStringExtra(EXTRA_NICKNAME)?.takeIf { it.isNotEmpty() }
    }
    /**
     * Resolved again on every access, so each request and forwarded intent sees whatever
     * SessionTokenResolver returns at that moment.
     */
    internal val accessToken: String? get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    // 当前正在发布互动的 activityId（下方输入框使用）
    private var commentingActivityId: Long? = null

    // 私家主页内部：当前组局评论回复目标
    private var activityReplyTargetCommentId: Long? = null
    /**
     * Sent with a reply as the target id; filled from the parent comment id when one is positive,
     * otherwise from the comment's own id.
     */
    private var activityReplyTargetId: Int? = null
    private var activityReplyTargetNickname: String? = null

    // 等待填写取消原因的组局 ID
    private var pendingCancelActivityId: Long? = null

    /**
     * Inner-class adapters built at field initialisation, so they can call this activity's members
     * such as openDynamicDetail and lifecycleScope.
     */
    internal val dynamicsAdapter = ProfileDynamicsAdapter()
    internal val gatheringsAdapter = ProfileActivitiesAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // binding is lateinit; it must be assigned here before any other step reads it, or access
        // throws.
        binding = ActivityPersonalHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 工具栏背景设为白色
        binding.toolbar.root.setBackgroundColor(getColor(R.color.white))
        // 工具栏内部第一个子视图背景也设为白色
        val toolbarContainer = binding.toolbar.root as? ViewGroup
        // Safe cast: if the toolbar root is not a ViewGroup or has no children, nothing is
        // recoloured.
        toolbarContainer?.getChildAt(0)?.setBackgroundColor(getColor(R.color.white))
        binding.toolbar.tvToolbarTitle.text = ""
        binding.toolbar.btnBack.setOnClickListener { finish() }

        // Prepares the header avatar view before any of the later avatar loads can target it.
        AvatarImageUtils.prepareProfileHeaderAvatar(binding.ivAvatar)

        // Intent values appear at once, before any network result; the intent avatar is loaded
        // even though response avatars are applied only when no intent nickname exists.
        intent.getStringExtra(EXTRA_NICKNAME)?.takeIf { it.isNotEmpty() }?.let { binding.tvNickname.text = it }
        intent.getStringExtra(EXTRA_AVATAR_URL)
            ?.takeIf { it.isNotEmpty() }
            ?.let(::loadHeaderAvatar)

        binding.rvDynamics.layoutManager = LinearLayoutManager(this)
        binding.rvDynamics.adapter = dynamicsAdapter

        binding.rvGatherings.layoutManager = LinearLayoutManager(this)
        binding.rvGatherings.adapter = gatheringsAdapter
        // 组局评论：点击组局卡片上的评论按钮，弹出输入框
        gatheringsAdapter.onCommentClick = { activity ->
            showProfileCommentBarForActivity(activity)
        }
        // 组局评论内回复：点击某条评论进行回复，带出对应 commentId 与 nickname
        gatheringsAdapter.onReplyToActivityCommentClick = { activity, comment ->
            showProfileCommentBarForActivityReply(activity, comment)
        }
        // 组局报名/取消
        gatheringsAdapter.onSignUpClick = { item ->
            performProfileActivitySignUpOrCancel(item)
        }
        // Item taps open the detail screen only for a positive id, forwarding the current token.
        gatheringsAdapter.onActivityItemClick = onActivityItemClick@{ item ->
            val aid = item.id ?: return@onActivityItemClick
            if (aid <= 0L) return@onActivityItemClick
            val intent = Intent(this, ActivityDetailActivity::class.java).apply {
                putExtra("activity_id", aid)
                putExtra(EXTRA_ACCESS_TOKEN, accessToken)
            }
            startActivity(intent)
        }
        // 组局评论发送
        binding.btnSendProfileActivityComment.setOnClickListener {
            sendProfileActivityComment()
        }

        // 私家主页：监听取消原因结果，取消对应组局
        supportFragmentManager.setFragmentResultListener("activity_cancel_reason", this) { _, result ->
            val reason = result.getString("reason", "").ifEmpty { "其它" }
            // The pending id is read and cleared before the coroutine starts, so a repeated result
            // cannot cancel the same gathering twice.
            val aid = pendingCancelActivityId
            if (aid != null) {
                pendingCancelActivityId = null
                lifecycleScope.launch {
                    cancelActivitySignUp(aid, reason)
                }
            }
        }

        // 双Tab切换：动态/组局
        binding.tabDynamics.setOnClickListener { switchTab(0) }
        // Each tap refetches the gatherings list; the dynamics tab reuses what it already holds.
        binding.tabGatherings.setOnClickListener {
            switchTab(1)
            val uid = targetUserId
            if (!uid.isNullOrEmpty()) fetchUserActivityList(uid)
        }
        // Starts on the dynamics tab, which also hides the gathering comment bar.
        switchTab(0)

        // Without a user id, only a toast and a warning log follow; intent-provided nickname and
        // avatar stay on screen.
        val uid = targetUserId
        if (!uid.isNullOrEmpty()) {
            fetchProfileHeaderInfo(uid)
            fetchUserCircleList(uid)
        } else {
            Toast.makeText(this, "缺少用户信息", Toast.LENGTH_SHORT).show()
            LogCollector.addLog("PersonalHome", "userId 为空", LogCollector.LogLevel.WARN)
        }
    }

    /**
     * Assigned first thing in onCreate; every view access below depends on it.
     */
    internal lateinit var binding: ActivityPersonalHomeBinding

    /**
     * Items with no id parse to 0, so a like tap on such a record does nothing.
     */
    private fun performProfileDynamicLike(item: ProfileDynamicItem) {
        if (item.id <= 0L) return
        lifecycleScope.launch {
            likeProfileDynamic(item)
        }
    }

    /**
     * Non-positive ids are ignored so records parsed without an id open nothing.
     */
    private fun openDynamicDetail(circleId: Long) {
        if (circleId <= 0L) return
        val intent = Intent(this, DynamicDetailActivity::class.java).apply {
            putExtra("circle_id", circleId)
            putExtra(EXTRA_ACCESS_TOKEN, accessToken)
        }
        startActivity(intent)
    }

    /**
     * Opens the bar for a top-level comment; clearing all reply fields prevents a previous reply
     * target from being sent with a new comment.
     */
    private fun showProfileCommentBarForActivity(item: ProfileActivityItem) {
        val aid = item.id ?: 0L
        if (aid <= 0L) {
            Toast.makeText(this, "无法获取组局ID", Toast.LENGTH_SHORT).show()
            return
        }
        commentingActivityId = aid
        activityReplyTargetCommentId = null
        activityReplyTargetId = null
        activityReplyTargetNickname = null
        binding.layoutProfileActivityCommentBar.visibility = View.VISIBLE
        binding.etProfileActivityComment.setText("")
        binding.etProfileActivityComment.hint = "发表评论…"
        binding.etProfileActivityComment.requestFocus()
    }

    private fun showProfileCommentBarForActivityReply(
        activity: ProfileActivityItem,
        comment: ProfileActivityCommentItem
    ) {
        val aid = activity.id ?: 0L
        if (aid <= 0L) {
            Toast.makeText(this, "无法获取组局ID", Toast.LENGTH_SHORT).show()
            return
        }
        commentingActivityId = aid
        // Only a positive comment id is kept as the reply id; otherwise the reply is sent with a
        // null reply id.
        activityReplyTargetCommentId = comment.id?.takeIf { it > 0L }
        // 回复目标优先取父评论 ID，没有时使用当前评论 ID
        val parentId = comment.parentId?.takeIf { it > 0L } ?: comment.id
        // Example: comment id 42 with no parentId gives target 42; parentId 7 gives target 7 while
        // the reply id stays 42. toInt is exact only within Int range.
        activityReplyTargetId = parentId?.takeIf { it > 0L }?.toInt()
        activityReplyTargetNickname = comment.nickname
        binding.layoutProfileActivityCommentBar.visibility = View.VISIBLE
        binding.etProfileActivityComment.setText("")
        binding.etProfileActivityComment.hint = "回复 @${comment.nickname}"
        binding.etProfileActivityComment.requestFocus()
    }

    /** 双Tab切换：0 动态，1 组局；列表与指示条同步显隐 */
    private fun switchTab(index: Int) {
        val showDynamics = index == 0
        binding.rvDynamics.visibility = if (showDynamics) View.VISIBLE else View.GONE
        binding.indicatorDynamics.visibility = if (showDynamics) View.VISIBLE else View.GONE
        binding.rvGatherings.visibility = if (showDynamics) View.GONE else View.VISIBLE
        binding.indicatorGatherings.visibility = if (showDynamics) View.GONE else View.VISIBLE
        // 组局评论输入框只属于组局页，切回动态时收起
        if (showDynamics) binding.layoutProfileActivityCommentBar.visibility = View.GONE
    }

    /** 显示个性签名；null 显示为空 */
    private fun applyProfileSignature(signature: String?) {
        binding.tvSignature.text = signature.orEmpty()
    }

    /** 组局报名/取消：已报名时弹出取消原因框（结果由 activity_cancel_reason 监听处理），未报名直接报名 */
    private fun performProfileActivitySignUpOrCancel(item: ProfileActivityItem) {
        val aid = item.id ?: return
        if (aid <= 0L) return
        if (item.isSignedUpByMe) {
            pendingCancelActivityId = aid
            ActivityCancelReasonDialogFragment().show(supportFragmentManager, "activity_cancel_reason")
        } else {
            lifecycleScope.launch {
                // A result code of 0 or more counts as success; the card is then updated locally
                // with the viewer's nickname, falling back to a default label, without refetching.
                val result = signUpProfileActivity(aid)
                if (result.code >= 0) {
                    val nick = DynamicDetailActivity.currentUserNicknameForLike ?: "我"
                    gatheringsAdapter.updateSignUpState(aid, true, nick)
                    Toast.makeText(this@PersonalHomeActivity, "报名成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@PersonalHomeActivity, "操作失败: ${result.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** 发送组局评论；有回复目标时作为回复发送 */
    private fun sendProfileActivityComment() {
        // Whitespace-only input is trimmed to empty and rejected with a toast; with no commenting
        // target the method returns without one.
        val content = binding.etProfileActivityComment.text?.toString()?.trim() ?: ""
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show()
            return
        }
        val aid = commentingActivityId ?: return
        val replyId = activityReplyTargetCommentId
        val targetId = activityReplyTargetId
        lifecycleScope.launch {
            // The request runs on the IO dispatcher; the result is handled back on the main thread
            // inside lifecycleScope.
            val result = withContext(Dispatchers.IO) {
                requestProfileActivityComment(aid, content, replyId, targetId)
            }
            if (result.code >= 0) {
                Toast.makeText(this@PersonalHomeActivity, "发送成功", Toast.LENGTH_SHORT).show()
                // 本地追加一条评论，只更新卡片上的评论数
                val nick = DynamicDetailActivity.currentUserNicknameForLike ?: "我"
                // The local comment has a null id and uses the reply id as its parent id. On
                // failure the bar and text stay, so the user can resend.
                gatheringsAdapter.appendCommentToActivity(
                    aid,
                    ProfileActivityCommentItem(null, replyId, nick, null, content, null, null)
                )
                binding.etProfileActivityComment.setText("")
                binding.layoutProfileActivityCommentBar.visibility = View.GONE
                commentingActivityId = null
                activityReplyTargetCommentId = null
                activityReplyTargetId = null
                activityReplyTargetNickname = null
            } else {
                Toast.makeText(this@PersonalHomeActivity, "发送失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // The parsing of profile data into the header and the record list, and the launching of
    // the header, avatar, circle and activity loads.

    // ── 从接口返回的 JSON 中解析个性签名，兼容多键名 ──
    private fun parseSignatureFromJson(root: JsonObject): String? {
        // Returns the first primitive value among the four keys; JSON null is not a primitive and
        // is skipped, and a number comes back in its string form.
        return root.get("personalitySign")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            ?: root.get("signature")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            ?: root.get("personalSignature")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            ?: root.get("intro")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
    }

    /**
     * 调用资料接口解析资料头部：个性签名、昵称、用户头像
     */
    private fun fetchProfileHeaderInfo(userId: String) {
        // A null result from fetchProfileHeaderResult ends the coroutine silently; success needs a
        // code of 0 or more and non-empty decrypted data.
        lifecycleScope.launch {
            val profileResult = withContext(Dispatchers.IO) { fetchProfileHeaderResult(this@PersonalHomeActivity, userId) } ?: return@launch
            if (profileResult.code >= 0 && profileResult.decryptedData.isNotEmpty()) {
                parseAndApplyProfileHeader(profileResult.decryptedData)
            } else {
                LogCollector.addLog(TAG, "资料接口未成功: code=${profileResult.code}, message=${profileResult.message}", LogCollector.LogLevel.WARN)
            }
        }
    }

    /**
     * 解析资料接口返回的 JSON，提取签名名、昵称、头像
     */
    private fun parseAndApplyProfileHeader(decryptedJson: String) {
        // Any failure, such as a non-object body or a literal null, lands in the catch and leaves
        // the header as it was.
        try {
            val gson = Gson()
            // Unwraps one level of "data" when it is an object; otherwise fields are read from the
            // top level.
            var root = gson.fromJson(decryptedJson, JsonObject::class.java)
            if (root.has("data") && root.get("data").isJsonObject) {
                root = root.getAsJsonObject("data")
            }

            // 签名名
            val signature = parseSignatureFromJson(root)
            // The signature is applied whether or not an intent nickname exists, and a null result
            // clears the text.
            applyProfileSignature(signature)
            LogCollector.addLog(TAG, "资料头部解析完成 nickname=${root.get("nickname")}, signature=$signature", LogCollector.LogLevel.DEBUG)

            // 昵称 & 头像
            if (intentNickname == null) {
                val nickname = root.get("nickname")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                val avatar = root.get("profilePicture")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                    ?: root.get("avatar")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString

                if (!nickname.isNullOrEmpty()) {
                    binding.tvNickname.text = nickname
                }
                if (!avatar.isNullOrEmpty()) {
                    loadHeaderAvatar(avatar)
                }
            }
        } catch (e: Exception) {
            LogCollector.addLog(TAG, "解析资料头部异常: ${e.message}", LogCollector.LogLevel.ERROR)
        }
    }

    /** 加载头部头像 */
    private fun loadHeaderAvatar(avatarUrl: String) {
        // Each call starts its own coroutine; the intent extra, the header response and the first
        // record can all start loads for the same view.
        lifecycleScope.launch {
            loadHeaderAvatarTask(avatarUrl)
        }
    }

    /** 获取用户发布的圈子列表 */
    private fun fetchUserCircleList(userId: String) {
        lifecycleScope.launch {
            fetchUserCircleListTask(userId)
        }
    }

    /** 获取用户发布的活动列表 */
    private fun fetchUserActivityList(userId: String) {
        lifecycleScope.launch {
            // Delegates to the two-argument fetchUserActivityList, passing this activity.
            fetchUserActivityList(userId, this@PersonalHomeActivity)
        }
    }

    /**
     * 解析解密后的数据并显示
     */
    fun parseAndDisplay(decryptedJson: String) {
        try {
            val gson = Gson()
            // Parsed as JsonElement so both arrays and objects are accepted; empty input yields
            // null and clears the list.
            val parsedRoot = gson.fromJson(decryptedJson, JsonElement::class.java)

            if (parsedRoot == null) {
                LogCollector.addLog(TAG, "解密结果为空", LogCollector.LogLevel.WARN)
                dynamicsAdapter.setDynamics(emptyList())
                return
            }

            // 兼容两种返回格式：纯数组 或 { data: { ... } }
            val recordsArray: JsonArray?
            if (parsedRoot.isJsonArray) {
                // Array input has no wrapper fields, so the header can only be filled from the
                // first record inside parseRecordsIntoList.
                recordsArray = parsedRoot.asJsonArray
                LogCollector.addLog(TAG, "解密结果为数组，长度=${recordsArray.size()}", LogCollector.LogLevel.DEBUG)
                parseRecordsIntoList(recordsArray)
                return
            } else {
                // A primitive root makes asJsonObject throw, which reaches the catch and shows the
                // parse-failure toast.
                val root = parsedRoot.asJsonObject
                // 先剥离 data 层（接口返回可能为 { data: { nickname, records } }）
                val data = if (root.has("data") && root.get("data").isJsonObject) {
                    root.getAsJsonObject("data")
                } else {
                    root
                }

                // 昵称 & 头像（仅在无外部提供时更新）
                if (intentNickname == null) {
                    val nickname = data.get("nickname")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                    val avatar = data.get("profilePicture")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                        ?: data.get("avatar")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString

                    if (!nickname.isNullOrEmpty()) {
                        binding.tvNickname.text = nickname
                    }
                    if (!avatar.isNullOrEmpty()) {
                        loadHeaderAvatar(avatar)
                    }
                }

                // 提取动态数据（兼容多种键名）
                recordsArray = data.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: data.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: data.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: data.get("circleList")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: data.get("circleList")?.takeIf { it.isJsonObject }?.asJsonObject
                        ?.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: root.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: root.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                    // 兜底：根对象自身是单条动态（含 context 字段）→ 包装为单元素数组
                    ?: if (data.has("context") || (data.has("id") && data.has("createTime"))) {
                        val arr = JsonArray()
                        arr.add(data)
                        LogCollector.addLog(TAG, "按单条动态解析 root", LogCollector.LogLevel.DEBUG)
                        arr
                    } else null

                // The key sets and the first 500 characters are logged to show which shape
                // arrived.
                if (recordsArray == null) {
                    LogCollector.addLog(TAG, "未找到动态列表，root 键: ${data.keySet()}, 顶层键: ${root.keySet()}", LogCollector.LogLevel.WARN)
                    LogCollector.addLog(TAG, "解密数据前 500 字符: ${decryptedJson.take(500)}", LogCollector.LogLevel.DEBUG)
                    dynamicsAdapter.setDynamics(emptyList())
                    return
                }

                parseRecordsIntoList(recordsArray)
                LogCollector.addLog(TAG, "解析完成，recordsArray.size=${recordsArray.size()}", LogCollector.LogLevel.SUCCESS)
                return
            }
        } catch (e: Exception) {
            LogCollector.addLog(TAG, "解析异常: ${e.message}", LogCollector.LogLevel.ERROR)
            e.printStackTrace()
            Toast.makeText(this, "解析失败", Toast.LENGTH_SHORT).show()
        }
    }

    // ==================== Parsing ====================

    private fun parseRecordsIntoList(recordsArray: JsonArray) {
        // Non-object elements are skipped, and a record is kept only if it has content, a
        // nickname, a time or a picture. A count field that is a non-numeric string makes asInt
        // throw, which aborts the whole list in parseAndDisplay's catch.
        val dynamics = mutableListOf<ProfileDynamicItem>()

        for (element in recordsArray) {
            if (element.isJsonObject) {
                val d = element.asJsonObject

                val apiNickname = d.get("nickname")?.let { if(it.isJsonPrimitive) it.asString else null } 
                    ?: d.get("userName")?.let { if(it.isJsonPrimitive) it.asString else null }
                val profilePicture = d.get("profilePicture")?.let { if(it.isJsonPrimitive) it.asString else null }
                    ?: d.get("avatar")?.let { if(it.isJsonPrimitive) it.asString else null }
                val context = d.get("context")?.let { if(it.isJsonPrimitive) it.asString else null }
                    ?: d.get("content")?.let { if(it.isJsonPrimitive) it.asString else null } ?: ""
                val createTime = d.get("createTime")?.let { if(it.isJsonPrimitive) it.asString else null }
                    ?: d.get("postTime")?.let { if(it.isJsonPrimitive) it.asString else null } ?: ""
                val pictures = parsePictureList(d)
                val commentCount = d.get("commentCount")?.let { if(it.isJsonPrimitive) it.asInt else null }
                    ?: d.get("sum")?.let { if(it.isJsonPrimitive) it.asInt else null } ?: 0
                val thumbsupCount = d.get("thumbsupSum")?.let { if(it.isJsonPrimitive) it.asInt else null }
                    ?: d.get("likeCount")?.let { if(it.isJsonPrimitive) it.asInt else null } ?: 0
                val thumbsupStatus = d.get("thumbsupStatus")?.let { if(it.isJsonPrimitive) it.asInt else null } ?: 0
                
                val likers = LikerUiHelper.parseLikers(d)
                
                // An empty API nickname falls back to the intent nickname, then to an empty
                // string.
                val nickname = apiNickname?.takeIf { it.isNotEmpty() } ?: intentNickname ?: ""
                
                // The id may be a number or a numeric string; anything else becomes 0, which the
                // like and detail handlers ignore.
                val itemId = d.get("id")?.let { 
                    if (it.isJsonPrimitive && it.asJsonPrimitive.isNumber) it.asJsonPrimitive.asLong 
                    else if (it.isJsonPrimitive && it.asJsonPrimitive.isString) it.asJsonPrimitive.asString?.toLongOrNull() 
                    else null 
                } ?: 0L
                
                if (context.isNotEmpty() || nickname.isNotEmpty() || createTime.isNotEmpty() || pictures.isNotEmpty()) {
                    dynamics.add(ProfileDynamicItem(itemId, nickname, profilePicture, context, createTime, pictures, commentCount, thumbsupCount, likers, thumbsupStatus))
                }
            }
        }

        dynamicsAdapter.setDynamics(dynamics)
        
        // With no intent nickname, the first record's nickname and avatar override the header, so
        // whichever of this list and the profile response is applied later decides what is shown.
        if (intentNickname == null && dynamics.isNotEmpty()) {
            val firstDynamic = dynamics[0]
            if (firstDynamic.nickname.isNotEmpty()) { binding.tvNickname.text = firstDynamic.nickname }
            val avatarUrl = firstDynamic.avatar
            if (!avatarUrl.isNullOrEmpty()) { loadHeaderAvatar(avatarUrl) }
        }

        LogCollector.addLog("PersonalHome", "解析到 ${dynamics.size} 条动态", LogCollector.LogLevel.SUCCESS)
    }

    /**
     * Collects picture URLs in three stages and stops at the first that yields any: a pictureList
     * array, a pictureList string, then an images or pictures array.
     */
    private fun parsePictureList(d: JsonObject): List<String> {
        val pictures = mutableListOf<String>()

        // 1. pictureList 为数组：元素为字符串，或带 url / imageUrl 的对象
        val pictureList = d.get("pictureList")
        if (pictureList != null && pictureList.isJsonArray) {
            for (item in pictureList.asJsonArray) {
                if (item.isJsonPrimitive) {
                    val url = item.asString
                    if (!url.isNullOrEmpty()) {
                        pictures.add(url)
                    }
                } else if (item.isJsonObject) {
                    // Object entries give their url, or imageUrl when url is missing; entries with
                    // neither are dropped.
                    val objUrl = item.asJsonObject.get("url")?.let { if(it.isJsonPrimitive) it.asString else null }
                        ?: item.asJsonObject.get("imageUrl")?.let { if(it.isJsonPrimitive) it.asString else null }
                    if (!objUrl.isNullOrEmpty()) {
                        pictures.add(objUrl)
                    }
                }
            }
        } else if (pictureList != null && pictureList.isJsonPrimitive) {
            // 2. pictureList 为字符串：先按 JSON 数组解析，否则按逗号拆分
            val str = pictureList.asString
            // The literal text "null" is treated as no pictures.
            if (!str.isNullOrEmpty() && str != "null") {
                try {
                    // Example: "a.jpg, b.jpg" is not a JSON array, so the parse throws and the
                    // comma split gives ["a.jpg", "b.jpg"]; a JSON array string keeps only its
                    // string entries.
                    val parsed = Gson().fromJson(str, JsonArray::class.java)
                    if (parsed != null) {
                        for (item in parsed) {
                            if (item.isJsonPrimitive) {
                                val url = item.asString
                                if (!url.isNullOrEmpty()) pictures.add(url)
                            }
                        }
                    } else {
                        // Reached when the string parses to null, as blank text does; the split
                        // then filters out empty pieces.
                        val urls = str.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                        pictures.addAll(urls)
                    }
                } catch (e: Exception) {
                    val urls = str.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    pictures.addAll(urls)
                }
            }
        }

        // 3. 仍无图片时，回退到 images / pictures 数组中的字符串元素
        if (pictures.isEmpty()) {
            // Only string entries are taken from the fallback array; images wins when both keys
            // are arrays.
            val fallbackArray = d.get("images")?.let { if(it.isJsonArray) it.asJsonArray else null }
                ?: d.get("pictures")?.let { if(it.isJsonArray) it.asJsonArray else null }
            if (fallbackArray != null) {
                for (item in fallbackArray) {
                    if (item.isJsonPrimitive) {
                        val url = item.asString
                        if (!url.isNullOrEmpty()) pictures.add(url)
                    }
                }
            }
        }
        return pictures
    }

    // ==================== 组局卡片 ====================

    fun parseAndDisplayActivities(decryptedJson: String) {
        try {
            val activities = parseActivityListFromJson(decryptedJson)
            gatheringsAdapter.setActivities(activities)
            LogCollector.addLog("PersonalHome", "组局列表解析 ${activities.size} 条", LogCollector.LogLevel.INFO)
        } catch (e: Exception) {
            LogCollector.addLog("PersonalHome", "解析组局列表异常: ${e.message}", LogCollector.LogLevel.ERROR)
            e.printStackTrace()
            Toast.makeText(this, "解析组局失败", Toast.LENGTH_SHORT).show()
            gatheringsAdapter.setActivities(emptyList())
        }
    }

    /** 将解密后的响应解析为活动列表，各字段按多个备选字段名依次取值 */
    private fun parseActivityListFromJson(decryptedJson: String): List<ProfileActivityItem> {
        val list = mutableListOf<ProfileActivityItem>()
        // The root must be a JSON object, and only records, data or list arrays are read from it;
        // there is no data-object unwrapping here, and an array root throws into the caller's
        // catch.
        val root = Gson().fromJson(decryptedJson, JsonObject::class.java)
        val arr = root["records"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?: root["data"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?: root["list"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return emptyList()
        for (el in arr) {
            if (!el.isJsonObject) continue
            val o = el.asJsonObject
            // Publisher falls back from nickname to userName, then to a default label.
            val publisher = trimmedStringFromJson(o["nickname"]).let { if (it.isEmpty()) trimmedStringFromJson(o["userName"]).ifEmpty { "未知用户" } else it }
            val avatar = trimmedStringFromJson(o["profilePicture"]).ifEmpty { trimmedStringFromJson(o["avatar"]) }.takeIf { it.isNotEmpty() }
            val createStr = trimmedStringFromJson(o["createTime"]).ifEmpty { trimmedStringFromJson(o["postTime"]) }.ifEmpty { trimmedStringFromJson(o["time"]) }
            // A gathering with neither title key gets a default title.
            val title = trimmedStringFromJson(o["title"]).ifEmpty { trimmedStringFromJson(o["activityTitle"]) }.ifEmpty { "组局" }
            val context = trimmedStringFromJson(o["context"]).ifEmpty { trimmedStringFromJson(o["content"]) }.ifEmpty { trimmedStringFromJson(o["description"]) }
            val pictures = mutableListOf<String>()
            val picList = o["pictureList"]
            if (picList != null && picList.isJsonArray) {
                for (pic in picList.asJsonArray) {
                    if (pic.isJsonPrimitive) pic.asJsonPrimitive.asString.takeIf { it.isNotEmpty() }?.let { pictures.add(it) }
                    else if (pic.isJsonObject) trimmedStringFromJson(pic.asJsonObject["url"]).ifEmpty { trimmedStringFromJson(pic.asJsonObject["imageUrl"]) }.takeIf { it.isNotEmpty() }?.let { pictures.add(it) }
                }
            } else if (picList != null && picList.isJsonPrimitive) {
                val s = picList.asJsonPrimitive.asString
                if (s.isNotEmpty() && s != "null") {
                    try {
                        // A pictureList string that is not a JSON array is ignored here;
                        // comma-separated text is read only from activityImg below.
                        val arr = Gson().fromJson(s, JsonArray::class.java)
                        if (arr != null) for (item in arr) if (item.isJsonPrimitive) item.asJsonPrimitive.asString.takeIf { it.isNotEmpty() }?.let { pictures.add(it) }
                    } catch (_: Exception) { }
                }
            }
            if (pictures.isEmpty()) {
                o["images"]?.takeIf { it.isJsonArray }?.let { arr2 ->
                    for (im in arr2.asJsonArray) if (im.isJsonPrimitive) im.asJsonPrimitive.asString.takeIf { it.isNotEmpty() }?.let { pictures.add(it) }
                }
            }
            if (pictures.isEmpty()) {
                // Used only when the earlier sources found no picture; its value is split on
                // commas and trimmed.
                val ai = trimmedStringFromJson(o["activityImg"])
                if (ai.isNotEmpty()) ai.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { pictures.add(it) }
            }
            // Each time field takes the first present key in order, then is normalised to
            // "yyyy-MM-dd HH:mm" when it can be parsed.
            val startTime = formatActivityTimeFromJson(o["statrTime"] ?: o["activityStartTime"] ?: o["startTime"] ?: o["startTimeStr"])
            val endTime = formatActivityTimeFromJson(o["activityEndTime"] ?: o["endTime"] ?: o["endTimeStr"])
            val upToTime = formatActivityTimeFromJson(o["upToTime"] ?: o["registraEndTime"] ?: o["signUpEndTime"] ?: o["upToTimeStr"])
            // upToTime is usually already "yyyy-MM-dd HH:mm" after formatting; a value that does
            // not parse in that pattern throws, so the deadline counts as not passed.
            val isExpired = if (upToTime.isNotEmpty()) {
                try {
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    sdf.parse(upToTime)?.before(java.util.Date()) == true
                } catch (_: Exception) { false }
            } else false
            val address = trimmedStringFromJson(o["address"]).ifEmpty { trimmedStringFromJson(o["destination"]) }.ifEmpty { trimmedStringFromJson(o["place"]) }
            // Example: a perCapita of 25.0 becomes "25 ¥"; no cost gives an empty string.
            val costStr = formatActivityCostFromJson(o["perCapita"] ?: o["perPersonCost"] ?: o["cost"] ?: o["amount"])
            val categoryStr = if (costStr.isNotEmpty()) "$costStr ¥" else ""
            val registeredNames = regNamesFromJson(o)
            // Capacity is the first positive value among six keys; when none is positive it falls
            // back to the registered count plus one, e.g. 3 names give 4.
            val totalCountFromApi = listOf(o["peopleNum"], o["totalNum"], o["maxNum"], o["limitNum"], o["peopleLimit"], o["totalCount"])
                .map { intFromJson(it, 0) }
                .firstOrNull { it > 0 } ?: 0
            val regCount = registeredNames.size
            val totalCount = if (totalCountFromApi > 0) totalCountFromApi else (regCount + 1).coerceAtLeast(1)

            // A missing status reads as 1; codes 2, 3 and 4 map to started, ended and cancelled,
            // and any other value counts as not started.
            var statusStr = when (intFromJson(o["status"], 1)) {
                2 -> "已开始"
                3 -> "已结束"
                4 -> "已取消"
                else -> "未开始"
            }
            // A not-started or started gathering whose end time has passed is shown as ended; a
            // parse failure leaves the status unchanged.
            if ((statusStr == "未开始" || statusStr == "已开始") && endTime.isNotEmpty()) {
                try {
                    val sdfEnd = if (endTime.contains("T")) SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(endTime)
                                 else if (endTime.contains(":")) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(endTime) ?: SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(endTime)
                                 else null
                    if (sdfEnd != null && sdfEnd.before(java.util.Date())) statusStr = "已结束"
                } catch (_: Exception) { }
            }

            // participatedByMe 兼容多个字段名
            val participatedByMe = run {
                val code = intFromJson(o["registraStatus"], -1)
                if (code == 1) {
                    true
                } else {
                    // 后端字段 isSignUp 的判断，缺失时再看 signUpStatus
                    val isSignUpBool = o["isSignUp"]?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let {
                        if (it.isBoolean) it.asBoolean else it.isNumber && it.asInt == 1
                    }

                    isSignUpBool ?: (intFromJson(o["signUpStatus"], -1) == 1)
                }
            }

            // 解析嵌套评论结构，展开为包含子评论(回复)的列表
            val parsedComments = mutableListOf<ProfileActivityCommentItem>()
            // Flattens up to three levels of comments, depth first, each parent before its
            // replies; deeper nesting is not read.
            val repliesArray = o["replyVos"]?.takeIf { it.isJsonArray }?.asJsonArray
                ?: o["commentVoList"]?.takeIf { it.isJsonArray }?.asJsonArray
                ?: o["commentList"]?.takeIf { it.isJsonArray }?.asJsonArray

            if (repliesArray != null) {
                for (r in repliesArray) {
                    if (!r.isJsonObject) continue
                    val rObj = r.asJsonObject
                    // The top-level id becomes the default parent for second-level replies that
                    // lack a positive parentId.
                    val rootIdLong = longFromJson(rObj["id"]) ?: intFromJson(rObj["id"], 0).toLong().takeIf { it != 0L }
                    parsedComments.add(parseCommentItem(rObj, null))

                    rObj["commentVoList"]?.takeIf { it.isJsonArray }?.asJsonArray?.let { r2 ->
                        for (cc in r2) {
                            if (!cc.isJsonObject) continue
                            val cObj = cc.asJsonObject
                            val rIdLong = longFromJson(cObj["id"]) ?: intFromJson(cObj["id"], 0).toLong().takeIf { it != 0L }
                            // Example: a second-level reply without parentId under comment 10 gets
                            // parent 10; one with parentId 12 keeps 12.
                            val parentId1 = longFromJson(cObj["parentId"]).takeIf { it != null && it > 0 } ?: rootIdLong
                            parsedComments.add(parseCommentItem(cObj, parentId1))

                            cObj["commentVoList"]?.takeIf { it.isJsonArray }?.asJsonArray?.let { r3 ->
                                for (rr in r3) {
                                    if (!rr.isJsonObject) continue
                                    val rrObj = rr.asJsonObject
                                    // Third-level replies without a positive parentId point to
                                    // their second-level comment's id.
                                    val parentId2 = longFromJson(rrObj["parentId"]).takeIf { it != null && it > 0 } ?: rIdLong
                                    parsedComments.add(parseCommentItem(rrObj, parentId2))
                                }
                            }
                        }
                    }
                }
            }

            // Null when the id is missing, non-primitive or a non-numeric string; such cards
            // ignore item taps, sign-up and comments.
            val activityId = when (val idEl = o["id"]) {
                null -> null
                else -> if (!idEl.isJsonPrimitive) null
                else {
                    val prim = idEl.asJsonPrimitive
                    if (prim.isNumber) prim.asLong else prim.asString.toLongOrNull()
                }
            }
            // The sum field, held in timeMillis, is added to the parsed comment count when no
            // explicit count key is positive.
            val timeMillis = intFromJson(o["sum"], 0)
            val commentCountFromApi = listOf(o["commentCount"], o["replyCount"], o["commentNum"])
                .map { intFromJson(it, 0) }
                .firstOrNull { it > 0 } ?: 0
            // Example: no count key, 2 parsed comments and sum 5 give 7; a sum of -3 gives 2,
            // since the result never drops below the parsed count.
            val finalCommentCount = if (commentCountFromApi > 0) commentCountFromApi else (parsedComments.size + timeMillis).coerceAtLeast(parsedComments.size)

            list.add(
                ProfileActivityItem(
                    activityId,
                    publisher,
                    avatar,
                    createStr,
                    title,
                    context,
                    pictures,
                    startTime,
                    endTime,
                    address,
                    categoryStr,
                    regCount,
                    // 优先用接口给的人数上限（peopleNum 等），否则用“已报名+1”避免出现已报名 > 人数
                    (if (totalCountFromApi > 0) totalCountFromApi else totalCount),
                    registeredNames,
                    statusStr,
                    parsedComments,
                    finalCommentCount,
                    participatedByMe,
                    isExpired
                )
            )
        }
        return list
    }

    /**
     * Returns "" for null, JSON null, arrays and objects; numbers and booleans come back in their
     * string form, trimmed.
     */
    private fun trimmedStringFromJson(element: com.google.gson.JsonElement?): String {
        val s = element?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString ?: return ""
        return s.trim()
    }

    /**
     * Numbers are truncated by asInt, numeric strings are parsed, and anything else, including
     * booleans and non-numeric strings, gives the fallback.
     */
    private fun intFromJson(element: com.google.gson.JsonElement?, fallback: Int = 0): Int {
        if (element == null || !element.isJsonPrimitive) return fallback
        val p = element.asJsonPrimitive
        return when {
            p.isNumber -> p.asInt
            else -> p.asString?.toIntOrNull() ?: fallback
        }
    }

    /**
     * Like intFromJson but returns null instead of a fallback; booleans and non-numeric strings
     * give null.
     */
    private fun longFromJson(element: com.google.gson.JsonElement?): Long? {
        if (element == null || !element.isJsonPrimitive) return null
        val p = element.asJsonPrimitive
        return when {
            p.isNumber -> p.asLong
            p.isString -> p.asString.toLongOrNull()
            else -> null
        }
    }

    /**
     * 支持数字时间戳、日期字符串、10位/13位秒/毫秒时间戳字符串，输出 yyyy-MM-dd HH:mm；无法解析的字符串原样返回。
     */
    private fun formatActivityTimeFromJson(element: com.google.gson.JsonElement?): String {
        if (element == null || !element.isJsonPrimitive) return ""
        val p = element.asJsonPrimitive
        return when {
            p.isNumber -> {
                val n = p.asLong
                val ms = if (n in 1L..9999999999L) n * 1000 else n
                try {
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ms))
                } catch (_: Exception) {
                    ""
                }
            }
            // A string with "T" or with a space and a colon must include seconds; shorter forms
            // throw and are returned unchanged, so an existing "yyyy-MM-dd HH:mm" value passes
            // through as is.
            p.isString -> {
                val s = p.asString?.trim() ?: return ""
                if (s.isEmpty()) return ""
                try {
                    val date = when {
                        s.contains("T") -> SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(s)
                        s.contains(":") && s.contains(" ") -> SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(s)
                        // Ten-digit strings are seconds and thirteen-digit strings milliseconds;
                        // any other string is returned unchanged.
                        s.length == 10 && s.all { it.isDigit() } -> Date(s.toLong() * 1000)
                        s.length == 13 && s.all { it.isDigit() } -> Date(s.toLong())
                        else -> null
                    }
                    if (date != null) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date) else s
                } catch (_: Exception) {
                    s
                }
            }
            else -> ""
        }
    }

    /**
     * Whole numbers lose their decimals (25.0 gives "25"); others use two decimals in the default
     * locale, so 12.5 gives "12.50", or "12,50" where the decimal separator is a comma.
     */
    private fun formatActivityCostFromJson(element: com.google.gson.JsonElement?): String {
        if (element == null || !element.isJsonPrimitive) return ""
        val p = element.asJsonPrimitive
        return when {
            p.isNumber -> {
                val d = p.asDouble
                if (d == d.toLong().toDouble()) d.toLong().toString() else String.format(Locale.getDefault(), "%.2f", d)
            }
            p.isString -> p.asString?.trim()?.takeIf { it.isNotEmpty() } ?: ""
            else -> ""
        }
    }

    /**
     * Reads the first array among three keys; object entries give nickname, userName or name,
     * string entries are trimmed, and empty names and other entry types are skipped.
     */
    private fun regNamesFromJson(obj: com.google.gson.JsonObject): List<String> {
        val arr = obj.get("registraList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: obj.get("registraStr")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: obj.get("signUpUserList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return emptyList()
        val list = mutableListOf<String>()
        for (el in arr) {
            when {
                el.isJsonObject -> {
                    val o = el.asJsonObject
                    val n = trimmedStringFromJson(o.get("nickname")).ifEmpty {
                        trimmedStringFromJson(o.get("userName"))
                    }.ifEmpty { trimmedStringFromJson(o.get("name")) }
                    if (n.isNotEmpty()) list.add(n)
                }
                el.isJsonPrimitive && el.asJsonPrimitive.isString -> {
                    val n = el.asJsonPrimitive.asString?.trim()
                    if (!n.isNullOrEmpty()) list.add(n)
                }
            }
        }
        return list
    }

    /**
     * An explicit parentIdArg wins over the JSON parentId. A numeric parentId or id is kept as
     * read, including 0, while a missing or non-numeric one becomes null.
     */
    private fun parseCommentItem(obj: com.google.gson.JsonObject, parentIdArg: Long? = null): ProfileActivityCommentItem {
        val parentId =
            parentIdArg
                ?: longFromJson(obj.get("parentId"))
                ?: intFromJson(obj.get("parentId"), 0).toLong().takeIf { it != 0L }
        val id = longFromJson(obj.get("id"))
            ?: intFromJson(obj.get("id"), 0).toLong().takeIf { it != 0L }
        // A missing nickname gets a default label, and content falls back from context to content.
        val nickname = trimmedStringFromJson(obj.get("nickname")).ifEmpty { "用户" }
        val profilePic = trimmedStringFromJson(obj.get("profilePicture")).takeIf { it.isNotEmpty() }
        val contentRaw = trimmedStringFromJson(obj.get("context"))
        val content = if (contentRaw.isNotEmpty()) contentRaw else trimmedStringFromJson(obj.get("content"))
        val time = TimeFormatUtils.commentTimeFromJson(obj)
        val area = trimmedStringFromJson(obj.get("area")).takeIf { it.isNotEmpty() }
        return ProfileActivityCommentItem(id, parentId, nickname, profilePic, content, time, area)
    }

    /**
     * Keeps its own copy of the gatherings and exposes click callbacks that the activity assigns
     * in onCreate; updates replace whole items by id and refresh only that row.
     */
    internal inner class ProfileActivitiesAdapter : RecyclerView.Adapter<ProfileActivitiesAdapter.ActivityVH>() {
        private val items = mutableListOf<ProfileActivityItem>()
        var onSignUpClick: ((ProfileActivityItem) -> Unit)? = null
        var onActivityItemClick: ((ProfileActivityItem) -> Unit)? = null
        var onCommentClick: ((ProfileActivityItem) -> Unit)? = null
        var onReplyToActivityCommentClick: ((ProfileActivityItem, ProfileActivityCommentItem) -> Unit)? = null

        /**
         * Replaces the whole list and redraws every row.
         */
        fun setActivities(newList: List<ProfileActivityItem>) {
            items.clear()
            items.addAll(newList)
            notifyDataSetChanged()
        }

        /**
         * Example: 3 of 5 registered, signing up gives 4 and appends the nickname unless it is
         * already listed; at 5 of 5 the count stays 5, and cancelling never drops below 0. An
         * unknown id does nothing.
         */
        fun updateSignUpState(activityId: Long, isSignedUpByMe: Boolean, currentNick: String) {
            val idx = items.indexOfFirst { it.id == activityId }
            if (idx < 0) return
            val old = items[idx]
            val newNames = if (isSignedUpByMe) {
                if (currentNick in old.registeredNames) old.registeredNames
                else old.registeredNames + currentNick
            } else {
                old.registeredNames.filter { it != currentNick }
            }
            val newRegisteredNum = (old.registeredNum + if (isSignedUpByMe) 1 else -1).coerceAtLeast(0).coerceAtMost(old.totalNum)
            items[idx] = old.copy(
                registeredNum = newRegisteredNum,
                registeredNames = newNames,
                isSignedUpByMe = isSignedUpByMe
            )
            notifyItemChanged(idx)
        }

        /**
         * Adds the comment to the card's list and raises its count by one; an unknown id does
         * nothing.
         */
        fun appendCommentToActivity(activityId: Long, comment: ProfileActivityCommentItem) {
            val idx = items.indexOfFirst { it.id == activityId }
            if (idx < 0) return
            val old = items[idx]
            val newList = old.comments + comment
            items[idx] = old.copy(
                comments = newList,
                commentSum = old.commentSum + 1
            )
            notifyItemChanged(idx)
        }

        inner class ActivityVH(private val binding: ItemActivityBinding) :
            RecyclerView.ViewHolder(binding.root) {
            /**
             * Listeners are set on every bind so they capture the item now shown in this recycled
             * row.
             */
            fun bind(item: ProfileActivityItem) {
                binding.tvNickname.text = item.nickname
                binding.tvPostTime.text = formatActivityPostTime(item.postTime)
                AvatarImageUtils.prepareCircleAvatar(binding.ivAvatar)
                // Clearing the tag and drawable before the placeholder keeps a recycled row from
                // showing the previous item's avatar.
                if (item.avatar.isNullOrEmpty()) {
                    binding.ivAvatar.tag = null
                    binding.ivAvatar.setImageDrawable(null)
                    AvatarImageUtils.applyAvatarPlaceholder(binding.ivAvatar)
                } else {
                    loadActivityAvatar(binding.ivAvatar, item.avatar)
                }
                binding.tvTitle.text = item.title
                if (item.content.isNotEmpty()) {
                    binding.tvContent.visibility = android.view.View.VISIBLE
                    binding.tvContent.text = item.content
                } else {
                    binding.tvContent.visibility = android.view.View.GONE
                }
                binding.rvImages.bindImages(item.images)
                binding.tvStartTime.text = formatActivityTimeDisplay(item.startTime)
                binding.tvEndTime.text = formatActivityTimeDisplay(item.endTime)
                binding.tvDestination.text = item.destination
                binding.tvCost.text = item.cost
                binding.tvCount.text = "${item.registeredNum} / ${item.totalNum}"
                if (item.registeredNames.isNotEmpty()) {
                    binding.tvRegistered.visibility = android.view.View.VISIBLE
                    binding.tvRegistered.text = item.registeredNames.joinToString("、") + " 已报名"
                } else {
                    binding.tvRegistered.visibility = android.view.View.GONE
                }
                // Example: a started gathering past its deadline shows "已报名" and stays enabled
                // when the user is signed up, so they can still cancel; otherwise it shows the
                // closed label, disabled. Ended or cancelled cards show their status and are
                // disabled.
                val isEnded = item.status == "已结束" || item.status == "已取消"
                val canSignUp = !isEnded && (item.status == "未开始" || item.status == "已开始") &&
                    (!item.signUpDeadlinePassed || item.isSignedUpByMe)
                binding.btnSignUp.text = when {
                    isEnded -> item.status
                    item.signUpDeadlinePassed && !item.isSignedUpByMe -> "报名已截止"
                    item.isSignedUpByMe -> "已报名"
                    else -> "报名"
                }
                binding.btnSignUp.isEnabled = canSignUp
                binding.btnSignUp.alpha = if (canSignUp) 1f else 0.6f
                binding.tvCommentCount.text = item.commentSum.toString()
                binding.tvCommentCount.visibility = android.view.View.VISIBLE
                binding.btnComment.setOnClickListener { onCommentClick?.invoke(item) }
                // The handler checks canSignUp again, so a disabled button never triggers the
                // callback.
                binding.btnSignUp.setOnClickListener { if (canSignUp) onSignUpClick?.invoke(item) }
                binding.root.setOnClickListener { onActivityItemClick?.invoke(item) }
                // The per-card comment list is always hidden; only the count shows.
                binding.layoutComments.visibility = android.view.View.GONE
            }

            /**
             * Parses the stored post time and reformats it; a value that cannot be parsed is shown
             * as is.
             */
            private fun formatActivityPostTime(timeStr: String?): String {
                if (timeStr.isNullOrEmpty()) return ""
                return try {
                    val date = parseActivityTime(timeStr)
                    if (date != null) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date) else timeStr
                } catch (_: Exception) { timeStr }
            }

            /**
             * Same parsing as the post time; a start or end time already in "yyyy-MM-dd HH:mm"
             * form fails the seconds pattern and is shown unchanged.
             */
            private fun formatActivityTimeDisplay(timeStr: String?): String {
                if (timeStr.isNullOrEmpty()) return ""
                return try {
                    val date = parseActivityTime(timeStr)
                    if (date != null) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date) else timeStr
                } catch (_: Exception) { timeStr }
            }

            /**
             * Buckets the age into whole days, then hours, then minutes, or "just now" below a
             * minute; unparseable input gives an empty string.
             */
            private fun formatActivityTimeAgo(timeStr: String?): String {
                if (timeStr.isNullOrEmpty()) return ""
                return try {
                    val date = parseActivityTime(timeStr) ?: return ""
                    val now = System.currentTimeMillis()
                    val diffMs = now - date.time
                    val diffDays = diffMs / (86_400_000L)
                    val diffHours = diffMs / (3_600_000L)
                    val diffM = diffMs / 60_000L
                    when {
                        diffDays > 0 -> "${diffDays}天前"
                        diffHours > 0 -> "${diffHours}小时前"
                        diffM > 0 -> "${diffM}分钟前"
                        else -> "刚刚"
                    }
                } catch (_: Exception) { "" }
            }

            // Accepts ISO-style, "yyyy-MM-dd HH:mm:ss", or epoch seconds (10 digits) / millis (13 digits).
            private fun parseActivityTime(timeStr: String?): Date? {
                // Parse failures return null rather than throwing, so callers fall back to the raw
                // string.
                return try {
                    when {
                        timeStr?.contains("T") == true -> {
                            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                            f.parse(timeStr)
                        }
                        timeStr?.contains(" ") == true && timeStr.contains(":") -> {
                            val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                            f.parse(timeStr)
                        }
                        timeStr?.length == 10 && timeStr.all { it.isDigit() } -> Date(timeStr.toLong() * 1000)
                        timeStr?.length == 13 && timeStr != null && timeStr.all { it.isDigit() } -> Date(timeStr.toLong())
                        else -> null
                    }
                } catch (_: Exception) { null }
            }

            /**
             * A null URL ends the coroutine without loading; the loading itself is done by the
             * package-level loadActivityAvatar.
             */
            private fun loadActivityAvatar(imageView: android.widget.ImageView, avatarUrl: String?) {
                lifecycleScope.launch {
                    com.syrotro.app.loadActivityAvatar(avatarUrl ?: return@launch, imageView)
                }
            }
        }

        /**
         * The image-click listener is set once per created holder, not on every bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityVH {
            val binding = ItemActivityBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            AvatarImageUtils.prepareCircleAvatar(binding.ivAvatar)
            binding.rvImages.setOnImageClickListener(activityImageViewerCallback(parent))
            return ActivityVH(binding)
        }

        override fun onBindViewHolder(holder: ActivityVH, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size
    }

    // Nested data classes that model profile activity comments and profile activities.
    // ─── Data models ───

    internal data class ProfileActivityCommentItem(
        val id: Long?,
        val parentId: Long?,
        val nickname: String,
        val profilePicture: String?,
        val context: String,
        val commentTime: String?,
        val area: String?
    )

    internal data class ProfileActivityItem(
        val id: Long? = null,
        val nickname: String,
        val avatar: String?,
        val postTime: String,
        val title: String,
        val content: String,
        val images: List<String>,
        val startTime: String,
        val endTime: String,
        val destination: String,
        val cost: String,
        val registeredNum: Int,
        val totalNum: Int,
        val registeredNames: List<String>,
        val status: String,
        val comments: List<ProfileActivityCommentItem> = emptyList(),
        val commentSum: Int = 0,
        val isSignedUpByMe: Boolean = false,
        val signUpDeadlinePassed: Boolean = false
    )

    /**
     * A post card's data; likeSum, thumbsupStatus and likers are what updateLikeState replaces
     * after a like.
     */
    internal data class ProfileDynamicItem(
        val id: Long,
        val nickname: String,
        val avatar: String?,
        val content: String,
        val postTime: String,
        val images: List<String>,
        val commentSum: Int,
        val likeSum: Int,
        val likers: List<LikerUiHelper.LikerInfo> = emptyList(),
        val thumbsupStatus: Int = 0
    )

    /**
     * Shows the user's posts; tapping a card or its comment icon opens the post detail, and like
     * changes are redrawn through a partial-bind payload.
     */
    internal inner class ProfileDynamicsAdapter :
        RecyclerView.Adapter<ProfileDynamicsAdapter.VH>() {

        private val items = mutableListOf<ProfileDynamicItem>()

        fun setDynamics(newList: List<ProfileDynamicItem>) {
            items.clear()
            items.addAll(newList)
            notifyDataSetChanged()
        }

        /**
         * Replaces the like fields of the matching post and redraws only the like views via the
         * payload; an unknown id does nothing.
         */
        fun updateLikeState(circleId: Long, thumbsupStatus: Int, likeSum: Int, likers: List<LikerUiHelper.LikerInfo>) {
            val idx = items.indexOfFirst { it.id == circleId }
            if (idx < 0) return
            val old = items[idx]
            items[idx] = old.copy(
                thumbsupStatus = thumbsupStatus,
                likeSum = likeSum,
                likers = likers
            )
            notifyItemChanged(idx, PAYLOAD_LIKE)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val b = ItemProfileDynamicBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            AvatarImageUtils.prepareCircleAvatar(b.ivAvatar)
            // The viewer callback is built from the parent on each tap and then called with the
            // tapped images and position.
            b.rvImages.setOnImageClickListener { images, position ->
                dynamicsImageViewerCallback(parent)(images, position)
            }
            return VH(b)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position])
        }

        /**
         * With the like payload only bindLikeState runs; any other payload falls through to the
         * full bind.
         */
        override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
            if (payloads.contains(PAYLOAD_LIKE)) {
                holder.bindLikeState(items[position])
            } else {
                super.onBindViewHolder(holder, position, payloads)
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * A string compared with equals in payloads.contains; it must match the value passed in
         * updateLikeState.
         */
        private val PAYLOAD_LIKE = "payload_like"

        inner class VH(private val b: ItemProfileDynamicBinding) : RecyclerView.ViewHolder(b.root) {
            fun bind(item: ProfileDynamicItem) {
                b.tvNickname.text = item.nickname
                b.tvContent.text = item.content
                // 帖子发布时间，格式如 05-07 12:53
                b.tvPostTime.text = formatPostTime(item.postTime)
                b.tvCommentCount.text = item.commentSum.toString()
                b.root.setOnClickListener {
                    openDynamicDetail(item.id)
                }
                b.ivComment.setOnClickListener {
                    openDynamicDetail(item.id)
                }

                AvatarImageUtils.prepareCircleAvatar(b.ivAvatar)
                if (item.avatar.isNullOrEmpty()) {
                    b.ivAvatar.tag = null
                    AvatarImageUtils.applyAvatarPlaceholder(b.ivAvatar)
                } else {
                    loadAvatar(b.ivAvatar, item.avatar)
                }
                b.rvImages.bindImages(item.images)

                bindLikeState(item)
            }

            /**
             * Only a thumbsupStatus of 1 counts as liked. The click listener is rebound here so a
             * payload-only refresh still sends the current item.
             */
            fun bindLikeState(item: ProfileDynamicItem) {
                b.tvLikeCount.text = item.likeSum.toString()
                val liked = item.thumbsupStatus == 1
                b.ivLike.isSelected = liked
                if (liked) {
                    b.ivLike.setImageResource(R.drawable.ic_home_like_filled)
                    b.ivLike.clearColorFilter()
                } else {
                    b.ivLike.setImageResource(R.drawable.ic_home_like)
                    b.ivLike.setColorFilter(b.root.context.getColor(R.color.home_feed_meta))
                }
                b.ivLike.setOnClickListener { performProfileDynamicLike(item) }
            }

            private fun loadAvatar(iv: ImageView, url: String) {
                lifecycleScope.launch {
                    AvatarImageUtils.loadInto(url, iv)
                }
            }

            /**
             * Shows "MM-dd HH:mm" when the time parses; otherwise, for strings of 10 or more
             * characters, characters 5 to 9, which is the month-day part of a "yyyy-MM-dd..."
             * string.
             */
            private fun formatPostTime(timeStr: String): String {
                if (timeStr.isEmpty()) return ""
                return try {
                    val d = parseTime(timeStr)
                    if (d != null) {
                        SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(d)
                    } else if (timeStr.length >= 10) {
                        timeStr.substring(5, 10)
                    } else {
                        timeStr
                    }
                } catch (e: Exception) {
                    timeStr
                }
            }

            /**
             * Same day, hour and minute bucketing as formatActivityTimeAgo; unparseable input
             * gives an empty string.
             */
            private fun formatTimeAgo(timeStr: String): String {
                if (timeStr.isEmpty()) return ""
                return try {
                    val date = parseTime(timeStr) ?: return ""
                    val diff = System.currentTimeMillis() - date.time
                    val days = diff / (1000 * 60 * 60 * 24)
                    val hours = diff / (1000 * 60 * 60)
                    val minutes = diff / (1000 * 60)
                    when {
                        days > 0 -> "${days}天前"
                        hours > 0 -> "${hours}小时前"
                        minutes > 0 -> "${minutes}分钟前"
                        else -> "刚刚"
                    }
                } catch (e: Exception) {
                    ""
                }
            }

            /**
             * Same rules as parseActivityTime for non-null strings: the "T" and space-colon forms
             * need seconds, and 10 or 13 digits are epoch seconds or milliseconds.
             */
            private fun parseTime(timeStr: String): java.util.Date? {
                return try {
                    when {
                        timeStr.contains("T") ->
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(timeStr)
                        timeStr.contains(" ") && timeStr.contains(":") ->
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(timeStr)
                        timeStr.length == 10 && timeStr.all { it.isDigit() } ->
                            java.util.Date(timeStr.toLong() * 1000)
                        timeStr.length == 13 && timeStr.all { it.isDigit() } ->
                            java.util.Date(timeStr.toLong())
                        else -> null
                    }
                } catch (e: Exception) {
                    null
                }
            }

        }
    }
}
