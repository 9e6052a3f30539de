/*
 * Shows the full detail of one group activity and lets the user comment, reply, delete their own
 * comments, sign up or cancel a sign-up, cancel the activity, and open images or the poster's
 * profile. onCreate wires the views and the fragment-result listeners, loads the current user,
 * then fetches the activity. The decrypted JSON is parsed into an ActivityDetailItem held in
 * currentItem. Each later change (sign-up state, an appended comment, expanded replies) stores a
 * new copy of currentItem and calls bindItem, which redraws the whole card, including a comment
 * tree up to three levels deep. Network calls run on Dispatchers.IO inside lifecycleScope and
 * return a result with code, decryptedData and message; a code of zero or more counts as success.
 */
package com.syrotro.app

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivityActivityDetailBinding
import com.syrotro.app.databinding.ItemActivityBinding
import com.syrotro.app.databinding.ItemCommentBinding
import com.syrotro.app.ui.ActivityCancelDialogFragment
import com.syrotro.app.ui.ActivityCancelReasonDialogFragment
import com.syrotro.app.ui.DialogUiHelper
import com.syrotro.app.utils.AvatarImageUtils
import com.syrotro.app.utils.CommentInputImeController
import com.syrotro.app.utils.CurrentUserContext
import com.syrotro.app.utils.FriendDisplayName
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.syrotro.app.utils.TimeFormatUtils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 组局详情页：展示单条组局完整信息。
 * 支持加载评论、发表/回复/删除评论、报名/取消报名。
 */
class ActivityDetailActivity : AppCompatActivity() {

    /**
     * Intent extra keys: the activity id is read as a Long under EXTRA_ACTIVITY_ID, and
     * EXTRA_ACCESS_TOKEN is the key passed to SessionTokenResolver.
     */
    companion object {
        const val EXTRA_ACTIVITY_ID = "activity_id"
        const val EXTRA_ACCESS_TOKEN = "access_token"
    }

    private lateinit var binding: ActivityActivityDetailBinding
    /**
     * Binds the included item layout inside the detail page, so the card uses the same view ids as
     * ItemActivityBinding; every card update in bindItem goes through this binding.
     */
    private lateinit var itemBinding: ItemActivityBinding

    /**
     * Read once on first access; a missing extra (-1) or any negative value becomes 0, which
     * onCreate treats as invalid, so the page closes.
     */
    internal val activityId: Long by lazy {
        val id = intent.getLongExtra(EXTRA_ACTIVITY_ID, -1L)
        if (id < 0) 0L else id
    }

    /* 通过 SessionTokenResolver 解析访问 token */
    internal val accessToken: String
        get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    /** 当前展示的组局详情，数据更新后用于重绘 */
    internal var currentItem: ActivityDetailItem? = null

    /** 是否已点击「展开剩余评论」加载过，加载后不再显示按钮 */
    private var commentsExpanded = false

    /**
     * Display-ready snapshot of one activity: times, cost and status are already strings. It is
     * replaced through copy() rather than changed in place, so bindItem can always redraw from it.
     */
    internal data class ActivityDetailItem(
        val id: Long?,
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
        val comments: List<ActivityDetailCommentItem>,
        val isSignedUpByMe: Boolean,
        val signUpDeadlinePassed: Boolean,
        /** 接口返回的 sum，用于「展开剩余X条评论」 */
        val remainingReplySum: Int = 0,
        /** 发布人 userId */
        val userId: Int? = null
    )

    /**
     * Flat comment record; bindItem rebuilds the nesting from parentId, where null or 0 marks a
     * top-level comment.
     */
    internal data class ActivityDetailCommentItem(
        val id: Long?,
        val parentId: Long?,
        val nickname: String,
        /** 好友备注，显示时优先于 nickname */
        val remark: String? = null,
        val profilePicture: String?,
        val context: String,
        val commentTime: String?,
        val area: String?,
        /** 评论发布人 userId（用于跳转好友详情） */
        val userId: String? = null
    )

    /**
     * Activity id the open comment bar posts to; while it is null no bar is active and sendComment
     * does nothing.
     */
    private var commentingActivityId: Long? = null
    /** 当前回复目标的评论 ID */
    private var activityReplyTargetCommentId: Long? = null
    /**
     * Id sent as the reply target: the clicked comment's parentId, or its own id for a top-level
     * comment.
     */
    private var activityReplyTargetId: Int? = null
    private var activityReplyTargetNickname: String? = null
    /** 当前正在取消的组局 id，用户选择原因后发送 */
    private var pendingCancelActivityId: Long? = null

    /** 评论展示名：优先备注，为空时显示「用户」 */
    private fun activityCommentDisplayName(c: ActivityDetailCommentItem): String {
        val resolved = FriendDisplayName.resolve(c.remark, c.nickname)
        return if (resolved.isEmpty()) "用户" else resolved
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActivityDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Sets up keyboard handling through CommentInputImeController, the same controller the
        // focus listener and focusActivityCommentField later use to scroll the input into view.
        CommentInputImeController.setupDetailPage(this)

        itemBinding = ItemActivityBinding.bind(binding.includeActivityItem.root)
        itemBinding.layoutComments.setBackgroundColor(getColor(R.color.white))

        // Tapping any image opens the viewer with the full URL list and the tapped index.
        itemBinding.rvImages.setOnImageClickListener { allImages, position ->
            startActivity(Intent(this, ImageViewerActivity::class.java).apply {
                putStringArrayListExtra("image_urls", ArrayList(allImages))
                putExtra("image_index", position)
            })
        }
        binding.btnBack.setOnClickListener { finish() }
        // Cancelling the whole activity first asks for a message in ActivityCancelDialogFragment;
        // the answer arrives in the "activity_cancel" listener below.
        binding.btnCancelActivity.setOnClickListener {
            ActivityCancelDialogFragment().show(supportFragmentManager, "activity_cancel")
        }
        // Posts the text as a top-level comment or as a reply, depending on which method opened
        // the bar.
        binding.btnSendActivityComment.setOnClickListener { sendComment() }

        // Scrolls only while the bar is visible; the margin is 24dp in pixels, e.g. 72px at
        // density 3.
        binding.etActivityComment.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus && binding.layoutActivityCommentBar.visibility == View.VISIBLE) {
                val marginPx = (24 * resources.displayMetrics.density).toInt()
                CommentInputImeController.scrollIntoView(v, marginPx)
            }
        }

        // Receives the message from the cancel-activity dialog; an empty message becomes "其他"
        // before cancelActivity runs in a coroutine.
        supportFragmentManager.setFragmentResultListener("activity_cancel", this) { _, bundle ->
            val msg = bundle.getString("cancelMsg", "").ifEmpty { "其他" }
            lifecycleScope.launch { cancelActivity(msg) }
        }
        // Finishes the cancel-sign-up flow that performSignUpOrCancel starts. The stored id is
        // cleared before the request, so a repeated result cannot cancel twice, and a result with
        // no stored id is ignored.
        supportFragmentManager.setFragmentResultListener("activity_cancel_reason", this) { _, bundle ->
            val reason = bundle.getString("reason", "").ifEmpty { "其它" }
            pendingCancelActivityId?.let { id ->
                pendingCancelActivityId = null
                lifecycleScope.launch { cancelSignUp(id, reason) }
            }
        }

        // Checked after the listeners are registered; an id of 0 (missing or negative extra) ends
        // the page with a toast.
        if (activityId <= 0) {
            Toast.makeText(this, "缺少组局ID", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        /* 先确保当前用户信息已加载，再拉取组局详情 */
        lifecycleScope.launch {
            val token = accessToken
            CurrentUserContext.ensureLoaded(token)
            // fetchActivityInfo starts its own coroutine, so this one ends once the call has been
            // launched.
            fetchActivityInfo()
        }
    }

    private fun fetchActivityInfo() {
        lifecycleScope.launch {
            // The request runs on the IO dispatcher; the code after it resumes on the main thread,
            // where the views are touched.
            val result = withContext(Dispatchers.IO) {
                fetchActivityInfoResult()
            }
            LogCollector.addLog("ActivityDetail", "activityInfo 返回 code=${result.code}, 数据长度=${result.decryptedData.length}", LogCollector.LogLevel.INFO)
            // Success needs both a non-negative code and non-empty data; otherwise the page shows
            // the message and closes, because there is nothing to display.
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                parseAndDisplay(result.decryptedData)
            } else {
                Toast.makeText(this@ActivityDetailActivity, "加载失败: ${result.message}", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * If parsing fails the page closes; on success the item becomes currentItem before drawing, so
     * later updates copy from it.
     */
    private fun parseAndDisplay(decryptedJson: String) {
        val item = parseActivityInfoFromJson(decryptedJson)
        if (item == null) {
            Toast.makeText(this, "解析组局详情失败", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        currentItem = item
        bindItem(item)
    }

    /**
     * The single render path: every state change calls it with a fresh copy, and the click
     * listeners are attached again on each call so they capture the latest item.
     */
    internal fun bindItem(item: ActivityDetailItem) {
        itemBinding.tvNickname.text = item.nickname
        itemBinding.tvPostTime.text = formatPostTime(item.postTime)
        // A null or empty avatar shows the placeholder instead.
        if (!item.avatar.isNullOrEmpty()) {
            loadAvatar(itemBinding.ivAvatar, item.avatar)
        } else {
            AvatarImageUtils.applyAvatarPlaceholder(itemBinding.ivAvatar)
        }
        // Opens the poster's profile; a null or non-positive userId only shows a toast.
        itemBinding.ivAvatar.setOnClickListener { openFriendDetail(item.userId) }

        itemBinding.tvTitle.text = item.title
        if (item.content.isNotEmpty()) {
            itemBinding.tvContent.text = item.content
            itemBinding.tvContent.visibility = View.VISIBLE
        } else {
            itemBinding.tvContent.visibility = View.GONE
        }

        itemBinding.rvImages.bindImages(item.images)

        itemBinding.tvStartTime.text = formatTimeDisplay(item.startTime)
        itemBinding.tvEndTime.text = formatTimeDisplay(item.endTime)
        itemBinding.tvDestination.text = item.destination
        itemBinding.tvCost.text = item.cost
        // Shown as registered over total, e.g. "3 / 8".
        itemBinding.tvCount.text = "${item.registeredNum} / ${item.totalNum}"

        // Names are joined with "、", e.g. ["A","B"] gives "A、B 已报名".
        if (item.registeredNames.isNotEmpty()) {
            itemBinding.tvRegistered.visibility = View.VISIBLE
            itemBinding.tvRegistered.text = item.registeredNames.joinToString("、") + " 已报名"
        } else {
            itemBinding.tvRegistered.visibility = View.GONE
        }

        // Sign-up is allowed only for not-started or started activities, and after the deadline
        // only for a user already signed up, who can still cancel. Example: status 未开始 with the
        // deadline passed gives an enabled "已报名" button if signed up, and a disabled "报名已截止"
        // button dimmed to 0.6 if not.
        val isEnded = item.status == "已结束" || item.status == "已取消"
        val canSignUp = !isEnded && (item.status == "未开始" || item.status == "已开始") &&
                (!item.signUpDeadlinePassed || item.isSignedUpByMe)

        // Order matters: an ended or cancelled activity shows its status before the deadline or
        // sign-up state is considered.
        itemBinding.btnSignUp.text = when {
            isEnded -> item.status
            item.signUpDeadlinePassed && !item.isSignedUpByMe -> "报名已截止"
            item.isSignedUpByMe -> "已报名"
            else -> "报名"
        }
        itemBinding.btnSignUp.isEnabled = canSignUp
        itemBinding.btnSignUp.alpha = if (canSignUp) 1f else 0.6f

        // The comment button opens the bar for a top-level comment on this activity.
        itemBinding.btnComment.setOnClickListener { showCommentBarForActivity(item) }
        itemBinding.btnSignUp.setOnClickListener {
            // Repeats the canSignUp value captured at this bind.
            if (canSignUp) performSignUpOrCancel(item)
        }

        // Cleared on every call, so rebinding never duplicates comment rows.
        itemBinding.layoutComments.removeAllViews()
        if (item.comments.isNotEmpty()) {
            itemBinding.layoutComments.visibility = View.VISIBLE
            // Top-level comments have parentId null or 0. Children are found by matching parentId
            // to a drawn comment's id, down to two more levels. A deeper comment, or one whose
            // parent id is not in the list, is not drawn.
            val rootComments = item.comments.filter { it.parentId == null || it.parentId == 0L }
            val density = resources.displayMetrics.density
            // Each nesting level adds 24dp of left padding: first-level replies get one indent,
            // second-level replies get two.
            val indentPx = (24 * density).toInt()
            val inflater = LayoutInflater.from(this)
            for (comment in rootComments) {
                val rootBinding = ItemCommentBinding.inflate(inflater, itemBinding.layoutComments, false)
                rootBinding.tvCommentText.text = "${activityCommentDisplayName(comment)}: ${comment.context}"
                // A missing or empty area leaves the field blank.
                rootBinding.tvCommentArea.text = comment.area?.takeIf { it.isNotEmpty() } ?: ""
                rootBinding.tvCommentTime.text = TimeFormatUtils.formatCommentTimeDisplay(comment.commentTime)
                if (!comment.profilePicture.isNullOrEmpty()) {
                    loadAvatar(rootBinding.ivCommentAvatar, comment.profilePicture)
                }
                // Delete is offered only when the comment's userId string equals
                // DynamicDetailActivity.currentUserIdForDelete as text; a null userId never
                // matches.
                val isRootMine = comment.userId != null && comment.userId == DynamicDetailActivity.currentUserIdForDelete?.toString()
                val onDeleteRoot = if (isRootMine) { { showDeleteActivityReplyConfirm(comment) } } else null
                // Tapping the text replies to this comment; long-press deletes only when
                // onDeleteRoot is set.
                setupCommentItemClicks(rootBinding, comment.userId, { showCommentBarForReply(item, comment) }, onDeleteRoot)
                itemBinding.layoutComments.addView(rootBinding.root)

                // Replies are drawn directly under their parent, in the order they appear in
                // item.comments.
                val level1List = item.comments.filter { it.parentId == comment.id }
                for (l1 in level1List) {
                    val l1Binding = ItemCommentBinding.inflate(LayoutInflater.from(this), itemBinding.layoutComments, false)
                    l1Binding.root.setPadding(l1Binding.root.paddingLeft + indentPx, l1Binding.root.paddingTop, l1Binding.root.paddingRight, l1Binding.root.paddingBottom)
                    l1Binding.tvCommentText.text = "${activityCommentDisplayName(l1)}: ${l1.context}"
                    l1Binding.tvCommentArea.text = l1.area?.takeIf { it.isNotEmpty() } ?: ""
                    l1Binding.tvCommentTime.text = TimeFormatUtils.formatCommentTimeDisplay(l1.commentTime)
                    if (!l1.profilePicture.isNullOrEmpty()) {
                        loadAvatar(l1Binding.ivCommentAvatar, l1.profilePicture)
                    }
                    val isL1Mine = l1.userId != null && l1.userId == DynamicDetailActivity.currentUserIdForDelete?.toString()
                    val onDeleteL1 = if (isL1Mine) { { showDeleteActivityReplyConfirm(l1) } } else null
                    setupCommentItemClicks(l1Binding, l1.userId, { showCommentBarForReply(item, l1) }, onDeleteL1)
                    itemBinding.layoutComments.addView(l1Binding.root)

                    val level2List = item.comments.filter { it.parentId == l1.id }
                    for (l2 in level2List) {
                        val l2Binding = ItemCommentBinding.inflate(LayoutInflater.from(this), itemBinding.layoutComments, false)
                        // Third-level rows get two indents.
                        l2Binding.root.setPadding(l2Binding.root.paddingLeft + indentPx * 2, l2Binding.root.paddingTop, l2Binding.root.paddingRight, l2Binding.root.paddingBottom)
                        l2Binding.tvCommentText.text = "${activityCommentDisplayName(l2)}: ${l2.context}"
                        l2Binding.tvCommentArea.text = l2.area?.takeIf { it.isNotEmpty() } ?: ""
                        l2Binding.tvCommentTime.text = TimeFormatUtils.formatCommentTimeDisplay(l2.commentTime)
                        if (!l2.profilePicture.isNullOrEmpty()) {
                            loadAvatar(l2Binding.ivCommentAvatar, l2.profilePicture)
                        }
                        val isL2Mine = l2.userId != null && l2.userId == DynamicDetailActivity.currentUserIdForDelete?.toString()
                        val onDeleteL2 = if (isL2Mine) { { showDeleteActivityReplyConfirm(l2) } } else null
                        setupCommentItemClicks(l2Binding, l2.userId, { showCommentBarForReply(item, l2) }, onDeleteL2)
                        itemBinding.layoutComments.addView(l2Binding.root)
                    }
                }
            }
            // The expand link is added after the list when the server reported more replies (sum)
            // and they have not been loaded yet.
            if (item.remainingReplySum > 0 && !commentsExpanded) {
                val tvExpand = TextView(this).apply {
                    text = "展开剩余${item.remainingReplySum}条评论"
                    setTextColor(getColor(R.color.membership_orange))
                    textSize = 12f
                    setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
                    // Passes the item captured at this bind; fetchRemainingReplies merges into
                    // currentItem when one exists.
                    setOnClickListener { fetchRemainingReplies(item) }
                }
                itemBinding.layoutComments.addView(tvExpand)
            }
        } else {
            itemBinding.layoutComments.visibility = View.GONE
        }
    }

    /** 拉取并追加剩余评论，加载成功后不再显示展开按钮 */
    private fun fetchRemainingReplies(item: ActivityDetailItem) {
        // Nothing is requested without a positive activity id and a positive remaining count.
        val activityId = item.id ?: return
        if (activityId <= 0 || item.remainingReplySum <= 0) return
        // Start point for the request: the id of the last of the first three comments in the flat
        // list, or 0 when there is none or it has no id. For example, ids [11, 12, 13, 14] give
        // 13.
        val initCommentId = item.comments.take(3).lastOrNull()?.id ?: 0L
        Toast.makeText(this, "正在加载剩余评论…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                fetchRemainingRepliesResult(activityId, initCommentId)
            }
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                val remaining = parseActivityRemainingReplyFromJson(result.decryptedData)
                // Loaded replies are appended to the comments already held, and bindItem then
                // places them by parentId.
                val mergedComments = (currentItem ?: item).comments + remaining
                // Set before rebinding, together with remainingReplySum = 0, so the expand link is
                // not drawn again.
                commentsExpanded = true
                currentItem = (currentItem ?: item).copy(comments = mergedComments, remainingReplySum = 0)
                bindItem(currentItem!!)
            } else {
                Toast.makeText(this@ActivityDetailActivity, "加载剩余评论失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 解析剩余评论接口返回的 replyVos 及其 commentVoList 为 ActivityDetailCommentItem 列表 */
    private fun parseActivityRemainingReplyFromJson(jsonString: String): List<ActivityDetailCommentItem> {
        // Any parse exception is swallowed, and whatever was collected so far is returned,
        // possibly an empty list.
        val list = mutableListOf<ActivityDetailCommentItem>()
        try {
            val gson = Gson()
            val parsed = gson.fromJson(jsonString, JsonElement::class.java)
            // Accepts a bare array, or an object holding the array under replyVos, data or list,
            // checked in that order; anything else gives an empty list.
            val dataArray = when {
                parsed.isJsonArray -> parsed.asJsonArray
                parsed.isJsonObject -> {
                    val obj = parsed.asJsonObject
                    obj.get("replyVos")?.takeIf { it.isJsonArray }?.asJsonArray
                        ?: obj.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
                        ?: obj.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                }
                else -> null
            } ?: return list
            for (el in dataArray) {
                if (!el.isJsonObject) continue
                val obj = el.asJsonObject
                // Each top-level entry keeps the parentId from its JSON, while its commentVoList
                // children get parentId set to the entry's id, so bindItem nests them under it.
                val root = remainingReplyItem(obj, parentIdOverride = null)
                list.add(root)
                obj.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { childEl ->
                    if (childEl.isJsonObject) {
                        list.add(remainingReplyItem(childEl.asJsonObject, parentIdOverride = root.id))
                    }
                }
            }
        } catch (_: Exception) { }
        return list
    }

    /**
     * Trimmed text of a primitive; null, JSON null, objects and arrays give "".
     */
    private fun remainingReplyString(v: JsonElement?): String {
        return v?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim() ?: ""
    }

    /**
     * Accepts a JSON number or a numeric string, e.g. 42 or "42"; anything else gives null.
     */
    private fun remainingReplyLong(v: JsonElement?): Long? {
        if (v == null || !v.isJsonPrimitive) return null
        val p = v.asJsonPrimitive
        return when {
            p.isNumber -> p.asLong
            p.isString -> p.asString?.toLongOrNull()
            else -> null
        }
    }

    /**
     * Numeric ids become decimal strings (7 gives "7"), and blank strings give null, matching the
     * string comparison used for delete rights.
     */
    private fun remainingReplyUserId(obj: JsonObject): String? {
        val uid = obj.get("userId") ?: return null
        return when {
            uid.isJsonPrimitive && uid.asJsonPrimitive.isNumber -> uid.asJsonPrimitive.asInt.toString()
            uid.isJsonPrimitive && uid.asJsonPrimitive.isString ->
                uid.asJsonPrimitive.asString?.trim()?.takeIf { it.isNotEmpty() }
            else -> null
        }
    }

    /**
     * Maps one reply object. A non-null parentIdOverride wins over the JSON parentId; nickname
     * falls back to "用户", remark to friendRemark, and the text from context to content.
     */
    private fun remainingReplyItem(obj: JsonObject, parentIdOverride: Long?): ActivityDetailCommentItem {
        return ActivityDetailCommentItem(
            id = obj.get("id")?.let { remainingReplyLong(it) } ?: obj.get("id")?.let { it.takeIf { e -> e.isJsonPrimitive }?.asJsonPrimitive?.asInt }?.toLong()?.takeIf { it != 0L },
            parentId = parentIdOverride ?: obj.get("parentId")?.let { remainingReplyLong(it) } ?: obj.get("parentId")?.let { it.takeIf { e -> e.isJsonPrimitive }?.asJsonPrimitive?.asInt }?.toLong()?.takeIf { it != 0L },
            nickname = remainingReplyString(obj.get("nickname")).ifEmpty { "用户" },
            remark = remainingReplyString(obj.get("remark")).ifEmpty { remainingReplyString(obj.get("friendRemark")) }.takeIf { it.isNotEmpty() },
            profilePicture = remainingReplyString(obj.get("profilePicture")).takeIf { it.isNotEmpty() },
            context = remainingReplyString(obj.get("context")).ifEmpty { remainingReplyString(obj.get("content")) },
            commentTime = com.syrotro.app.utils.TimeFormatUtils.commentTimeFromJson(obj),
            area = remainingReplyString(obj.get("area")).takeIf { it.isNotEmpty() },
            userId = remainingReplyUserId(obj)
        )
    }

    /** 点击「评论」：显示输入条，发表顶层评论 */
    private fun showCommentBarForActivity(item: ActivityDetailItem) {
        // No bar opens for an item without a positive id.
        val aid = item.id ?: 0L
        if (aid <= 0) return
        commentingActivityId = aid
        // Clearing the reply targets makes sendComment post a top-level comment.
        activityReplyTargetCommentId = null
        activityReplyTargetId = null
        activityReplyTargetNickname = null
        binding.layoutActivityCommentBar.visibility = View.VISIBLE
        binding.etActivityComment.setText("")
        binding.etActivityComment.hint = "发表评论…"
        focusActivityCommentField()
    }

    /** 点击评论：回复该评论。
     *  目标评论 id 为被点击评论的 id；目标 id 取其 parentId（无则取自身 id）。 */
    private fun showCommentBarForReply(activity: ActivityDetailItem, comment: ActivityDetailCommentItem) {
        val aid = activity.id ?: 0L
        if (aid <= 0) return
        commentingActivityId = aid
        // Example: clicking a reply with id 42 and parentId 7 targets comment 42 with reply id 7,
        // while clicking top-level comment 7 sets both to 7. Non-positive ids become null.
        activityReplyTargetCommentId = comment.id?.takeIf { it > 0 }
        val targetParentId = comment.parentId?.takeIf { it > 0 } ?: comment.id
        // The target id is narrowed to Int for the request.
        activityReplyTargetId = targetParentId?.takeIf { it > 0 }?.toInt()
        activityReplyTargetNickname = activityCommentDisplayName(comment)
        binding.layoutActivityCommentBar.visibility = View.VISIBLE
        binding.etActivityComment.setText("")
        binding.etActivityComment.hint = "回复 @${activityCommentDisplayName(comment)}"
        focusActivityCommentField()
    }

    /**
     * The keyboard request and scroll are posted to the input view so they run after requestFocus;
     * they are skipped when no InputMethodManager is available.
     */
    private fun focusActivityCommentField() {
        binding.etActivityComment.requestFocus()
        binding.etActivityComment.post {
            val imm = getSystemService(InputMethodManager::class.java) ?: return@post
            imm.showSoftInput(binding.etActivityComment, InputMethodManager.SHOW_IMPLICIT)
            val marginPx = (24 * resources.displayMetrics.density).toInt()
            CommentInputImeController.scrollIntoView(binding.etActivityComment, marginPx)
        }
    }

    /**
     * Blank text is rejected with a toast; without an active bar (commentingActivityId null) the
     * method returns silently.
     */
    private fun sendComment() {
        val content = binding.etActivityComment.text?.toString()?.trim() ?: ""
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show()
            return
        }
        val aid = commentingActivityId ?: return
        // Only positive comment ids and non-zero target ids are sent, so a top-level comment sends
        // null for both.
        val replyCommentId = activityReplyTargetCommentId?.takeIf { it > 0 }
        val replyId: Int? = activityReplyTargetId?.takeIf { it != 0 }
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                requestSendComment(this@ActivityDetailActivity, aid, content, replyCommentId, replyId)
            }
            if (result.code >= 0) {
                Toast.makeText(this@ActivityDetailActivity, "发送成功", Toast.LENGTH_SHORT).show()
                binding.etActivityComment.setText("")
                hideCommentBar()
                // The returned comment is appended locally when it parses; if it does not, the
                // send still counts as done and the list stays unchanged.
                parseCommentFromReplyJson(result.decryptedData)?.let { appendComment(it) }
            } else {
                Toast.makeText(this@ActivityDetailActivity, "发送失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Resets every reply-target field along with hiding the bar, so the next open starts from a
     * clean state.
     */
    private fun hideCommentBar() {
        commentingActivityId = null
        activityReplyTargetCommentId = null
        activityReplyTargetId = null
        activityReplyTargetNickname = null
        binding.layoutActivityCommentBar.visibility = View.GONE
        binding.etActivityComment.setText("")
    }

    /** 解析组局评论回复接口返回的评论对象（解密后的完整 JSON），构建 ActivityDetailCommentItem */
    private fun parseCommentFromReplyJson(decryptedData: String): ActivityDetailCommentItem? {
        // Blank data, a non-object payload or any parse error gives null. Ids and parentIds of 0
        // become null, so a parentId of 0 shows as top-level.
        if (decryptedData.isBlank()) return null
        return try {
            val gson = Gson()
            val obj = gson.fromJson(decryptedData, JsonObject::class.java) ?: return null
            fun str(v: JsonElement?): String = v?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim() ?: ""
            fun long(v: JsonElement?): Long? = when {
                v == null || !v.isJsonPrimitive -> null
                v.asJsonPrimitive.isNumber -> v.asJsonPrimitive.asLong
                v.asJsonPrimitive.isString -> v.asJsonPrimitive.asString?.toLongOrNull()
                else -> null
            }
            // userId becomes a decimal string or a trimmed non-empty string, the same rule as
            // remainingReplyUserId.
            val replyUserId = obj.get("userId")?.let { uid ->
                when {
                    uid.isJsonPrimitive && uid.asJsonPrimitive.isNumber -> uid.asJsonPrimitive.asInt.toString()
                    uid.isJsonPrimitive && uid.asJsonPrimitive.isString -> uid.asJsonPrimitive.asString?.trim()?.takeIf { it.isNotEmpty() }
                    else -> null
                }
            }
            ActivityDetailCommentItem(
                id = long(obj.get("id"))?.takeIf { it != 0L },
                parentId = long(obj.get("parentId"))?.takeIf { it != 0L },
                nickname = str(obj.get("nickname")).ifEmpty { "用户" },
                remark = str(obj.get("remark")).ifEmpty { str(obj.get("friendRemark")) }.takeIf { it.isNotEmpty() },
                profilePicture = str(obj.get("profilePicture")).takeIf { it.isNotEmpty() },
                context = str(obj.get("context")).ifEmpty { str(obj.get("content")) },
                commentTime = TimeFormatUtils.commentTimeFromJson(obj),
                area = str(obj.get("area")).takeIf { it.isNotEmpty() },
                userId = replyUserId
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Ignored until the detail has loaded; the new comment goes to the end of the list, and
     * bindItem nests it under its parent.
     */
    private fun appendComment(newComment: ActivityDetailCommentItem) {
        val item = currentItem ?: return
        val newComments = item.comments + newComment
        currentItem = item.copy(comments = newComments)
        bindItem(currentItem!!)
    }

    /**
     * Only positive ids open FriendDetailActivity, with the current token passed along; null or
     * non-positive ids show a toast.
     */
    private fun openFriendDetail(userId: Int?) {
        if (userId != null && userId > 0) {
            val token = accessToken
            startActivity(Intent(this, FriendDetailActivity::class.java).apply {
                putExtra("user_id", userId)
                putExtra("access_token", token)
            })
        } else {
            Toast.makeText(this, "无法获取用户ID", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * For example, " 15 " gives 15, while "0", "abc" or null give null, which openFriendDetail
     * reports with a toast.
     */
    private fun parseUserIdFromComment(userId: String?): Int? {
        return userId?.trim()?.toIntOrNull()?.takeIf { it > 0 }
    }

    /** 评论项：点击文字回复，头像用圆形头像并跳转好友详情，长按=删除(自己的评论) */
    private fun setupCommentItemClicks(
        commentBinding: ItemCommentBinding,
        userId: String?,
        onReply: () -> Unit,
        onDelete: (() -> Unit)? = null
    ) {
        AvatarImageUtils.prepareCircleAvatar(commentBinding.ivCommentAvatar)

        // The row itself is made non-clickable, so only the text (reply, long-press delete) and
        // the avatar (profile) react.
        commentBinding.root.setOnClickListener(null)
        commentBinding.root.isClickable = false
        commentBinding.ivCommentAvatar.setOnClickListener {
            val id = parseUserIdFromComment(userId)
            openFriendDetail(id)
        }
        commentBinding.tvCommentText.setOnClickListener { onReply() }
        commentBinding.tvCommentText.isClickable = true
        if (onDelete != null) {
            commentBinding.tvCommentText.isLongClickable = true
            // Returning true consumes the long press, so it does not also fire the reply click.
            commentBinding.tvCommentText.setOnLongClickListener { onDelete(); true }
        } else {
            commentBinding.tvCommentText.isLongClickable = false
            commentBinding.tvCommentText.setOnLongClickListener(null)
        }
    }

    /** 删除组局评论：弹出确认框，确认后发起删除 */
    private fun showDeleteActivityReplyConfirm(comment: ActivityDetailCommentItem) {
        // Only comments with a positive id can be deleted; others are ignored without a message.
        val replyId = comment.id ?: return
        if (replyId <= 0) return
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_simple, null)
        view.findViewById<TextView>(R.id.tvTitle).text = "删除评论"
        view.findViewById<TextView>(R.id.tvMessage).text = "确定删除该评论？"
        view.findViewById<TextView>(R.id.btnCancel).text = "取消"
        view.findViewById<TextView>(R.id.btnConfirm).text = "删除"
        // Built from the simple confirm layout, with the title, message and button texts set here.
        val dialog = Dialog(this, R.style.Theme_EncryptionDemo_Dialog)
        dialog.setContentView(view)
        view.findViewById<TextView>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
            dialog.dismiss()
            // The dialog is dismissed before the delete request is launched.
            lifecycleScope.launch { deleteActivityReply(this@ActivityDetailActivity, replyId) }
        }
        dialog.show()
        DialogUiHelper.applyCenterDialogWindow(dialog)
    }

    /** 报名/取消：已报名时弹出取消原因框，未报名直接报名；成功后更新人数与列表，按钮文案由 bindItem 根据 isSignedUpByMe / signUpDeadlinePassed 决定 */
    private fun performSignUpOrCancel(item: ActivityDetailItem) {
        // A null or non-positive id does nothing.
        val aid = item.id ?: return
        if (aid <= 0) return
        if (item.isSignedUpByMe) {
            // Cancelling goes through the reason dialog: the id is stored here and used by the
            // "activity_cancel_reason" listener in onCreate.
            pendingCancelActivityId = aid
            ActivityCancelReasonDialogFragment().show(supportFragmentManager, "activity_cancel_reason")
        } else {
            lifecycleScope.launch {
                // In this branch the user is not signed up, so a successful result is applied as a
                // sign-up.
                val result = withContext(Dispatchers.IO) { performSignUpOrCancelResult(aid) }
                if (result.code >= 0) {
                    // The local name list shows DynamicDetailActivity.currentUserNicknameForLike,
                    // or "我" when it is null.
                    val nick = DynamicDetailActivity.currentUserNicknameForLike ?: "我"
                    updateSignUpState(aid, true, nick)
                    Toast.makeText(this@ActivityDetailActivity, "报名成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@ActivityDetailActivity, "操作失败: ${result.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** 更新报名状态并刷新 UI，报名时传入当前用户昵称以便列表立即显示 */
    internal fun updateSignUpState(aid: Long, isSignedUpByMe: Boolean, currentNick: String) {
        // Ignored if nothing is loaded or if aid belongs to another activity.
        val item = currentItem ?: return
        if (item.id == null || item.id != aid) return
        // The count moves by one and stays within 0..totalNum. For example, 5 of 5 signing up
        // stays 5, and 0 cancelling stays 0.
        val newCount = (item.registeredNum + if (isSignedUpByMe) 1 else -1).coerceAtLeast(0).coerceAtMost(item.totalNum)
        // Names are matched by nickname: signing up adds it only if absent, and cancelling removes
        // every equal entry.
        val newNames = if (isSignedUpByMe) {
            if (item.registeredNames.contains(currentNick)) item.registeredNames else item.registeredNames + currentNick
        } else {
            item.registeredNames.filter { it != currentNick }
        }
        currentItem = item.copy(
            isSignedUpByMe = isSignedUpByMe,
            registeredNum = newCount,
            registeredNames = newNames
        )
        bindItem(currentItem!!)
    }

    /**
     * The payload may wrap the activity in a data object or be the object itself. Any exception,
     * including malformed or empty JSON, gives null, and the page then closes.
     */
    private fun parseActivityInfoFromJson(decryptedJson: String): ActivityDetailItem? {
        return try {
            val gson = Gson()
            val root = gson.fromJson(decryptedJson, JsonObject::class.java)
            val obj = root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: root
            parseOneActivityFromJson(obj)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Builds the item, trying several keys per field and turning times, cost, counts and status
     * into display values. The local helpers treat missing or non-primitive fields as empty, as a
     * default or as null.
     */
    private fun parseOneActivityFromJson(obj: JsonObject): ActivityDetailItem {
        fun strOf(el: JsonElement?): String = el?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim() ?: ""
        fun str(key: String): String = strOf(obj.get(key))
        // Reads a number or a numeric string and returns def otherwise, e.g. "8" gives 8 and "x"
        // gives def.
        fun int(el: JsonElement?, def: Int = 0): Int {
            val v = el ?: return def
            if (v.isJsonPrimitive) {
                val p = v.asJsonPrimitive
                return if (p.isNumber) p.asInt else (p.asString?.toIntOrNull() ?: def)
            }
            return def
        }
        fun longVal(el: JsonElement?): Long? = el?.let { e ->
            if (e.isJsonPrimitive) {
                val p = e.asJsonPrimitive
                if (p.isNumber) p.asLong else p.asString?.toLongOrNull()
            } else null
        }
        // Normalizes a time to "yyyy-MM-dd HH:mm"; a string that matches no pattern, or fails to
        // parse, is returned unchanged.
        fun dateStr(el: JsonElement?): String {
            if (el == null || !el.isJsonPrimitive) return ""
            val p = el.asJsonPrimitive
            if (p.isNumber) {
                val ts = p.asLong
                // Numbers of up to 10 digits are taken as seconds and others as milliseconds, e.g.
                // 1700000000 becomes 1700000000000 ms.
                val ms = if (ts in 1..9999999999L) ts * 1000 else ts
                return try {
                    java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(java.util.Date(ms))
                } catch (_: Exception) { "" }
            }
            if (!p.isString) return ""
            val s = p.asString?.trim() ?: return ""
            if (s.isEmpty()) return ""
            return try {
                val date = when {
                    // Strings are read as ISO with a T, as "yyyy-MM-dd HH:mm:ss" when they contain
                    // both ':' and a space, or as 10-digit (seconds) or 13-digit (milliseconds)
                    // epoch values.
                    s.contains("T") -> java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault()).parse(s)
                    s.contains(":") && s.contains(" ") -> java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).parse(s)
                    s.length == 10 && s.all { it.isDigit() } -> java.util.Date(s.toLong() * 1000)
                    s.length == 13 && s.all { it.isDigit() } -> java.util.Date(s.toLong())
                    else -> null
                }
                date?.let { java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(it) } ?: s
            } catch (_: Exception) { s }
        }
        /**
         * 人均费用：数字时整数直接展示，有小数保留两位；字符串去空白后原样展示
         */
        fun perCapitaCost(el: JsonElement?): String {
            if (el == null || !el.isJsonPrimitive) return ""
            val p = el.asJsonPrimitive
            return when {
                p.isNumber -> {
                    val v = p.asDouble
                    // For example, 30.0 gives "30" and 12.5 gives "12.50"; the default locale can
                    // change the decimal separator.
                    if (v == v.toLong().toDouble()) v.toLong().toString() else String.format(java.util.Locale.getDefault(), "%.2f", v)
                }
                p.isString -> p.asString?.trim()?.takeIf { it.isNotEmpty() } ?: ""
                else -> ""
            }
        }
        /** 报名人列表：兼容 JsonObject 或 String 元素 */
        fun registraNames(): List<String> {
            val list = mutableListOf<String>()
            // The first of registraList, registraStr and signUpUserList that is an array is used.
            // Empty names are skipped, which also lowers registeredNum, since that is the list
            // size.
            val arr = obj.get("registraList")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: obj.get("registraStr")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: obj.get("signUpUserList")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: return list
            for (el in arr) {
                when {
                    el.isJsonObject -> FriendDisplayName.displayNameFromJson(el.asJsonObject).let { if (it.isNotEmpty()) list.add(it) }
                    el.isJsonPrimitive && el.asJsonPrimitive.isString -> el.asJsonPrimitive.asString?.trim()?.let { if (it.isNotEmpty()) list.add(it) }
                }
            }
            return list
        }
        fun parseComments(): List<ActivityDetailCommentItem> {
            val list = mutableListOf<ActivityDetailCommentItem>()
            // The source array is the first of replyVos, commentVoList or commentList. Each
            // element's own commentVoList is read two levels deep, and the result is a flat list
            // linked by parentId.
            val arr = obj.get("replyVos")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: obj.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: obj.get("commentList")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: return list
            for (el in arr) {
                if (!el.isJsonObject) continue
                val o = el.asJsonObject
                // Id of the top-level comment, used as the fallback parent for its direct replies.
                val rootId = longVal(o.get("id")) ?: int(o.get("id"), 0).toLong().takeIf { it != 0L }
                val level1 = commentFromJson(o, null)
                list.add(level1)
                o.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { e1 ->
                    if (!e1.isJsonObject) return@forEach
                    val o1 = e1.asJsonObject
                    val level1Id = longVal(o1.get("id")) ?: int(o1.get("id"), 0).toLong().takeIf { it != 0L }
                    // A reply keeps its own positive parentId; otherwise it is attached to the
                    // top-level comment.
                    val level2 = commentFromJson(o1, longVal(o1.get("parentId"))?.takeIf { it > 0 } ?: rootId)
                    list.add(level2)
                    o1.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { e2 ->
                        if (e2.isJsonObject) {
                            val o2 = e2.asJsonObject
                            // A nested reply keeps its own positive parentId; otherwise it is
                            // attached to the reply that contains it.
                            val level2Id = longVal(o2.get("parentId"))?.takeIf { it > 0 } ?: level1Id
                            list.add(commentFromJson(o2, level2Id))
                        }
                    }
                }
            }
            return list
        }

        val id = longVal(obj.get("id"))
        // Each time tries its keys in order and takes the first one present, even when it holds
        // JSON null, which then formats as "".
        val statrTime = obj.get("statrTime") ?: obj.get("activityStartTime") ?: obj.get("startTime") ?: obj.get("startTimeStr")
        val endTime = obj.get("activityEndTime") ?: obj.get("endTime") ?: obj.get("endTimeStr")
        val startTime = dateStr(statrTime)
        val endTimeDisplay = dateStr(endTime)
        val upToTime = obj.get("upToTime") ?: obj.get("registraEndTime") ?: obj.get("signUpEndTime")
        val upToTimeStr = dateStr(upToTime)
        // The deadline counts as passed only if the formatted deadline parses back and lies before
        // now; an empty or unparsable value means not passed.
        val signUpDeadlinePassed = if (upToTimeStr.isNotEmpty()) {
            try {
                val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
                val endDate = fmt.parse(upToTimeStr)
                endDate != null && java.util.Date().after(endDate)
            } catch (_: Exception) { false }
        } else false
        // The address falls back to destination, then to place.
        val destination = str("address").ifEmpty { str("destination").ifEmpty { str("place") } }
        val costStr = perCapitaCost(obj.get("perCapita") ?: obj.get("perPersonCost") ?: obj.get("cost") ?: obj.get("amount"))
        // For example, perCapita 30 gives "30 ¥", and no cost gives "".
        val cost = if (costStr.isNotEmpty()) "$costStr ¥" else ""
        val registeredNames = registraNames()
        // Takes the first positive value among the limit keys, in the listed order, or 0.
        val peopleNum = listOf(obj.get("peopleNum"), obj.get("totalNum"), obj.get("maxNum"), obj.get("limitNum"), obj.get("peopleLimit"), obj.get("totalCount")).map { e -> int(e, 0) }.firstOrNull { it > 0 } ?: 0
        val registeredNum = registeredNames.size
        // Without a limit, the total is one more than the number of names, e.g. 3 names give "3 /
        // 4"; totalNumFinal below resolves to the same value.
        val totalNum = if (peopleNum > 0) peopleNum else (registeredNum + 1).coerceAtLeast(1)
        // A missing or unknown status code counts as not started (default 1).
        val status = when (int(obj.get("status"), 1)) {
            2 -> "已开始"
            3 -> "已结束"
            4 -> "已取消"
            else -> "未开始"
        }
        // registraStatus 1 decides first. Otherwise a primitive isSignUp decides alone (true or
        // 1), and signUpStatus 1 is checked only when isSignUp is absent or not a primitive.
        val isSignedUpByMe = run {
            val r = int(obj.get("registraStatus"), -1)
            if (r == 1) true
            else obj.get("isSignUp")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p -> if (p.isBoolean) p.asBoolean else p.isNumber && p.asInt == 1 } ?: (int(obj.get("signUpStatus"), -1) == 1)
        }
        // A not-started or started activity whose end time has passed is shown as ended,
        // overriding the server status; an unparsable end time keeps the status.
        val finalStatus = if (status == "未开始" || status == "已开始") {
            if (endTimeDisplay.isNotEmpty()) {
                try {
                    val endDate = when {
                        endTimeDisplay.contains("T") -> java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault()).parse(endTimeDisplay)
                        endTimeDisplay.contains(":") -> java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).parse(endTimeDisplay) ?: java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).parse(endTimeDisplay)
                        else -> null
                    }
                    if (endDate != null && endDate.before(java.util.Date())) "已结束" else status
                } catch (_: Exception) { status }
            } else status
        } else status
        // Poster id as a number or numeric string, used for the avatar tap.
        val userId = obj.get("userId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p -> if (p.isNumber) p.asInt else p.asString?.toIntOrNull() }
        val totalNumFinal = if (peopleNum > 0) peopleNum else totalNum
        return ActivityDetailItem(
            id = id,
            nickname = str("nickname").ifEmpty { str("userName").ifEmpty { "未知用户" } },
            avatar = str("profilePicture").ifEmpty { str("avatar") }.takeIf { it.isNotEmpty() },
            postTime = str("createTime").ifEmpty { str("postTime").ifEmpty { str("time") } },
            title = str("title").ifEmpty { str("activityTitle").ifEmpty { "组局" } },
            content = str("context").ifEmpty { str("content").ifEmpty { str("description") } },
            images = run {
                val list = mutableListOf<String>()
                // Images come from pictureList as an array of strings, an array of objects with
                // url or imageUrl, or a string holding a JSON array.
                val pictureList = obj.get("pictureList")
                if (pictureList != null && pictureList.isJsonArray) {
                    for (el in pictureList.asJsonArray) {
                        when {
                            el.isJsonPrimitive -> el.asJsonPrimitive.asString?.takeIf { it.isNotEmpty() }?.let { list.add(it) }
                            el.isJsonObject -> el.asJsonObject.let { o -> strOf(o.get("url")).ifEmpty { strOf(o.get("imageUrl")) }.takeIf { it.isNotEmpty() }?.let { list.add(it) } }
                        }
                    }
                } else if (pictureList != null && pictureList.isJsonPrimitive) {
                    try {
                        val arr = Gson().fromJson(pictureList.asJsonPrimitive.asString, JsonArray::class.java)
                        arr?.forEach { el -> if (el.isJsonPrimitive) el.asJsonPrimitive.asString?.takeIf { it.isNotEmpty() }?.let { list.add(it) } }
                    } catch (_: Exception) { }
                }
                // Used only when pictureList gave nothing: the images array, then the
                // comma-separated activityImg, e.g. "a.jpg, b.jpg" gives two URLs. Both sources
                // are added when both exist.
                if (list.isEmpty()) {
                    obj.get("images")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { el ->
                        if (el.isJsonPrimitive) el.asJsonPrimitive.asString?.takeIf { it.isNotEmpty() }?.let { list.add(it) }
                    }
                    str("activityImg").takeIf { it.isNotEmpty() }?.split(",")?.forEach { u -> u.trim().takeIf { it.isNotEmpty() }?.let { list.add(it) } }
                }
                list
            },
            startTime = startTime,
            endTime = endTimeDisplay,
            destination = destination,
            cost = cost,
            registeredNum = registeredNum,
            totalNum = totalNumFinal,
            registeredNames = registeredNames,
            status = finalStatus,
            comments = parseComments(),
            isSignedUpByMe = isSignedUpByMe,
            signUpDeadlinePassed = signUpDeadlinePassed,
            remainingReplySum = obj.get("sum")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt ?: 0,
            userId = userId
        )
    }

    /**
     * Maps one comment object with the same fallbacks as remainingReplyItem; a non-null
     * parentIdOverride replaces the JSON parentId.
     */
    private fun commentFromJson(obj: JsonObject, parentIdOverride: Long?): ActivityDetailCommentItem {
        fun str(key: String): String = obj.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim() ?: ""
        fun longVal(el: JsonElement?): Long? = el?.let { e -> if (e.isJsonPrimitive) { val p = e.asJsonPrimitive; if (p.isNumber) p.asLong else p.asString?.toLongOrNull() } else null }
        fun int(el: JsonElement?): Int = el?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p -> if (p.isNumber) p.asInt else (p.asString?.toIntOrNull() ?: 0) } ?: 0
        val commentUserId = obj.get("userId")?.let { uid ->
            when {
                uid.isJsonPrimitive && uid.asJsonPrimitive.isNumber -> uid.asJsonPrimitive.asInt.toString()
                uid.isJsonPrimitive && uid.asJsonPrimitive.isString -> uid.asJsonPrimitive.asString?.trim()?.takeIf { it.isNotEmpty() }
                else -> null
            }
        }
        return ActivityDetailCommentItem(
            id = longVal(obj.get("id")) ?: int(obj.get("id")).toLong().takeIf { it != 0L },
            parentId = parentIdOverride ?: longVal(obj.get("parentId")) ?: int(obj.get("parentId")).toLong().takeIf { it != 0L },
            nickname = str("nickname").ifEmpty { "用户" },
            remark = str("remark").ifEmpty { str("friendRemark") }.takeIf { it.isNotEmpty() },
            profilePicture = str("profilePicture").takeIf { it.isNotEmpty() },
            context = str("context").ifEmpty { str("content") },
            commentTime = com.syrotro.app.utils.TimeFormatUtils.commentTimeFromJson(obj),
            area = str("area").takeIf { it.isNotEmpty() },
            userId = commentUserId
        )
    }

    /**
     * Parses the stored string with TimeFormatUtils.parseTimeToDate and shows it as "yyyy-MM-dd
     * HH:mm". Unparsable or failing input is shown unchanged, and an empty value stays empty.
     */
    private fun formatPostTime(timeStr: String): String {
        if (timeStr.isEmpty()) return ""
        return try {
            val date = parseTime(timeStr)
            if (date != null) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date) else timeStr
        } catch (_: Exception) { timeStr }
    }

    /**
     * Same rule as formatPostTime, applied to start and end times that parseOneActivityFromJson
     * has already formatted.
     */
    private fun formatTimeDisplay(timeStr: String): String {
        if (timeStr.isEmpty()) return ""
        return try {
            val date = parseTime(timeStr)
            if (date != null) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date) else timeStr
        } catch (_: Exception) { timeStr }
    }

    @Suppress("unused")
    private fun formatTimeAgo(timeStr: String): String = TimeFormatUtils.formatTimeAgo(timeStr)

    private fun parseTime(timeStr: String): Date? = TimeFormatUtils.parseTimeToDate(timeStr)

    /**
     * Empty URLs are skipped; loading into iv runs in lifecycleScope, so it is cancelled when the
     * activity is destroyed.
     */
    private fun loadAvatar(iv: ImageView, url: String) {
        if (url.isEmpty()) return
        lifecycleScope.launch { loadActivityAvatar(url, iv) }
    }
}
