package com.syrotro.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.syrotro.app.databinding.ActivityPersonalHomeBinding
import com.syrotro.app.utils.AvatarImageUtils
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import kotlinx.coroutines.launch

class PersonalHomeActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val EXTRA_AVATAR_URL = "avatar_url"
        const val EXTRA_NICKNAME = "nickname"
        const val EXTRA_USER_ID = "user_id"
    }

    // 优先使用 user_id，缺失时回退到 circle_id
    private val targetUserId: String? by lazy {
        // An empty user_id counts as missing, so the circle_id fallback applies. The value is
        // computed once per activity instance because of lazy.
        val raw = intent.getStringExtra(EXTRA_USER_ID)
            ?.takeIf { it.isNotEmpty() }
        if (raw != null) return@lazy raw
        // -1 is the absent marker. Negative values yield null and 0 is kept, but onCreate accepts
        // any non-empty id.
        intent.getLongExtra("circle_id", -1L)
            .takeIf { it >= 0L }
            ?.toString()
    }
    private val intentNickname: String? by lazy {
        intent.getStringExtra(EXTRA_NICKNAME)?.takeIf { it.isNotEmpty() }
    }
    /**
     * Resolved again on every read rather than cached, so each started screen receives the token
     * current at that moment.
     */
    private val accessToken: String? get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    // 当前正在发布互动的 activityId（下方输入框使用）
    private var commentingActivityId: Long? = null

    // 私家主页内部：当前组局评论回复目标
    private var activityReplyTargetCommentId: Long? = null
    private var activityReplyTargetId: Int? = null
    private var activityReplyTargetNickname: String? = null

    // 等待填写取消原因的组局 ID
    private var pendingCancelActivityId: Long? = null

    private val dynamicsAdapter = ProfileDynamicsAdapter()
    private val gatheringsAdapter = ProfileActivitiesAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPersonalHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 工具栏背景设为白色
        binding.toolbar.root.setBackgroundColor(getColor(R.color.white))
        // 工具栏内部第一个子视图背景也设为白色
        val toolbarContainer = binding.toolbar.root as? ViewGroup
        toolbarContainer?.getChildAt(0)?.setBackgroundColor(getColor(R.color.white))
        binding.toolbar.tvToolbarTitle.text = ""
        binding.toolbar.btnBack.setOnClickListener { finish() }

        AvatarImageUtils.prepareProfileHeaderAvatar(binding.ivAvatar)

        intent.getStringExtra(EXTRA_NICKNAME)?.takeIf { it.isNotEmpty() }?.let { binding.tvNickname.text = it }
        intent.getStringExtra(EXTRA_AVATAR_URL)
            ?.takeIf { it.isNotEmpty() }
            ?.let(::loadHeaderAvatar)

        binding.rvDynamics.layoutManager = LinearLayoutManager(this)
        binding.rvDynamics.adapter = dynamicsAdapter

        binding.rvGatherings.layoutManager = LinearLayoutManager(this)
        binding.rvGatherings.adapter = gatheringsAdapter
        // 组局评论：点击组局卡片上的评论按钮，弹出输入框
        gatheringsAdapter.setOnCommentClick { activity ->
            showProfileCommentBarForActivity(activity)
        }
        // 组局评论内回复：点击某条评论进行回复，带出对应 commentId 与 nickname
        gatheringsAdapter.setOnReplyToActivityCommentClick { activity, comment ->
            showProfileCommentBarForActivityReply(activity, comment)
        }
        // 组局报名/取消
        gatheringsAdapter.setOnSignUpClick { item ->
            performProfileActivitySignUpOrCancel(item)
        }
        gatheringsAdapter.setOnActivityItemClick { item ->
            val aid = item.id ?: return@setOnActivityItemClick
            // Items without a positive id do not open the detail screen.
            if (aid <= 0L) return@setOnActivityItemClick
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
            val aid = pendingCancelActivityId
            if (aid != null) {
                // Cleared before the coroutine starts, so a second cancel-reason result delivered
                // later finds null and does not cancel the same gathering again.
                pendingCancelActivityId = null
                lifecycleScope.launch {
                    com.syrotro.app.cancelProfileActivity(this@PersonalHomeActivity, aid, reason)
                }
            }
        }

        // 双Tab切换：动态/组局
        binding.tabDynamics.setOnClickListener { switchTab(0) }
        // The gathering list is refetched on every tap of this tab, while the dynamics tab fetches
        // nothing on tap.
        binding.tabGatherings.setOnClickListener {
            switchTab(1)
            val uid = targetUserId
            if (!uid.isNullOrEmpty()) fetchUserActivityList(uid)
        }
        // The dynamics tab is shown first, so only the header and circle list load up front.
        switchTab(0)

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
     * Assigned at the start of onCreate; every listener and helper reads it only after that.
     */
    private lateinit var binding: ActivityPersonalHomeBinding

    private fun performProfileDynamicLike(item: ProfileDynamicItem) {
        // Non-positive ids are ignored before any request is launched.
        if (item.id <= 0L) return
        lifecycleScope.launch {
            com.syrotro.app.likeProfileDynamic(this@PersonalHomeActivity, item)
        }
    }

    private fun openDynamicDetail(circleId: Long) {
        if (circleId <= 0L) return
        val intent = Intent(this, DynamicDetailActivity::class.java).apply {
            putExtra("circle_id", circleId)
            putExtra(EXTRA_ACCESS_TOKEN, accessToken)
        }
        startActivity(intent)
    }

    private fun showProfileCommentBarForActivity(item: ProfileActivityItem) {
        // A null id is treated as 0 and rejected with the same message as a non-positive one.
        val aid = item.id ?: 0L
        if (aid <= 0L) {
            Toast.makeText(this, "无法获取组局ID", Toast.LENGTH_SHORT).show()
            return
        }
        // A plain comment clears all reply-target fields, so a reply chosen earlier does not leak
        // into this comment.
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
        activityReplyTargetCommentId = comment.id?.takeIf { it > 0L }
        // 回复目标优先取父评论 ID，没有时使用当前评论 ID
        val parentId = comment.parentId?.takeIf { it > 0L } ?: comment.id
        activityReplyTargetId = parentId?.takeIf { it > 0L }?.toInt()
        activityReplyTargetNickname = comment.nickname
        binding.layoutProfileActivityCommentBar.visibility = View.VISIBLE
        binding.etProfileActivityComment.setText("")
        binding.etProfileActivityComment.hint = "回复 @${comment.nickname}"
        binding.etProfileActivityComment.requestFocus()
    }
}
