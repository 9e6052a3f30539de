/*
 * Shows one post, chosen by the circle id extra, with its author, text, images, location, likes
 * and a two-level comment thread, and lets the viewer like, comment, reply, delete their own
 * comments, and delete or complain about the post. onCreate checks the id and starts
 * fetchCircleInfo. That call hands the decrypted JSON to parseAndDisplay, which binds the views,
 * flattens the comments into currentCommentList and renders them. A successful send inserts the
 * returned comment locally first and then refetches; parseAndDisplay keeps local comments the
 * server has not yet returned. Toggling a like updates the detail* fields and the likers bar
 * without a refetch. Network work runs on the IO dispatcher through helper classes that receive
 * this activity, and the results are handled back on the main thread.
 */
package com.syrotro.app

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivityDynamicDetailBinding
import com.syrotro.app.databinding.ItemCommentBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.ui.DialogUiHelper
import com.syrotro.app.utils.AvatarImageUtils
import com.syrotro.app.utils.CommentInputImeController
import com.syrotro.app.utils.CurrentUserContext
import com.syrotro.app.utils.FriendDisplayName
import com.syrotro.app.utils.LikerUiHelper
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.OfficialAccountUi
import com.syrotro.app.utils.SessionTokenResolver
import com.syrotro.app.utils.TimeFormatUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Activity state is held in the fields below. Tapping a comment fills the reply-target fields, and
 * the next successful send reads and then clears them.
 */
class DynamicDetailActivity : AppCompatActivity() {

    /**
     * The companion fields are process-wide, so their values are shared by every instance of this
     * activity. While currentUserIdForDelete is null, no comment offers deletion and the viewer is
     * never treated as the post owner.
     */
    companion object {
        const val EXTRA_CIRCLE_ID = "circle_id"
        const val EXTRA_ACCESS_TOKEN = "access_token"
        /** 更多菜单：动态作者删除动态 */
        private const val MENU_DELETE_DYNAMIC = 1
        /** 更多菜单：非动态作者投诉 */
        private const val MENU_COMPLAIN = 2
        /** 当前用户id，用于删除按钮仅显示在本人评论上 */
        var currentUserIdForDelete: Int? = null
        /** 当前用户昵称，用于详情页点赞后更新点赞人列表 */
        var currentUserNicknameForLike: String? = null
        /** 当前用户 unumber，用于私聊 */
        var currentUserUnumberForChat: String? = null
    }

    private lateinit var binding: ActivityDynamicDetailBinding
    /**
     * Read from the intent on first access. A missing extra (-1) or any negative value becomes 0,
     * and onCreate treats 0 as invalid and finishes.
     */
    internal val circleId: Long by lazy { intent.getLongExtra(EXTRA_CIRCLE_ID, -1L).takeIf { it >= 0 } ?: 0L }
    /** 动态作者 userId，用于控制「更多」按钮 */
    private var dynamicOwnerUserId: Int? = null
    /** 当前/缓存的评论列表，评论成功后请求 circleInfo 前用于合并，避免后端未返回新评论时丢失本地已添加的 */
    private var currentCommentList: List<CommentItem> = emptyList()
    /** 当前详情页点赞数（用于点赞后即时更新 UI） */
    private var detailLikeCount: Int = 0
    /** 当前详情页点赞状态：1=已点赞，其他=未点赞 */
    internal var detailThumbsupStatus: Int = 0
    /** 当前详情页点赞用户列表（用于点赞/取消后即时更新 UI） */
    private var detailLikers: List<LikerUiHelper.LikerInfo> = emptyList()

    /** 回复模式：当前回复的目标 */
    internal var replyTargetCommentId: Long? = null
    private var replyTargetUserId: Int? = null
    private var replyTargetNickname: String? = null

    /** 回复模式：发给接口的目标 id（一级评论用自身 id，二级评论用父评论 id） */
    internal var replyTargetIdForApi: Int? = null

    /**
     * The steps are ordered so that every listener is attached and the more button is hidden
     * before any data arrives. The first fetch starts only when the circle id is positive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化 ViewBinding
        binding = ActivityDynamicDetailBinding.inflate(layoutInflater)
        // The binding must be inflated and set as content before the IME controller and the avatar
        // helper touch its views.
        setContentView(binding.root)
        CommentInputImeController.setupDetailPage(this)
        AvatarImageUtils.prepareCircleAvatar(binding.ivAvatar)

        // 返回按钮
        binding.btnBack.setOnClickListener {
            finish()
        }

        // 右上角「更多」按钮点击（动态作者可见删除动态）
        binding.btnMore.setOnClickListener {
            showMoreMenuPopup()
        }
        // The more button stays hidden until parseAndDisplay learns the author id and calls
        // updateMoreButtonVisibility.
        binding.btnMore.visibility = View.GONE

        // 发送评论按钮
        binding.btnSendComment.setOnClickListener {
            sendComment()
        }
        binding.etComment.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // A 24 dp margin converted to pixels. On a density of 3.0 this is 72 px, and it is
                // kept between the focused input and the keyboard edge.
                val margin = (24 * resources.displayMetrics.density).toInt()
                CommentInputImeController.scrollIntoView(v, margin)
            }
        }

        // 网格图片单张点击监听器：跳转全屏大图
        binding.rvImages.setOnImageClickListener { allImages, index ->
            val intent = Intent(this, ImageViewerActivity::class.java)
            // The full image list and the tapped index are passed, so the viewer can page through
            // every image starting from the one tapped.
            intent.putStringArrayListExtra("image_urls", ArrayList(allImages))
            intent.putExtra("image_index", index)
            startActivity(intent)
        }

        // 调用 circleInfo 接口并展示
        if (circleId > 0) {
            lifecycleScope.launch {
                // Runs in the same coroutine before the first fetch, so fetchCircleInfo starts
                // only after this call returns.
                CurrentUserContext.ensureLoaded(getAccessToken())
                fetchCircleInfo()
            }
        } else {
            Toast.makeText(this, "缺少动态ID", Toast.LENGTH_SHORT).show()
            // A missing id leaves nothing to load, so the screen closes right after the toast.
            finish()
        }
    }

    /** 点击某条评论后进入回复模式：显示“回复@xxx”并设置输入框 hint */
    private fun setReplyMode(comment: CommentItem) {
        replyTargetCommentId = comment.id
        replyTargetUserId = comment.userId
        replyTargetNickname = comment.nickname
        // 点击一级评论（parentId 为空或 0）→ 用 comment.id；点击二级评论 → 用父评论 id
        replyTargetIdForApi = when {
            // Example: tapping top-level comment 7 (parentId 0 or null) gives 7. Tapping reply 42
            // whose parentId is 7 also gives 7, so the API target is always a top-level comment
            // id.
            comment.parentId == null || comment.parentId == 0L -> comment.id.toInt()
            else -> comment.parentId!!.toInt()
        }
        binding.tvReplyHint.visibility = View.VISIBLE
        binding.tvReplyHint.text = "回复@${comment.nickname}"
        binding.etComment.hint = "回复@${comment.nickname}"
        binding.etComment.requestFocus()
        val margin = (24 * resources.displayMetrics.density).toInt()
        // The input is scrolled into view directly, because requestFocus may not fire the focus
        // listener when the field already has focus.
        CommentInputImeController.scrollIntoView(binding.etComment, margin)
    }

    /**
     * Resets all four reply fields and the hint. After this call, sendComment treats the next
     * comment as a top-level comment.
     */
    private fun clearReplyMode() {
        replyTargetCommentId = null
        replyTargetUserId = null
        replyTargetNickname = null
        replyTargetIdForApi = null
        binding.tvReplyHint.visibility = View.GONE
        binding.etComment.hint = "评论"
    }

    /**
     * Sends the trimmed input as a comment or a reply. On success it shows the new comment at
     * once, fixes the count, and then refetches the post.
     */
    private fun sendComment() {
        val text = binding.etComment.text?.toString()?.trim() ?: ""
        if (text.isEmpty()) {
            Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Reply mode is keyed on replyTargetCommentId. A reply whose API target was never
                // set fails locally with an error result and makes no request.
                val isReply = replyTargetCommentId != null
                if (isReply) {
                    val parentId = replyTargetIdForApi
                    if (parentId != null) {
                        DynamicDetailActivitySendCommentResult(text, this@DynamicDetailActivity).run()
                    } else {
                        ApiService.ApiResult.Error("未选择回复目标")
                    }
                } else {
                    DynamicDetailActivitySendCommentResult(text, this@DynamicDetailActivity).run()
                }
            }

            // Any non-negative code counts as success. Negative codes come from the error result
            // above or from the helper.
            if (result.code >= 0) {
                Toast.makeText(this@DynamicDetailActivity, "发送成功", Toast.LENGTH_SHORT).show()
                binding.etComment.text?.clear()
                // The reply targets are copied before clearReplyMode nulls them, because the
                // insertion below still needs them.
                val parentIdSnapshot = replyTargetCommentId
                val replyNickname = replyTargetNickname
                clearReplyMode()
                // 先将新评论插入当前列表并立即渲染，再后台请求 circleInfo 确保与服务端一致
                val decrypted = result.decryptedData.takeIf { it.isNotEmpty() }
                if (decrypted != null) {
                    try {
                        val d = com.google.gson.Gson().fromJson(decrypted, com.google.gson.JsonObject::class.java)
                        // Accepts the comment either wrapped in a "data" object or as the
                        // top-level object.
                        val dataObj = if (d.has("data") && d.get("data").isJsonObject) d.getAsJsonObject("data") else d
                        // Passing the snapshot forces the new item's parentId to the tapped
                        // comment's id, whatever parentId the response carries. Outside reply mode
                        // it stays as the JSON gives it.
                        var newItem = parseCommentVo(dataObj, parentIdSnapshot)
                        if (newItem != null && newItem.isReply && !replyNickname.isNullOrEmpty()) {
                            // Replaces replyNickname with the nickname captured when reply mode
                            // was entered, so the rendered line names the person being answered.
                            newItem = newItem!!.copy(replyNickname = replyNickname)
                        }
                        if (newItem != null) {
                            val newList = currentCommentList.toMutableList()
                            // Top-level comments, and items whose parent is unknown, go to the end
                            // of the list.
                            val insertAt = if (!newItem.isReply || parentIdSnapshot == null) {
                                newList.size
                            } else {
                                // 二级：插入到父评论下方，跳过已有的同级二级评论之后
                                val parentIdx = newList.indexOfFirst { it.id == parentIdSnapshot }
                                if (parentIdx < 0) newList.size
                                else {
                                    var idx = parentIdx + 1
                                    // Example: the list is [P(5), R(parent 5), R(parent 5), Q(6)]
                                    // and the reply targets 5. parentIdx is 0, idx moves past both
                                    // replies to 3, and the new reply is placed just before Q.
                                    while (idx < newList.size && newList[idx].parentId == parentIdSnapshot) idx++
                                    idx
                                }
                            }
                            // coerceIn keeps the index within 0..size, so add cannot throw an
                            // out-of-bounds error.
                            newList.add(insertAt.coerceIn(0, newList.size), newItem)
                            currentCommentList = newList
                            renderCommentList(newList)
                            // 评论列表更新后，立即修正评论数
                            val oldCount = binding.tvCommentCount.text?.toString()?.toIntOrNull() ?: 0
                            binding.tvCommentCount.text = (oldCount + 1).toString()
                        }
                    } catch (e: Exception) {
                        // 构建 CommentItem 失败时不影响后续拉取
                    }
                }
                // 后台请求 circleInfo 确保列表与服务端一致
                fetchCircleInfo()
            } else {
                Toast.makeText(this@DynamicDetailActivity, "发送失败: ${result.message}", Toast.LENGTH_SHORT).show()
                // A failed send leaves the input text and the reply mode untouched, so the user
                // can retry.
                LogCollector.addLog("DynamicDetail", "comment 失败 code=${result.code}, message=${result.message}", LogCollector.LogLevel.WARN)
            }
        }
    }

    /**
     * Each call launches its own coroutine. Overlapping calls, such as one from onCreate and one
     * after a send, each render their own result in whatever order they finish.
     */
    internal fun fetchCircleInfo() {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                DynamicDetailActivityFetchCircleInfoResult(this@DynamicDetailActivity).run()
            }

            LogCollector.addLog("DynamicDetail", "circleInfo 返回 code=${result.code}, 数据长度=${result.decryptedData.length}", LogCollector.LogLevel.INFO)

            // Success requires a non-negative code and a non-empty payload. Anything else shows
            // the server message and leaves the current UI as it is.
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                parseAndDisplay(result.decryptedData)
            } else {
                LogCollector.addLog("DynamicDetail", "circleInfo 失败: ${result.message}", LogCollector.LogLevel.WARN)
                Toast.makeText(this@DynamicDetailActivity, "加载失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Binds every section of the page from one circleInfo payload. Views are updated step by step,
     * so an exception partway through leaves the earlier sections already changed before the
     * failure toast is shown.
     */
    private fun parseAndDisplay(decryptedJson: String) {
        try {
            // The body may arrive with or without a "data" envelope. Both shapes are unwrapped to
            // the same object.
            var obj = Gson().fromJson(decryptedJson, JsonObject::class.java)
            if (obj.has("data") && obj.get("data").isJsonObject) {
                obj = obj.getAsJsonObject("data")
            }

            // 记录该动态的作者，用于控制「更多」按钮
            dynamicOwnerUserId = obj.get("userId")?.let { el ->
                when {
                    // userId may be a JSON number or a numeric string. Any other form, such as a
                    // non-numeric string, an object or null, gives null, which hides the more
                    // button.
                    el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asJsonPrimitive.asInt
                    el.isJsonPrimitive && el.asJsonPrimitive.isString -> el.asJsonPrimitive.asString?.toIntOrNull()
                    else -> null
                }
            }
            updateMoreButtonVisibility()

            // Each field falls back through alternative keys before using a default. For example,
            // the text comes from "context", then "content", then empty.
            val nickname = jsonStr(obj, "nickname") ?: "用户"
            val remark = jsonStr(obj, "remark") ?: jsonStr(obj, "friendRemark")
            val profilePicture = jsonStr(obj, "profilePicture") ?: jsonStr(obj, "avatar")
            val context = jsonStr(obj, "context") ?: jsonStr(obj, "content") ?: ""
            val createTime = jsonStr(obj, "createTime") ?: jsonStr(obj, "postTime") ?: ""
            // jsonInt throws when the value is a non-numeric string. The catch at the end of this
            // method handles that.
            val commentCount = jsonInt(obj, "commentCount") ?: jsonInt(obj, "sum") ?: 0
            val thumbsupSum = jsonInt(obj, "thumbsupSum") ?: jsonInt(obj, "likeCount") ?: 0
            val thumbsupStatus = jsonInt(obj, "thumbsupStatus") ?: 0
            val likers = LikerUiHelper.parseLikers(obj)
            // These values seed the like state that performLikeOrCancelDetail toggles locally from
            // now on.
            detailLikeCount = thumbsupSum
            detailThumbsupStatus = thumbsupStatus
            detailLikers = likers
            val area = jsonStr(obj, "area")
                ?: jsonStr(obj, "provinceName")
                ?: jsonStr(obj, "areaName")
                ?: ""

            // 绑定数据
            val titlePrimary = FriendDisplayName.resolve(remark, nickname)
            binding.tvTitleNickname.text = titlePrimary
            binding.tvNickname.text = titlePrimary
            OfficialAccountUi.applyFeedAuthorStyle(
                binding.flAvatar,
                binding.tvNickname,
                binding.ivOfficialBadge,
                OfficialAccountUi.parseIsSysUser(obj),
                OfficialAccountUi.parsePersonality(obj)
            )
            binding.tvContent.text = context
            binding.tvPostTime.text = formatDateTime(createTime)
            binding.tvCommentCount.text = commentCount.toString()
            binding.tvLikeCount.text = thumbsupSum.toString()
            // 点赞状态 1=已点赞（红心），否则未点赞（灰心）
            val liked = thumbsupStatus == 1
            binding.ivLike.isSelected = liked
            if (liked) {
                binding.ivLike.setImageResource(R.drawable.ic_home_like_filled)
                binding.ivLike.clearColorFilter()
            } else {
                binding.ivLike.setImageResource(R.drawable.ic_home_like)
                binding.ivLike.setColorFilter(getColor(R.color.home_feed_meta))
            }
            // The listener is reassigned on every parse. It replaces the previous one rather than
            // stacking on top of it.
            binding.ivLike.setOnClickListener { performLikeOrCancelDetail() }
            if (area.isEmpty()) {
                binding.tvLocation.visibility = View.GONE
            } else {
                binding.tvLocation.visibility = View.VISIBLE
                binding.tvLocation.text = area
            }
            // The avatar is loaded only when a URL is present. Otherwise the view keeps whatever
            // image it already shows.
            if (!profilePicture.isNullOrEmpty()) {
                loadAvatar(binding.ivAvatar, profilePicture)
            }
            AvatarImageUtils.prepareCircleAvatar(binding.ivAvatar)
            // Reads dynamicOwnerUserId when tapped, so it always uses the latest parsed author. A
            // null or non-positive id leads to a toast.
            binding.ivAvatar.setOnClickListener { openFriendDetail(dynamicOwnerUserId) }

            val images = parsePictureList(obj)
            binding.rvImages.bindImages(images)

            // 解析评论列表并展示：commentVoList 为一级评论数组，每条可能含嵌套 commentVoList 为二级评论
            val comments = mutableListOf<CommentItem>()
            val commentVoList = jsonArray(obj, "commentVoList")
            commentVoList?.forEach { level1El ->
                if (level1El.isJsonObject) {
                    val level1Obj = level1El.asJsonObject
                    parseCommentVo(level1Obj, null)?.let { level1 ->
                        comments.add(level1)
                        val level2Array = jsonArray(level1Obj, "commentVoList")
                        val level2Count = level2Array?.count { it.isJsonObject } ?: 0
                        if (level2Count > 0) {
                            level2Array?.forEach { level2El ->
                                if (level2El.isJsonObject) {
                                    parseCommentVo(level2El.asJsonObject, level1.id)?.let { comments.add(it) }
                                }
                            }
                            LogCollector.addLog("DynamicDetail", "一级评论 id=${level1.id} 下解析到 $level2Count 条二级评论", LogCollector.LogLevel.DEBUG)
                        } else if (commentCount > (commentVoList.size())) {
                            LogCollector.addLog("DynamicDetail", "一级评论 id=${level1.id} 无 commentVoList（共 $commentCount 条评论，可验证是否因后端未返回嵌套二级）", LogCollector.LogLevel.WARN)
                        }
                    }
                }
            }
            LogCollector.addLog("DynamicDetail", "评论: 一级 ${commentVoList?.size() ?: 0} 条, 共解析 ${comments.size} 条", LogCollector.LogLevel.INFO)
            // Merges local comments only when the server's count exceeds what was parsed. Example:
            // count 4, parsed 3, and a locally inserted id 99 is missing, so it is appended or
            // placed after its parent.
            if (commentCount > comments.size) {
                val seenIds = comments.map { it.id }.toSet()
                val localInserted = currentCommentList.filter { it.id !in seenIds }
                localInserted.forEach { inserted ->
                    val parentId = inserted.parentId
                    if (parentId != null) {
                        val parentIndex = comments.indexOfFirst { it.id == parentId }
                        if (parentIndex >= 0) {
                            var insertAt = parentIndex + 1
                            // Uses the same placement rule as the insert in sendComment: after the
                            // parent and any items already sharing that parentId.
                            while (insertAt < comments.size && comments[insertAt].parentId == parentId) insertAt++
                            comments.add(insertAt, inserted)
                        } else {
                            // A local reply whose parent is absent from the server list is
                            // appended at the end rather than dropped.
                            comments.add(inserted)
                        }
                    } else {
                        comments.add(inserted)
                    }
                }
                LogCollector.addLog("DynamicDetail", "合并了 ${localInserted.size} 条未在 circleInfo 中返回的评论，合并后共 ${comments.size} 条", LogCollector.LogLevel.DEBUG)
            }
            // Replaces the cache, so items merged here stay available to the next sendComment and
            // the next merge.
            currentCommentList = comments
            renderCommentList(comments)
            // Counts as having comments when any were parsed, or when the server reports a
            // positive count even though none arrived.
            val layoutCommentsHasChildren = comments.isNotEmpty() || commentCount > 0
            updateLikesCommentsSection(thumbsupSum, likers, layoutCommentsHasChildren)

        } catch (e: Exception) {
            LogCollector.addLog("DynamicDetail", "解析异常: ${e.message}", LogCollector.LogLevel.ERROR)
            e.printStackTrace()
            Toast.makeText(this, "解析失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 控制「点赞区」与分割线显示：
     * - 点赞 Bar：有人点赞时显示点赞人列表；无人点赞时隐藏
     * - 分割线：点赞与评论均存在时显示；任一缺失时隐藏
     */
    private fun updateLikesCommentsSection(
        likeCount: Int,
        likers: List<LikerUiHelper.LikerInfo>,
        hasComments: Boolean
    ) {
        // 点赞 Bar
        val hasLikes = likeCount > 0
        // The likers text is built from the list and the count together, and each name opens that
        // user's detail page.
        if (hasLikes) {
            binding.layoutLikers.visibility = View.VISIBLE
            LikerUiHelper.applyDetailLikersText(binding.tvLikers, likers, likeCount, { userId ->
                openFriendDetail(userId)
            })
        } else {
            binding.layoutLikers.visibility = View.GONE
        }

        // 评论 Bar（评论列表已由 renderCommentList 填充）
        // 分割线：两者均有内容时才显示，否则隐藏
        binding.dividerLikesComments.visibility = if (hasLikes && hasComments) View.VISIBLE else View.GONE
    }

    /**
     * Rebuilds the whole comment section: every existing row is removed and one row is inflated
     * per item, so the cost grows with the list size on each call.
     */
    private fun renderCommentList(list: List<CommentItem>) {
        binding.layoutComments.removeAllViews()
        list.forEach { comment ->
            val commentBinding = ItemCommentBinding.inflate(
                LayoutInflater.from(this),
                binding.layoutComments,
                false
            )
            
            if (comment.isReply) {
                // The target name is taken from replyRemark, then replyNickname, then a fixed
                // fallback label. Empty strings count as missing.
                val targetNick = comment.replyRemark?.takeIf { it.isNotEmpty() } ?: comment.replyNickname?.takeIf { it.isNotEmpty() } ?: "对方"
                val displayNick = FriendDisplayName.resolve(comment.remark, comment.nickname)
                commentBinding.tvCommentText.text = "$displayNick 回复 $targetNick: ${comment.context}"
                
                // 回复评论左侧缩进 36dp
                val density = resources.displayMetrics.density
                // Only the left padding changes, to 36 dp (108 px at a density of 3.0). The other
                // paddings keep their layout values.
                val indentPx = (36 * density).toInt()
                commentBinding.root.setPadding(
                    indentPx,
                    commentBinding.root.paddingTop,
                    commentBinding.root.paddingRight,
                    commentBinding.root.paddingBottom
                )
            } else {
                commentBinding.tvCommentText.text = "${FriendDisplayName.resolve(comment.remark, comment.nickname)}: ${comment.context}"
            }
            
            // An empty string is set explicitly, so the area text does not keep a value from an
            // earlier bind.
            commentBinding.tvCommentArea.text = comment.area?.takeIf { it.isNotEmpty() } ?: ""
            // 评论时间
            commentBinding.tvCommentTime.text = TimeFormatUtils.formatCommentTimeDisplay(comment.commentTime)
            AvatarImageUtils.prepareCircleAvatar(commentBinding.ivCommentAvatar)
            if (!comment.profilePicture.isNullOrEmpty()) {
                loadAvatar(commentBinding.ivCommentAvatar, comment.profilePicture)
            }
            // The delete action is offered only when both ids are known and equal, so it applies
            // only to the viewer's own comments.
            val onDelete = if (currentUserIdForDelete != null && comment.userId != null && comment.userId == currentUserIdForDelete) {
                { showDeleteCommentConfirm(comment) }
            } else null
            
            setupCommentItemClicks(
                commentBinding,
                comment.userId,
                onReply = { setReplyMode(comment) },
                onDelete = onDelete
            )
            binding.layoutComments.addView(commentBinding.root)
        }
    }

    /** 打开好友详情页 */
    private fun openFriendDetail(userId: Int?) {
        // Only positive ids open the page. Null or non-positive ids show a toast instead.
        if (userId != null && userId > 0) {
            val intent = Intent(this, FriendDetailActivity::class.java)
            intent.putExtra("user_id", userId)
            intent.putExtra("access_token", getAccessToken())
            startActivity(intent)
        } else {
            Toast.makeText(this, "无法获取用户ID", Toast.LENGTH_SHORT).show()
        }
    }

    /** 设置评论项点击：头像点击打开好友详情，文本点击回复，长按删除（仅本人评论） */
    private fun setupCommentItemClicks(
        commentBinding: ItemCommentBinding,
        userId: Int?,
        onReply: () -> Unit,
        onDelete: (() -> Unit)? = null
    ) {
        AvatarImageUtils.prepareCircleAvatar(commentBinding.ivCommentAvatar)
        // Clicks on the row root are disabled so that taps reach the avatar and the text, which
        // carry their own actions.
        commentBinding.root.setOnClickListener(null)
        commentBinding.root.isClickable = false
        commentBinding.ivCommentAvatar.setOnClickListener {
            openFriendDetail(userId?.takeIf { it > 0 })
        }
        commentBinding.tvCommentText.setOnClickListener { onReply() }
        commentBinding.tvCommentText.isClickable = true
        if (onDelete != null) {
            commentBinding.tvCommentText.isLongClickable = true
            // Returning true consumes the long press, so it does not also trigger the reply click.
            commentBinding.tvCommentText.setOnLongClickListener {
                onDelete()
                true
            }
        } else {
            commentBinding.tvCommentText.isLongClickable = false
            // Listeners are cleared explicitly so that no long-press action from an earlier setup
            // stays attached to this row.
            commentBinding.tvCommentText.setOnLongClickListener(null)
        }
    }

    /**
     * 删除评论确认弹窗（长按本人评论时弹出）
     */
    private fun showDeleteCommentConfirm(comment: CommentItem) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_simple, null)
        dialogView.findViewById<TextView>(R.id.tvTitle).text = "删除评论"
        dialogView.findViewById<TextView>(R.id.tvMessage).text = "确定删除该评论？"
        dialogView.findViewById<TextView>(R.id.btnCancel).text = "取消"
        dialogView.findViewById<TextView>(R.id.btnConfirm).text = "删除"
        val dialog = Dialog(this, R.style.Theme_EncryptionDemo_Dialog)
        dialog.setContentView(dialogView)
        dialogView.findViewById<TextView>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
            // The dialog closes before the delete starts. The delete coroutine is tied to the
            // activity lifecycle.
            dialog.dismiss()
            lifecycleScope.launch {
                DynamicDetailActivityShowDeleteCommentConfirm(this@DynamicDetailActivity, comment).run()
            }
        }
        dialog.show()
        DialogUiHelper.applyCenterDialogWindow(dialog)
    }

    /** 展示右上角更多菜单：删除动态（动态作者）或 投诉（非动态作者） */
    private fun showMoreMenuPopup() {
        // The viewer owns the post only when both ids are known and equal.
        val isOwner = dynamicOwnerUserId != null && currentUserIdForDelete != null && dynamicOwnerUserId == currentUserIdForDelete
        val popup = PopupMenu(this, binding.btnMore)
        when {
            isOwner -> {
                popup.menu.add(0, MENU_DELETE_DYNAMIC, 0, "删除动态")
            }
            // Non-owners see the complaint entry only when the author id is positive. With no
            // usable author id, the method returns without showing a menu.
            dynamicOwnerUserId != null && dynamicOwnerUserId!! > 0 -> {
                popup.menu.add(0, MENU_COMPLAIN, 0, "投诉")
            }
            else -> return
        }
        if (popup.menu.size() == 0) return
        var pendingAction: (() -> Unit)? = null
            // The click handler only records the chosen action. The dismiss listener runs it
            // afterwards, so the dialog or the new page opens once the popup has closed.
            popup.setOnMenuItemClickListener { menuItem ->
            pendingAction = when (menuItem.itemId) {
                MENU_DELETE_DYNAMIC -> { { showDeleteDynamicConfirm() } }
                MENU_COMPLAIN -> { { openComplaint() } }
                else -> null
            }
            true
        }
        // 在菜单关闭回调里延迟执行选中的动作
        popup.setOnDismissListener {
            val action = pendingAction
            pendingAction = null
            if (action != null && !isFinishing) {
                // The action is posted to the root view so it runs on a later main-thread pass,
                // and it is skipped if the activity is already finishing.
                binding.root.post { action() }
            }
        }
        popup.show()
    }

    /** 根据是否为动态作者控制「更多」按钮的可见性 */
    private fun updateMoreButtonVisibility() {
        val isOwner = dynamicOwnerUserId != null && currentUserIdForDelete != null && dynamicOwnerUserId == currentUserIdForDelete
        // Visible when the viewer owns the post or the author id is positive, the same cases in
        // which showMoreMenuPopup adds a menu item.
        val showMore = isOwner || (dynamicOwnerUserId != null && dynamicOwnerUserId!! > 0 && !isOwner)
        binding.btnMore.visibility = if (showMore) View.VISIBLE else View.GONE
    }

    /** 打开投诉页（动态详情更多菜单「投诉」，传入当前动态作者 userId） */
    internal fun openComplaint() {
        // Does nothing without a parsed author id or when the id is not positive. The complaint
        // page receives that id and the current token.
        val targetUserId = dynamicOwnerUserId ?: return
        if (targetUserId <= 0) return
        val intent = Intent(this, ComplaintActivity::class.java)
        intent.putExtra("access_token", getAccessToken())
        intent.putExtra("target_user_id", targetUserId)
        startActivity(intent)
    }

    /** 删除动态确认弹窗（动态详情页更多菜单「删除动态」） */
    internal fun showDeleteDynamicConfirm() {
        // Returns early if the activity is closing, since the call can arrive through a posted
        // action after the screen has begun to close.
        if (isFinishing || isDestroyed) return
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_simple, null)
        dialogView.findViewById<TextView>(R.id.tvTitle).text = "删除动态"
        dialogView.findViewById<TextView>(R.id.tvMessage).text = "确定删除该动态？"
        dialogView.findViewById<TextView>(R.id.btnCancel).text = "取消"
        dialogView.findViewById<TextView>(R.id.btnConfirm).text = "确认删除"
        val dialog = Dialog(this, R.style.Theme_EncryptionDemo_Dialog)
        dialog.setContentView(dialogView)
        dialogView.findViewById<TextView>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
            dialog.dismiss()
            lifecycleScope.launch {
                // The deletion runs in a lifecycle-bound coroutine started after the dialog
                // closes. Its outcome is handled by the task itself.
                DeleteDynamicTask(this@DynamicDetailActivity).execute()
            }
        }
        dialog.show()
        DialogUiHelper.applyCenterDialogWindow(dialog)
    }

    /** 详情页点赞或取消点赞（成功后更新 UI） */
    private fun performLikeOrCancelDetail() {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { DynamicDetailActivityPerformLikeOrCancelDetailResult(this@DynamicDetailActivity).run() }
            if (result.code >= 0) {
                // Flips between 1 and 0. Example: status 0 with count 3 becomes status 1 with
                // count 4, and unliking from a count of 0 stays at 0.
                detailThumbsupStatus = 1 - detailThumbsupStatus
                detailLikeCount = (detailLikeCount + if (detailThumbsupStatus == 1) 1 else -1).coerceAtLeast(0)
                val currentUserName = currentUserNicknameForLike ?: "我"
                val currentUserId = currentUserIdForDelete
                // The viewer appears in the likers as the stored nickname or the fixed fallback,
                // together with the current user id, which may be null.
                detailLikers = if (detailThumbsupStatus == 1) {
                    // The current user is matched by id, or by nickname for an entry without one, so
                    // an existing entry is not added twice. Unliking removes every such entry.
                    if (detailLikers.any { if (it.userId != null) it.userId == currentUserId else it.nickname == currentUserName }) detailLikers
                    else detailLikers + LikerUiHelper.LikerInfo(currentUserName, currentUserId)
                } else {
                    detailLikers.filterNot { if (it.userId != null) it.userId == currentUserId else it.nickname == currentUserName }
                }
                binding.tvLikeCount.text = detailLikeCount.toString()
                val liked = detailThumbsupStatus == 1
                binding.ivLike.isSelected = liked
                if (liked) {
                    binding.ivLike.setImageResource(R.drawable.ic_home_like_filled)
                    binding.ivLike.clearColorFilter()
                } else {
                    binding.ivLike.setImageResource(R.drawable.ic_home_like)
                    binding.ivLike.setColorFilter(getColor(R.color.home_feed_meta))
                }
                // Comment presence here is judged only from the cached list, not from the server's
                // comment count.
                updateLikesCommentsSection(detailLikeCount, detailLikers, currentCommentList.isNotEmpty())
            } else {
                Toast.makeText(this@DynamicDetailActivity, "操作失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Every network helper and every child activity gets its token through this call, which
     * resolves it using the EXTRA_ACCESS_TOKEN intent key.
     */
    internal fun getAccessToken(): String =
        SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    private fun loadAvatar(iv: ImageView, url: String) {
        AvatarImageUtils.prepareCircleAvatar(iv)
        // The load runs in lifecycleScope, so it is cancelled if the activity is destroyed before
        // the image arrives.
        lifecycleScope.launch {
            AvatarImageUtils.loadInto(url, iv)
        }
    }

    /**
     * Collects image URLs from several payload shapes: an array of strings, an array of objects
     * with "url" or "imageUrl", or a single string holding a JSON array or a comma-separated list.
     * "images" and "pictures" are tried only when nothing was found.
     */
    private fun parsePictureList(d: com.google.gson.JsonObject): List<String> {
        val list = mutableListOf<String>()
        val el = d.get("pictureList")
        if (el != null && el.isJsonArray) {
            el.asJsonArray.forEach {
                if (it.isJsonPrimitive) {
                    val url = it.asJsonPrimitive.asString
                    if (!url.isNullOrEmpty()) list.add(url)
                } else if (it.isJsonObject) {
                    val url = jsonStr(it.asJsonObject, "url") ?: jsonStr(it.asJsonObject, "imageUrl")
                    if (!url.isNullOrEmpty()) list.add(url)
                }
            }
        } else if (el != null && el.isJsonPrimitive) {
            val str = el.asJsonPrimitive.asString
            // A literal "null" string is treated as having no images.
            if (!str.isNullOrEmpty() && str != "null") {
                try {
                    val arr = com.google.gson.Gson().fromJson(str, com.google.gson.JsonArray::class.java)
                    arr?.forEach { elem ->
                        if (elem.isJsonPrimitive) {
                            val u = elem.asJsonPrimitive.asString
                            if (!u.isNullOrEmpty()) list.add(u)
                        }
                    } ?: str.split(",").forEach { u -> u.trim().takeIf { it.isNotEmpty() }?.let { list.add(it) } }
                } catch (e: Exception) {
                    // Example: "a.jpg, b.jpg" is not a JSON array, so parsing throws, and the
                    // split yields "a.jpg" and "b.jpg".
                    str.split(",").forEach { u -> u.trim().takeIf { it.isNotEmpty() }?.let { list.add(it) } }
                }
            }
        }
        // The fallback keys are read only as arrays of strings. Object entries in them are
        // skipped.
        if (list.isEmpty()) {
            val arr = jsonArray(d, "images") ?: jsonArray(d, "pictures")
            arr?.forEach {
                if (it.isJsonPrimitive) {
                    val url = it.asJsonPrimitive.asString
                    if (!url.isNullOrEmpty()) list.add(url)
                }
            }
        }
        return list
    }

    /**
     * Normalises several time forms to one display pattern. Input that fails to parse, or matches
     * none of the forms, is returned unchanged, and an empty input gives an empty string.
     */
    private fun formatDateTime(timeStr: String): String {
        if (timeStr.isEmpty()) return ""
        try {
            val date = when {
                // SimpleDateFormat.parse reads from the start of the text, so trailing fractions
                // or zone suffixes after the seconds are ignored.
                timeStr.contains("T") -> java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault()).parse(timeStr)
                timeStr.contains(" ") && timeStr.contains(":") -> java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).parse(timeStr)
                // Ten digits are read as epoch seconds and multiplied by 1000. Thirteen digits are
                // read as epoch milliseconds.
                timeStr.length == 10 && timeStr.all { it.isDigit() } -> java.util.Date(timeStr.toLong() * 1000)
                timeStr.length == 13 && timeStr.all { it.isDigit() } -> java.util.Date(timeStr.toLong())
                else -> null
            }
            return if (date != null) SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date) else timeStr
        } catch (e: Exception) { return timeStr }
    }

    /**
     * 将时间字符串格式化为相对时间
     */
    private fun formatTimeAgo(timeStr: String): String {
        // Delegates entirely to TimeFormatUtils.
        return TimeFormatUtils.formatTimeAgo(timeStr)
    }

    /**
     * One flattened row of the comment thread. Rows are ordered so that replies follow their
     * parent, and row identity is the id that the insert and merge logic matches on.
     */
    internal data class CommentItem(
        val id: Long,
        val nickname: String,
        val profilePicture: String?,
        val remark: String?,
        val replyNickname: String?,
        val replyRemark: String?,
        val context: String,
        val area: String?,
        val parentId: Long?,
        val commentTime: String?,
        /** 评论所属用户 id，用于判断是否可删除 */
        val userId: Int?
    ) {
        /**
         * Both null and 0 mean top-level, matching how setReplyMode reads parentId.
         */
        val isReply: Boolean get() = parentId != null && parentId != 0L
    }

    /**
     * A number comes back as its text. JSON null, objects and arrays give null.
     */
    private fun jsonStr(obj: com.google.gson.JsonObject, key: String): String? =
        obj.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString

    /**
     * Numeric strings convert. Any other string throws NumberFormatException, which the caller
     * must catch.
     */
    private fun jsonInt(obj: com.google.gson.JsonObject, key: String): Int? =
        obj.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt

    /**
     * Returns null for a missing key or any value that is not an array, so callers can chain
     * fallbacks with the elvis operator.
     */
    private fun jsonArray(obj: com.google.gson.JsonObject, key: String): com.google.gson.JsonArray? =
        obj.get(key)?.takeIf { it.isJsonArray }?.asJsonArray

    /**
     * @param parentId circleInfo 嵌套解析时传入父评论 id；发送评论成功后传入被回复的评论 id；为 null 时从 JSON 的 parentId 取。
     */
    private fun parseCommentVo(obj: com.google.gson.JsonObject, parentId: Long?): CommentItem? {
        // An entry with neither "id" nor "commentId" as a number or numeric string yields null and
        // is skipped by callers.
        val id = asLong(obj.get("id")) ?: asLong(obj.get("commentId")) ?: return null
        val context = jsonStr(obj, "context") ?: ""
        val nickname = jsonStr(obj, "nickname") ?: "未知用户"
        val profilePicture = jsonStr(obj, "profilePicture")
        val remark = jsonStr(obj, "remark")
        val replyNickname = jsonStr(obj, "replyNickname")
        val replyRemark = jsonStr(obj, "replyRemark")
        val area = jsonStr(obj, "area")
        // A non-null argument always wins over the JSON parentId. This is how nested replies and
        // freshly sent replies get their parent.
        val effectiveParentId = parentId ?: obj.get("parentId")?.let { el ->
            when {
                el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asJsonPrimitive.asLong
                el.isJsonPrimitive && el.asJsonPrimitive.isString -> el.asJsonPrimitive.asString?.toLongOrNull()
                else -> null
            }
        }
        // 评论时间
        val commentTime = TimeFormatUtils.commentTimeFromJson(obj)
        // Accepts the same number or numeric-string forms as the post's userId. The result decides
        // whether the row can be deleted.
        val userId = obj.get("userId")?.let { el ->
            when {
                el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asJsonPrimitive.asInt
                el.isJsonPrimitive && el.asJsonPrimitive.isString -> el.asJsonPrimitive.asString?.toIntOrNull()
                else -> null
            }
        }
        return CommentItem(id, nickname, profilePicture, remark, replyNickname, replyRemark, context, area, effectiveParentId, commentTime, userId)
    }

    /**
     * Returns a Long from a JSON number or a numeric string. Null, non-primitive or non-numeric
     * values give null.
     */
    private fun asLong(el: com.google.gson.JsonElement?): Long? {
        if (el == null || !el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        return when {
            p.isNumber -> p.asLong
            p.isString -> p.asString?.toLongOrNull()
            else -> null
        }
    }

    /** 取字符串或数字字段的文本形式 */
    private fun strOrNum(el: com.google.gson.JsonElement?): String? {
        // Returns the text of a string primitive, or the number's toString for a number. Booleans,
        // objects and arrays give null.
        if (el == null || !el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        return when {
            p.isString -> p.asString
            p.isNumber -> p.asNumber.toString()
            else -> null
        }
    }
}
