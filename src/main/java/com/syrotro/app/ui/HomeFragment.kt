/*
 * Runs a home screen with two tabs that share one RecyclerView: a feed of posts shown by
 * DynamicsAdapter and a list of group activities shown by ActivityListAdapter, and switchTab swaps
 * which adapter is attached. Each network call runs in a viewLifecycleOwner coroutine on
 * Dispatchers.IO. The decrypted JSON then goes through the parse methods, which update the page
 * counters and build DynamicItem or ActivityItem values. The first page replaces an adapter's list
 * and later pages are appended to it. A single bottom comment bar serves both tabs: the commenting
 * and replyTarget fields record which post, activity or comment a send goes to, and each show
 * method clears the other tab's fields before it focuses the input. When the first feed page comes
 * back empty or fails, user metrics decide whether a block dialog or a Toast appears.
 */
package com.syrotro.app.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.AddFriendActivity
import com.syrotro.app.DynamicDetailActivity
import com.syrotro.app.FriendDetailActivity
import com.syrotro.app.MainHubActivity
import com.syrotro.app.MembershipActivity
import com.syrotro.app.PostDynamicActivity
import com.syrotro.app.R
import com.syrotro.app.SelectFriendsForGroupActivity
import com.syrotro.app.StarRulesActivity
import com.syrotro.app.databinding.FragmentHomeBinding
import com.syrotro.app.databinding.ItemActivityBinding
import com.syrotro.app.databinding.ItemCommentBinding
import com.syrotro.app.databinding.ItemDynamicBinding
import com.syrotro.app.databinding.PopupHomeMoreMenuBinding
import com.syrotro.app.popup.HomePopupManager
import com.syrotro.app.utils.AvatarImageUtils
import com.syrotro.app.utils.CommentInputImeController
import com.syrotro.app.utils.CurrentUserContext
import com.syrotro.app.utils.FriendDisplayName
import com.syrotro.app.utils.ImeKeyboardInsetsHelper
import com.syrotro.app.utils.LikerUiHelper
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.OfficialAccountUi
import com.syrotro.app.utils.SessionTokenResolver
import com.syrotro.app.utils.TimeFormatUtils
import com.syrotro.app.utils.UserProfileMetrics
import com.syrotro.app.utils.UserProfileMetrics.DynamicBlockReason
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

/** 首页：朋友圈动态流. */
class HomeFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. Layout callbacks and the block-dialog
     * path check this field for null before they touch any view.
     */
    private var _binding: FragmentHomeBinding? = null

    /**
     * The !! throws when this is read outside the view's lifetime, so code that can run after
     * onDestroyView reads _binding instead.
     */
    internal val binding get() = _binding!!

    /**
     * Both adapters belong to the fragment, not to the view, so their lists survive a view
     * rebuild. switchTab decides which of the two rvDynamics displays.
     */
    internal val dynamicsAdapter = DynamicsAdapter()
    internal val activityListAdapter = ActivityListAdapter()
    // ===== 动态列表分页 =====
    internal var currentPage = 1
    /**
     * Overwritten from the "pages" field of each parsed feed page. Paging asks for another page
     * only while currentPage < totalPages, so setting both counters to 1 before a reload stops
     * paging until the new first page reports its real count.
     */
    private var totalPages = 1
    /**
     * The scroll listener and loadMoreDynamics read this flag before they request a page. This
     * class never assigns it, which is why it is internal rather than private.
     */
    internal var isLoadingMore = false
    // 组局列表分页（独立变量）
    private var activityPage = 1 // 组局列表当前页码
    /**
     * Follows the same paging rule as totalPages, but for the activity tab.
     * parseAndDisplayActivities updates activityPage and this field from "current" and "pages".
     */
    private var activityTotalPages = 1 // 组局列表总页数
    /**
     * Guards against a second activity-page request while one is in flight. The scroll listener
     * and loadMoreActivities read it, and this class does not assign it.
     */
    internal var activityLoadingMore = false
    // 接口 reply_to 字段：若点击的是子评论则为父评论ID(parent_id)，直接点击主评论则为该主评论ID
    internal var replyTargetIdForApi: Int? = null
    // 当前回复目标评论ID
    internal var replyTargetCommentId: Long? = null
    // 当前回复目标昵称（用于 UI 展示）
    private var replyTargetNickname: String? = null
    // 当前正在评论的组局ID（点击评论按钮后，用于绑定底部评论输入栏）
    private var commentingCircleId: Long? = null
    // 当前正在评论的组局活动ID（活动搭子点击评论后，用于绑定底部评论输入栏）
    private var commentingActivityId: Long? = null
    // 活动评论接口 reply_to 使用的父/目标评论ID
    private var activityReplyTargetId: Int? = null
    // 活动评论的回复目标评论ID（点击"活动评论"下方评论并回复时使用）
    private var activityReplyTargetCommentId: Long? = null
    // 活动评论回复目标昵称（用于 UI 展示）
    private var activityReplyTargetNickname: String? = null
    /**
     * Also acts as a gate. The swipe and scroll listeners use it to choose which list to refresh
     * or page, and the block-dialog methods return early unless it is 0.
     */
    private var currentTab = 0 // 0=动态（圈子列表），1=活动列表
    private var currentUserId: String? = null
    /** 动态页的拦截对话框（如体验时长不足） */
    private var dynamicBlockDialog: Dialog? = null
    /**
     * Created in onViewCreated with the access token current at that moment. onDestroyView
     * dismisses it and drops the reference.
     */
    private var homePopupManager: HomePopupManager? = null
    /**
     * Built once by prepareHomeMorePopup and then reused. showHomeMoreMenu toggles it, and
     * onDestroyView dismisses and clears it so the next view builds a fresh popup from the new
     * inflater.
     */
    private var homeMorePopup: PopupWindow? = null
    /**
     * Non-null exactly while a global-layout listener is registered on the window's decor view.
     * ensureCommentBarImeWatch checks it to avoid registering twice, and stopCommentBarImeWatch
     * uses it to remove the listener.
     */
    private var commentBarLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
        get() = field
        set(value) {
            field = value
        }
    /**
     * Holds the activity whose sign-up is being cancelled, from the moment
     * ActivityCancelReasonDialogFragment opens until its result arrives. The result listener
     * clears it before it launches the cancel request.
     */
    private var pendingCancelActivityId: Long? = null

    /** User id from the login data passed to MainHubActivity: "userId", falling back to "id". */
    private val currentUserIdForActivity: String? by lazy {
        // Evaluated once per fragment instance, on first access, so a later change to the host
        // intent's login_data is not picked up. It is null when there is no MainHubActivity host
        // or no extra.
        val loginData = (activity as? MainHubActivity)?.intent?.getStringExtra("login_data")
            ?: return@lazy null
        try {
            val obj = Gson().fromJson(loginData, JsonObject::class.java)
            // A numeric userId goes through Number.toString, so 1234 becomes "1234". That matches
            // how parseActivityRegisteredUserIds turns ids into strings, so the contains check in
            // parseAndDisplayActivities can compare them.
            obj.get("userId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p ->
                if (p.isNumber) p.asNumber.toString() else p.asString
            } ?: obj.get("id")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p ->
                if (p.isNumber) p.asNumber.toString() else p.asString
            }
        } catch (e: Exception) {
            // Malformed login JSON gives null. In that case an activity's sign-up state depends
            // only on the server's own flags.
            null
        }
    }

    /**
     * Resolved fresh on every call. The token is passed into each Intent and into the popup
     * manager rather than stored in this fragment.
     */
    internal fun getAccessToken(): String = SessionTokenResolver.resolve(requireContext())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root view to the
        // container itself.
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as? MainHubActivity)?.intent?.getStringExtra("login_data")?.let { ld ->
            CurrentUserContext.applyFromLoginDataJson(ld)
        }

        // The layout manager is set only once. switchTab later swaps just the adapter on this same
        // RecyclerView, so the single scroll listener below serves both tabs.
        binding.rvDynamics.layoutManager = LinearLayoutManager(requireContext())
        binding.rvDynamics.adapter = dynamicsAdapter

        // Each tab click calls switchTab with loadData left at true, so it always resets paging,
        // closes the comment bar and reloads the list.
        binding.tabDynamics.setOnClickListener { switchTab(0) }
        binding.tabGatherings.setOnClickListener { switchTab(1) }
        // This text opens the more-menu popup rather than a new screen. The popup is built right
        // away so that the first tap only has to measure it and show it.
        binding.tvAddFriend.setOnClickListener { showHomeMoreMenu() }
        prepareHomeMorePopup()

        // A pull-to-refresh restarts paging for whichever tab is visible. Both counters go back to
        // 1, so the scroll listener asks for no second page until the new first page reports its
        // page count.
        binding.swipeRefresh.setOnRefreshListener {
            if (currentTab == 0) {
                currentPage = 1
                totalPages = 1
                fetchCircleList(currentPage, append = false)
            } else {
                activityPage = 1
                activityTotalPages = 1
                fetchActivityList(activityPage, append = false)
            }
        }
        binding.rvDynamics.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val visibleItemCount = lm.itemCount
                val lastVisiblePosition = lm.findLastVisibleItemPosition()
                // Load the next page once the list is scrolled within 3 items of its end
                if (dy > 0 && visibleItemCount != 0 && lastVisiblePosition >= visibleItemCount - 3) {
                    // Example: with 20 items and item 17 the last one visible, 17 >= 20 - 3 holds
                    // and the next page is requested. Only downward scrolls (dy > 0) count. The
                    // in-flight flag and the page check stop repeated scroll events from queuing
                    // duplicate requests.
                    if (currentTab == 0) {
                        if (!isLoadingMore && currentPage < totalPages) loadMoreDynamics()
                    } else {
                        if (!activityLoadingMore && activityPage < activityTotalPages) loadMoreActivities()
                    }
                }
            }
        })

        // Cancelling closes the bar and also clears every reply target, so the next send starts
        // with no target.
        binding.btnCancelHomeComment.setOnClickListener { hideHomeCommentBar() }
        binding.btnSendHomeComment.setOnClickListener { sendHomeComment() }
        // If the field regains focus while the bar is open, it is scrolled back into view with a
        // 24dp margin, converted to pixels with the display density.
        binding.etHomeComment.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus && binding.layoutHomeCommentBar.visibility == View.VISIBLE) {
                CommentInputImeController.scrollIntoView(v, (24 * resources.displayMetrics.density).toInt())
            }
        }

        // A post without a positive id cannot be commented on, so a Toast appears instead of the
        // bar. The Toast shows only when id is null or not positive, because let returns Unit on
        // every other path.
        dynamicsAdapter.onCommentClick = { item ->
            item.id?.takeIf { it > 0 }?.let { circleId -> showHomeCommentBar(circleId) }
                ?: Toast.makeText(requireContext(), "无法获取动态ID", Toast.LENGTH_SHORT).show()
        }
        // Replies need the post id too. The tapped comment decides which id is sent as reply_to;
        // see showHomeCommentBarForReply.
        dynamicsAdapter.onReplyToCommentClick = { item, comment ->
            item.id?.takeIf { it > 0 }?.let { showHomeCommentBarForReply(it, comment) }
                ?: Toast.makeText(requireContext(), "无法获取动态ID", Toast.LENGTH_SHORT).show()
        }
        // The adapter offers deletion only on the current user's own rows, so this callback
        // receives only comments that passed the ownership check.
        dynamicsAdapter.onDeleteCommentClick = { _, comment -> showDeleteCommentConfirmOnHome(comment) }
        dynamicsAdapter.onLikeClick = { item -> performLikeOrCancel(item) }
        // The expand link appears only while the post has remaining comments and is not already
        // expanded. fetchRemainingComments merges the extra comments into the row.
        dynamicsAdapter.onExpandRemainingComments = { item -> fetchRemainingComments(item) }

        // The activity adapter's callbacks match the feed's. Comment, reply, sign-up, expand and
        // delete each go to a method of this fragment that owns the bottom bar or the network
        // call.
        activityListAdapter.onCommentClick = { item -> showHomeCommentBarForActivity(item) }
        activityListAdapter.onReplyToActivityCommentClick = { activity, comment ->
            showHomeCommentBarForActivityReply(activity, comment)
        }
        activityListAdapter.onSignUpClick = { item -> performActivitySignUpOrCancel(item) }
        activityListAdapter.onExpandRemainingReplies = { item -> fetchRemainingRepliesForActivity(item) }
        activityListAdapter.onDeleteActivityCommentClick = { activity, comment ->
            showDeleteActivityCommentConfirm(activity, comment)
        }

        // The request key is the same string as the tag the reason dialog is shown with. Because
        // the listener is registered with viewLifecycleOwner, it is removed when the view is
        // destroyed.
        childFragmentManager.setFragmentResultListener(
            "activity_cancel_reason",
            viewLifecycleOwner
        ) { _, bundle ->
            val reason = (bundle.getString("reason", "") ?: "").ifEmpty { "其它" }
            // The pending id is cleared before the coroutine starts, so a second result from the
            // same dialog finds nothing to cancel.
            pendingCancelActivityId?.let { activityId ->
                pendingCancelActivityId = null
                viewLifecycleOwner.lifecycleScope.launch {
                    handleCancelSignUp(activityId, reason)
                }
            }
        }

        // Starts on the feed tab. This call also hides the comment bar and resets paging before
        // the first fetch.
        switchTab(0, loadData = true)
        // The manager gets the token once, at creation. A token that changes later is not passed
        // on to it.
        homePopupManager = HomePopupManager(this, getAccessToken())
        homePopupManager?.fetchAndShow()
        // If ensureLoaded reports true, both adapters rebind every row. That redraws rows bound
        // before the current-user data was ready, for example for the own-comment checks.
        viewLifecycleOwner.lifecycleScope.launch {
            if (CurrentUserContext.ensureLoaded(getAccessToken())) {
                dynamicsAdapter.notifyDataSetChanged()
                activityListAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * A post without an id is ignored. The like toggle runs in the view's coroutine scope, so it
     * is cancelled if the view is destroyed first.
     */
    private fun performLikeOrCancel(item: DynamicItem) {
        val circleId = item.id ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            handleLikeOrCancel(item, circleId)
        }
    }

    /** 展开动态剩余评论：从最后一条主评论之后拉取，按 id 合并后整条展开 */
    private fun fetchRemainingComments(item: DynamicItem) {
        // The request runs on IO. A negative code or an empty payload shows the server message and
        // leaves the list unchanged. Example: current comment ids 1 and 2 plus a response with 2
        // and 3 become 1, 2, 3, and the adapter marks the post as expanded.
        val circleId = item.id ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // lastRootCommentId returns 0 when the post has no top-level comment yet, so the
                // request then starts from the beginning.
                fetchRemainingCommentResult(lastRootCommentId(item.comments), circleId)
            }
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                val more = parseCommentListFromJson(result.decryptedData)
                dynamicsAdapter.updateCommentsAndExpand(circleId, mergeCommentsById(item.comments, more))
            } else {
                Toast.makeText(requireContext(), "加载剩余评论失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 展开组局剩余回复：从最后一条主评论之后拉取，按 id 合并后整条展开 */
    private fun fetchRemainingRepliesForActivity(item: ActivityItem) {
        val activityId = item.id ?: return
        // Replies (parentId other than null or 0) are skipped, so the cursor is the last top-level
        // comment. 0 is sent when there is none.
        val replyId = item.comments.lastOrNull { it.parentId == null || it.parentId == 0L }?.id ?: 0L
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                fetchRemainingRepliesResult(activityId, replyId)
            }
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                val more = parseActivityReplyListFromJson(result.decryptedData)
                // The merge keeps the current order and appends only ids not seen before. Comments
                // with a null id are always appended.
                activityListAdapter.updateCommentsAndExpandForActivity(activityId, mergeActivityCommentsById(item.comments, more))
            } else {
                Toast.makeText(requireContext(), "加载剩余评论失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 剩余回复：顶层数组或 replyVos / data / list，回复在 commentVoList 中，未给 parentId 时挂到上一层 */
    private fun parseActivityReplyListFromJson(jsonString: String): List<ActivityCommentItem> {
        // Example: a top-level {id:5, commentVoList:[{id:9}]} yields comment 5, then comment 9
        // with parentId 5, because 9 has no positive parentId of its own. Only two levels are
        // read. Any exception returns whatever was collected before it.
        val out = mutableListOf<ActivityCommentItem>()
        try {
            val element = Gson().fromJson(jsonString, JsonElement::class.java)
            val array = when {
                element.isJsonArray -> element.asJsonArray
                element.isJsonObject -> {
                    val obj = element.asJsonObject
                    obj.get("replyVos")?.takeIf { it.isJsonArray }?.asJsonArray
                        ?: obj.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
                        ?: obj.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                }
                else -> null
            } ?: return out
            array.forEach { e ->
                if (!e.isJsonObject) return@forEach
                val main = parseOneComment(e.asJsonObject)
                out.add(main)
                e.asJsonObject.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { sub ->
                    if (!sub.isJsonObject) return@forEach
                    // A sub-reply's own positive parentId wins, so a reply to another reply keeps
                    // pointing at that reply instead of at the top comment.
                    val subParentId = longFromJson(sub.asJsonObject.get("parentId"))?.takeIf { it > 0L } ?: main.id
                    out.add(parseOneComment(sub.asJsonObject, subParentId))
                }
            }
        } catch (_: Exception) { }
        return out
    }

    /** 报名按钮：已报名时弹出取消原因，否则直接报名 */
    private fun performActivitySignUpOrCancel(item: ActivityItem) {
        // A missing or non-positive id makes the tap do nothing, with no Toast.
        val activityId = item.id ?: return
        if (activityId <= 0L) return
        if (item.isSignedUpByMe) {
            // The id is parked until the reason dialog returns its result on childFragmentManager.
            pendingCancelActivityId = activityId
            ActivityCancelReasonDialogFragment().show(childFragmentManager, "activity_cancel_reason")
        } else {
            // Signing up needs no dialog. The request runs on IO, and on success only this one row
            // is patched locally, adding the nickname from DynamicDetailActivity (or 我 when it is
            // null); the list is not reloaded.
            viewLifecycleOwner.lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) { activitySignUpResult(activityId) }
                if (result.code >= 0) {
                    val myNickname = DynamicDetailActivity.currentUserNicknameForLike ?: "我"
                    activityListAdapter.updateSignUpState(activityId, true, myNickname)
                    Toast.makeText(requireContext(), "报名成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(), "操作失败: ${result.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


    /**
     * 解析评论列表响应，兼容：顶层数组、replyVos、data、list；主评论含 commentVoList，子评论内可再含 commentVoList。
     */
    private fun parseCommentListFromJson(jsonString: String): List<CommentItem> {
        // Returns a flat list in which each comment appears once. Second-level entries take the id
        // of their top comment as parentId and third-level entries take their second-level
        // parent's id, whatever parentId the JSON itself carries. An entry with neither id nor
        // commentId is dropped together with its children.
        val out = mutableListOf<CommentItem>()
        try {
            val gson = Gson()
            val element = gson.fromJson(jsonString, JsonElement::class.java)
            val array = when {
                element.isJsonArray -> element.asJsonArray
                element.isJsonObject -> {
                    val obj = element.asJsonObject
                    fun firstArray(key: String) = obj.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
                    firstArray("replyVos") ?: firstArray("data") ?: firstArray("list")
                }
                else -> null
            } ?: return out

            array?.forEach { e ->
                if (e.isJsonNull || !e.isJsonObject) return@forEach
                val main = parseCommentVo(e.asJsonObject, null)
                if (main != null) {
                    out.add(main)
                    val m = e.asJsonObject
                    val subList = m.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray
                    subList?.forEach { sub ->
                        if (sub.isJsonNull || !sub.isJsonObject) return@forEach
                        val subObj = sub.asJsonObject
                        // Passing main.id forces the parent, so a second-level comment's own JSON
                        // parentId is ignored here.
                        val subItem = parseCommentVo(subObj, main.id)
                        if (subItem != null) {
                            out.add(subItem)
                            // 三层结构：若子评论内还有嵌套列表，扁平加入（仍保留各自 parentId）
                            val nestedList = subObj.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray
                            nestedList?.forEach { nest ->
                                if (nest.isJsonObject) {
                                    parseCommentVo(nest.asJsonObject, subItem.id)?.let { out.add(it) }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) { }
        return out
    }

    /**
     * 按 id 合并：保留当前列表，只追加 id 尚未出现过的新评论
     */
    private fun mergeCommentsById(existing: List<CommentItem>, more: List<CommentItem>): List<CommentItem> {
        // Example: existing ids [4, 7] and more [7, 9] give [4, 7, 9]. add returns false for 7,
        // which skips it, and it also keeps a duplicate that appears twice within more from being
        // added twice.
        val seen = existing.mapTo(mutableSetOf()) { it.id }
        val result = existing.toMutableList()
        more.forEach { if (seen.add(it.id)) result.add(it) }
        return result
    }

    private fun mergeActivityCommentsById(existing: List<ActivityCommentItem>, more: List<ActivityCommentItem>): List<ActivityCommentItem> {
        // Null ids are not put in the set, so a comment with a null id from either list is never
        // treated as a duplicate.
        val seen = existing.mapNotNullTo(mutableSetOf()) { it.id }
        val result = existing.toMutableList()
        more.forEach {
            val id = it.id
            if (id == null || seen.add(id)) result.add(it)
        }
        return result
    }

    /** 评论列表中最后一条主评论（非回复）的 id，没有时为 0 */
    private fun lastRootCommentId(comments: List<CommentItem>): Long {
        // isReply is false when parentId is null or 0, so only those comments count. The result is
        // the id of the last such comment in list order, not the largest id.
        val last = comments.filter { !it.isReply() }.lastOrNull()
        return last?.id ?: 0L
    }

    /**
     * Opens the bar for a new top-level comment on a post. The activity target and every reply
     * field are cleared, so sendHomeComment takes the post branch.
     */
    private fun showHomeCommentBar(circleId: Long) {
        commentingCircleId = circleId
        commentingActivityId = null
        replyTargetCommentId = null
        replyTargetIdForApi = null
        replyTargetNickname = null
        binding.layoutHomeCommentBar.visibility = View.VISIBLE
        binding.etHomeComment.setText("")
        binding.etHomeComment.hint = "发表评论…"
        focusHomeCommentField()
    }

    /** 点亮评论态并弹出软键盘（组局/活动/回复通用） */
    private fun focusHomeCommentField() {
        (activity as? MainHubActivity)?.isCommentInputActive = true
        // The decor-view layout listener is registered before focus is requested, so the
        // keyboard's first layout pass is already observed.
        ensureCommentBarImeWatch()
        binding.etHomeComment.requestFocus()
        // post runs after the current frame, when the field already has focus and a window token
        // for showSoftInput.
        binding.etHomeComment.post {
            val imm = requireContext().getSystemService(InputMethodManager::class.java) ?: return@post
            imm.showSoftInput(binding.etHomeComment, InputMethodManager.SHOW_IMPLICIT)
            val paddingPx = (24 * resources.displayMetrics.density).toInt()
            CommentInputImeController.scrollIntoView(binding.etHomeComment, paddingPx)
            // The offset is computed here only when, by the time this posted block runs, the host
            // no longer reports comment input as active. Otherwise the layout listener decides.
            if ((activity as? MainHubActivity)?.isCommentInputActive != true) {
                updateHomeCommentBarImeOffset(
                    ImeKeyboardInsetsHelper.detectKeyboardHeight(requireActivity().window.decorView)
                )
            }
        }
    }

    private fun ensureCommentBarImeWatch() {
        // Calling this again while a listener exists does nothing, so reopening the bar does not
        // stack listeners.
        if (commentBarLayoutListener != null) return
        val decorView = requireActivity().window.decorView
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            // Each global layout of the window measures the keyboard height again and repositions
            // the bar.
            updateHomeCommentBarImeOffset(ImeKeyboardInsetsHelper.detectKeyboardHeight(decorView))
        }
        commentBarLayoutListener = listener
        decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    private fun stopCommentBarImeWatch() {
        // This can run after the fragment is detached, so the window lookup tolerates a null
        // activity instead of calling requireActivity.
        val window = activity?.window ?: return
        val decorView = window.decorView ?: return
        commentBarLayoutListener?.let { listener ->
            if (decorView.viewTreeObserver.isAlive) {
                decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }
        commentBarLayoutListener = null
    }

    /** 底栏键盘顶到评论输入框，不遮挡 */
    private fun updateHomeCommentBarImeOffset(keyboardHeight: Int) {
        // Layout callbacks can still arrive after onDestroyView, so a null binding ends the method
        // here.
        if (_binding == null) return
        // A hidden bar always returns to its resting position, whatever the keyboard height.
        if (binding.layoutHomeCommentBar.visibility != View.VISIBLE) {
            binding.layoutHomeCommentBar.translationY = 0f
            return
        }
        if ((activity as? MainHubActivity)?.isCommentInputActive == true) {
            binding.layoutHomeCommentBar.translationY = 0f
            return
        }

        // Example: a 900px keyboard, a 150px bottom bar and a container bottom padding of 100px
        // give a lift of 750 and translationY -650. A keyboard shorter than the bar gives 0. While
        // R.id.bottomBar has no height yet, 56dp is assumed.
        val containerPb = (view?.parent as? View)?.paddingBottom ?: 0
        val navHeight = activity?.findViewById<View>(R.id.bottomBar)?.height?.takeIf { it > 0 }
            ?: (56 * resources.displayMetrics.density).toInt()
        val liftPx = (keyboardHeight - navHeight).coerceAtLeast(0)
        val translationY = (liftPx - containerPb).coerceAtLeast(0)

        binding.layoutHomeCommentBar.translationY = -translationY.toFloat()
    }

    /**
     * Hides the keyboard using the field's window token. It returns silently when no
     * InputMethodManager is available.
     */
    private fun hideHomeCommentKeyboard() {
        val imm = requireContext().getSystemService(InputMethodManager::class.java) ?: return
        imm.hideSoftInputFromWindow(binding.etHomeComment.windowToken, 0)
    }

    /** 显示底部评论输入栏并设为回复模式 */
    private fun showHomeCommentBarForReply(circleId: Long, comment: CommentItem) {
        // Reply mode for a post comment. The activity target is cleared, and the hint names the
        // nickname of the comment being answered.
        commentingCircleId = circleId
        commentingActivityId = null
        replyTargetCommentId = comment.id
        // Example: replying to comment 42 whose parentId is 7 sends reply_to 7, while replying to
        // a top-level comment 42 (parentId null or 0) sends 42. replyTargetCommentId stays 42 in
        // both cases.
        replyTargetIdForApi = comment.parentId?.takeIf { it != 0L }?.toInt() ?: comment.id.toInt()
        replyTargetNickname = comment.nickname
        binding.layoutHomeCommentBar.visibility = View.VISIBLE
        binding.etHomeComment.setText("")
        binding.etHomeComment.hint = "回复 @${comment.nickname}"
        focusHomeCommentField()
    }

    /**
     * Resets every target field for both tabs, returns the bar's translation to 0 and unregisters
     * the layout listener. A send with no bar opened afterwards reaches the 请先选择 Toast.
     */
    private fun hideHomeCommentBar() {
        hideHomeCommentKeyboard()
        (activity as? MainHubActivity)?.isCommentInputActive = false

        commentingCircleId = null
        commentingActivityId = null
        activityReplyTargetCommentId = null
        activityReplyTargetId = null
        activityReplyTargetNickname = null
        replyTargetCommentId = null
        replyTargetIdForApi = null
        replyTargetNickname = null
        binding.layoutHomeCommentBar.visibility = View.GONE
        binding.layoutHomeCommentBar.translationY = 0f
        stopCommentBarImeWatch()
        binding.etHomeComment.setText("")
    }

    /** 显示底部评论输入栏（组局活动评论） */
    private fun showHomeCommentBarForActivity(item: ActivityItem) {
        // A missing id is mapped to 0, so it is rejected by the same check as a non-positive one.
        val activityId = item.id ?: 0L
        if (activityId <= 0L) {
            Toast.makeText(requireContext(), "无法获取组局ID", Toast.LENGTH_SHORT).show()
            return
        }
        // Only the activity target is set. The post and post-reply fields are cleared so that
        // sendHomeComment takes the activity branch.
        commentingActivityId = activityId
        activityReplyTargetCommentId = null
        activityReplyTargetId = null
        activityReplyTargetNickname = null
        commentingCircleId = null
        replyTargetCommentId = null
        replyTargetIdForApi = null
        replyTargetNickname = null
        binding.layoutHomeCommentBar.visibility = View.VISIBLE
        binding.etHomeComment.setText("")
        binding.etHomeComment.hint = "发表评论…"
        focusHomeCommentField()
    }

    /** 显示底部评论输入栏（回复活动评论） */
    private fun showHomeCommentBarForActivityReply(activity: ActivityItem, comment: ActivityCommentItem) {
        val activityId = activity.id ?: 0L
        if (activityId <= 0L) {
            Toast.makeText(requireContext(), "无法获取组局ID", Toast.LENGTH_SHORT).show()
            return
        }
        commentingActivityId = activityId
        activityReplyTargetCommentId = comment.id?.takeIf { it > 0L }
        // Example: replying to comment 15 with parentId 3 sends target 3, and with parentId null
        // or 0 it sends 15. When neither value is positive the target stays null.
        activityReplyTargetId = (comment.parentId?.takeIf { it > 0L } ?: comment.id)?.takeIf { it > 0L }?.toInt()
        activityReplyTargetNickname = comment.nickname
        commentingCircleId = null
        replyTargetCommentId = null
        replyTargetIdForApi = null
        replyTargetNickname = null
        binding.layoutHomeCommentBar.visibility = View.VISIBLE
        binding.etHomeComment.setText("")
        binding.etHomeComment.hint = "回复 @${comment.nickname}"
        focusHomeCommentField()
    }


    /** 首页：发送活动评论或动态评论 */
    private fun sendHomeComment() {
        // Only the trimmed text is sent. Empty or whitespace-only input shows a Toast and keeps
        // the bar open.
        val content = binding.etHomeComment.text?.toString()?.trim() ?: ""
        if (content.isEmpty()) {
            Toast.makeText(requireContext(), "请输入评论内容", Toast.LENGTH_SHORT).show()
            return
        }
        // The activity target is checked first. Every show method clears the other tab's target,
        // so at most one of the two is set when this runs.
        val activityId = commentingActivityId
        if (activityId != null) {
            // Zero and negative ids become null before they are passed to requestActivityReply.
            val parentCommentId = activityReplyTargetCommentId?.takeIf { it > 0L }
            val targetId = activityReplyTargetId?.takeIf { it != 0 }
            viewLifecycleOwner.lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) {
                    requestActivityReply(
                        activityId,
                        content,
                        parentCommentId,
                        targetId
                    )
                }
                if (result.code >= 0) {
                    Toast.makeText(requireContext(), "发送成功", Toast.LENGTH_SHORT).show()
                    binding.etHomeComment.setText("")
                    // activityId was copied into a local before the launch, so clearing
                    // commentingActivityId here does not affect the append below.
                    hideHomeCommentBar()
                    // On success the new comment is parsed from the response and appended to that
                    // activity's row without a reload. A payload that cannot be parsed leaves the
                    // row unchanged until the next refresh.
                    val newComment = parseActivityCommentFromReplyJson(result.decryptedData)
                    if (newComment != null) {
                        activityListAdapter.appendCommentToActivity(activityId, newComment)
                    }
                } else {
                    Toast.makeText(requireContext(), "发送失败: ${result.message}", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }
        val circleId = commentingCircleId
        if (circleId != null) {
            viewLifecycleOwner.lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) {
                    requestComment(content, circleId)
                }
                if (result.code >= 0) {
                    Toast.makeText(requireContext(), "发送成功", Toast.LENGTH_SHORT).show()
                    binding.etHomeComment.setText("")
                    hideHomeCommentBar()
                    // Paging restarts from the first page, so the list is replaced and the new
                    // comment appears; later pages load again on scroll.
                    currentPage = 1
                    totalPages = 1
                    fetchCircleList(1, false)
                } else {
                    Toast.makeText(requireContext(), "发送失败: ${result.message}", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }
        Toast.makeText(requireContext(), "请先选择要评论的内容", Toast.LENGTH_SHORT).show()
    }

    private fun showDeleteActivityCommentConfirm(activity: ActivityItem, comment: ActivityCommentItem) {
        // A comment without a positive id cannot be deleted, so the long press does nothing.
        val commentId = comment.id ?: return
        if (commentId <= 0L) return
        showDeleteCommentDialog("确定删除该评论？") {
            viewLifecycleOwner.lifecycleScope.launch {
                // Toasts the result and removes the comment from the item on success.
                deleteActivityComment(activity, commentId)
            }
        }
    }

    private fun showDeleteCommentConfirmOnHome(comment: CommentItem) {
        showDeleteCommentDialog("确定删除该评论？") {
            viewLifecycleOwner.lifecycleScope.launch {
                // Toasts the result and reloads the current page on success.
                deleteCommentOnHome(comment)
            }
        }
    }

    /**
     * Fills the shared simple-confirm layout inside a plain Dialog. Cancel only dismisses it,
     * while confirm dismisses it first and then runs onConfirm.
     */
    private fun showDeleteCommentDialog(message: String, onConfirm: () -> Unit) {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_confirm_simple, null)
        view.findViewById<android.widget.TextView>(R.id.tvTitle).text = "删除评论"
        view.findViewById<android.widget.TextView>(R.id.tvMessage).text = message
        view.findViewById<android.widget.TextView>(R.id.btnCancel).text = "取消"
        view.findViewById<android.widget.TextView>(R.id.btnConfirm).text = "删除"
        val dialog = android.app.Dialog(requireContext(), R.style.Theme_EncryptionDemo_Dialog)
        dialog.setContentView(view)
        view.findViewById<android.widget.TextView>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<android.widget.TextView>(R.id.btnConfirm).setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }
        dialog.show()
        DialogUiHelper.applyCenterDialogWindow(dialog)
    }

    private fun loadMoreDynamics() {
        // Repeats the scroll listener's guards, so any caller of this method can neither skip a
        // page nor send a duplicate request.
        if (isLoadingMore || currentPage >= totalPages) return
        fetchCircleList(currentPage + 1, append = true)
    }

    private fun loadMoreActivities() {
        // Same guards as loadMoreDynamics, applied to the activity counters and the activity
        // in-flight flag.
        if (activityLoadingMore || activityPage >= activityTotalPages) return
        fetchActivityList(activityPage + 1, append = true)
    }

    /**
     * A thin launcher around the suspend overload that takes (append, pageNum). Kotlin picks the
     * overload by argument types; that one takes the Boolean first.
     */
    private fun fetchActivityList(pageNum: Int = 1, append: Boolean = false) {
        viewLifecycleOwner.lifecycleScope.launch {
            // The extension sets the paging flags, hands the page to parseAndDisplayActivities
            // and stops the refresh spinner.
            fetchActivityList(append, pageNum)
            // A first page of the activity tab (rvDynamics holds the activity list there) starts
            // at the top.
            if (!append && currentTab == 1) binding.rvDynamics.scrollToPosition(0)
        }
    }

    // 解析活动时间：毫秒/秒时间戳（数字）或字符串 -> "yyyy-MM-dd HH:mm"；无法解析的字符串原样返回，其余无效返回空串
    private fun formatActivityTimeFromJson(el: com.google.gson.JsonElement?): String {
        // Example: the number 1_000_000_000 lies in 1..9_999_999_999, so it is read as seconds and
        // multiplied to 1_000_000_000_000 ms. A 13-digit number is used as milliseconds unchanged.
        // Zero and negative numbers are not scaled.
        if (el == null || !el.isJsonPrimitive) return ""
        val p = el.asJsonPrimitive
        if (p.isNumber) {
            val number = p.asLong
            val millis = if (number in 1..9_999_999_999L) number * 1000L else number
            return try {
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
            } catch (_: Exception) {
                ""
            }
        }
        if (p.isString) {
            val s = p.asString?.trim() ?: ""
            if (s.isEmpty()) return ""
            return try {
                val parsed = when {
                    // The branch order matters. A string containing T is tried as ISO before the
                    // space-separated form, and digit-only strings of length 10 or 13 are treated
                    // as epoch seconds or milliseconds. A mismatch throws into the catch, which
                    // returns the original text.
                    s.contains("T") -> SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(s)
                    s.contains(":") && s.contains(" ") -> SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(s)
                    s.length == 10 && s.all { it.isDigit() } -> Date(s.toLong() * 1000L)
                    s.length == 13 && s.all { it.isDigit() } -> Date(s.toLong())
                    else -> null
                }
                if (parsed != null) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(parsed) else s
            } catch (_: Exception) {
                s
            }
        }
        return ""
    }

    // 解析活动花费：数字（整数原样，否则保留两位小数）或非空字符串；无效时返回空串
    private fun formatActivityCostFromJson(el: com.google.gson.JsonElement?): String {
        if (el == null || !el.isJsonPrimitive) return ""
        val p = el.asJsonPrimitive
        when {
            p.isNumber -> {
                val number = p.asDouble
                // Example: 25.0 becomes "25" and 12.5 becomes "12.50". The decimal separator
                // follows the default locale.
                return if (number == number.toLong().toDouble()) number.toLong().toString()
                else String.format(Locale.getDefault(), "%.2f", number)
            }
            p.isString -> {
                val s = p.asString?.trim()
                return s?.takeIf { it.isNotEmpty() } ?: ""
            }
            else -> return ""
        }
    }

    // 从 JsonElement 解析 Long
    private fun longFromJson(el: com.google.gson.JsonElement?): Long? {
        // Accepts both numeric and string ids. A string that is not a number gives null rather
        // than throwing.
        if (el == null || !el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        if (p.isNumber) return p.asLong
        if (p.isString) return p.asString?.toLongOrNull()
        return null
    }


    /**
     * Parses the single comment object returned after posting an activity reply. Blank input, or
     * any exception such as JSON that is not an object, returns null, and the caller then skips
     * the local append.
     */
    private fun parseActivityCommentFromReplyJson(decryptedData: String): ActivityCommentItem? {
        if (decryptedData.isBlank()) return null
        return try {
            val gson = Gson()
            val obj = gson.fromJson(decryptedData, JsonObject::class.java) ?: return null
            // The second attempt runs only when longFromJson gave null, and a 0 from it counts as
            // no parent.
            val parentId = longFromJson(obj.get("parentId"))
                ?: obj.get("parentId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt?.toLong()?.takeIf { it != 0L }
            val id = longFromJson(obj.get("id"))
                ?: obj.get("id")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt?.toLong()?.takeIf { it != 0L }
            val userId = obj.get("userId")?.let { el -> when {
                // A numeric userId goes through asInt and toString, so the adapter can compare it
                // as text with the current user's id.
                el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asJsonPrimitive.asInt.toString()
                el.isJsonPrimitive && el.asJsonPrimitive.isString -> el.asJsonPrimitive.asString?.trim()?.takeIf { it.isNotEmpty() }
                else -> null
            } }
            val nickname = parseActivityCommentFromReplyJsonStr(obj.get("nickname")).ifEmpty { "用户" }
            var remark = parseActivityCommentFromReplyJsonStr(obj.get("remark"))
            if (remark.isEmpty()) remark = parseActivityCommentFromReplyJsonStr(obj.get("friendRemark"))
            val remarkOrNull = remark.ifEmpty { null }
            val profilePicture = parseActivityCommentFromReplyJsonStr(obj.get("profilePicture")).ifEmpty { null }
            // The body is read from context first and from content second, the same order
            // parseOneComment uses.
            val content = parseActivityCommentFromReplyJsonStr(obj.get("context")).ifEmpty { parseActivityCommentFromReplyJsonStr(obj.get("content")) }
            val time = TimeFormatUtils.commentTimeFromJson(obj)
            val area = parseActivityCommentFromReplyJsonStr(obj.get("area")).ifEmpty { null }
            ActivityCommentItem(
                id,
                parentId,
                nickname,
                remarkOrNull,
                profilePicture,
                content,
                time,
                area,
                userId
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun parseActivityCommentFromReplyJsonStr(element: JsonElement?): String {
        return element?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim() ?: ""
    }

    /** 解析已报名用户名称列表（数组元素为字符串或对象） */
    private fun parseActivityRegisteredNames(json: JsonObject): List<String> {
        // The first of these keys that holds an array wins, in the order listed. Object entries
        // are named through FriendDisplayName and string entries are trimmed; empty names are
        // dropped, so the list can be shorter than the array.
        val arr = json.get("registraList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: json.get("registraStr")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: json.get("signUpUserList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: json.get("signUpUserVoList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: json.get("registeredUserList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return emptyList()
        val list = mutableListOf<String>()
        arr.forEach { el ->
            when {
                el.isJsonObject -> {
                    val obj = el.asJsonObject
                    val name = FriendDisplayName.displayNameFromJson(obj)
                    if (name.isNotEmpty()) list.add(name)
                }
                el.isJsonPrimitive && el.asJsonPrimitive.isString ->
                    el.asJsonPrimitive.asString?.trim()?.takeIf { it.isNotEmpty() }?.let { list.add(it) }
            }
        }
        return list
    }

    /** 取 JSON 基本类型元素去除首尾空白后的字符串，否则为空串 */
    private fun parseActivityRegisteredNamesStr(element: JsonElement?): String {
        return element?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim() ?: ""
    }

    /** 解析已报名用户的 userId 列表（缺少 userId 时取 id） */
    private fun parseActivityRegisteredUserIds(json: JsonObject): List<String> {
        // Reads the same array as parseActivityRegisteredNames, but only object entries count,
        // because a string entry carries no id. The two lists therefore need not line up index by
        // index.
        val arr = json.get("registraList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: json.get("registraStr")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: json.get("signUpUserList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: json.get("signUpUserVoList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: json.get("registeredUserList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return emptyList()
        val list = mutableListOf<String>()
        arr.forEach { el ->
            if (el.isJsonObject) {
                val obj = el.asJsonObject
                val uid = (obj.get("userId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { if (it.isNumber) it.asNumber.toString() else it.asString })
                    ?: (obj.get("id")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { if (it.isNumber) it.asNumber.toString() else it.asString })
                if (!uid.isNullOrEmpty()) list.add(uid)
            }
        }
        return list
    }


    // 解析组局列表 JSON（已解密），转换为 ActivityItem 后交给列表适配器；append 为 true 时追加到现有列表
    internal fun parseAndDisplayActivities(decryptedJson: String, append: Boolean) {
        // Each record is normalized by trying several field names in turn and falling back to
        // fixed text, so an ActivityItem is built even from a sparse record. Any exception aborts
        // the whole page: it is logged and the adapter is left unchanged.
        try {
            val json = Gson().fromJson(decryptedJson, JsonObject::class.java)
            // The paging counters are updated before the records are read. A response without a
            // records, data or list array still moves them, but it returns without touching the
            // adapter and without logging.
            json.get("current")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { activityPage = it.asInt }
            json.get("pages")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { activityTotalPages = it.asInt }

            // 记录数组可能位于 records / data / list 字段
            val records = json.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: json.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: json.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: return

            val list = mutableListOf<ActivityItem>()
            records.forEach { record ->
                if (!record.isJsonObject) return@forEach
                val obj = record.asJsonObject

                // The name falls back from nickname to userName to 未知用户, so a row always has a
                // non-empty name.
                val nickname = jsonStr(obj.get("nickname")).ifEmpty {
                    jsonStr(obj.get("userName")).ifEmpty { "未知用户" }
                }
                val remark = jsonStr(obj.get("remark")).ifEmpty { jsonStr(obj.get("friendRemark")) }
                    .takeIf { it.isNotEmpty() }
                val profilePicture = jsonStr(obj.get("profilePicture")).ifEmpty { jsonStr(obj.get("avatar")) }
                val createTime = jsonStr(obj.get("createTime")).ifEmpty {
                    jsonStr(obj.get("postTime")).ifEmpty { jsonStr(obj.get("time")) }
                }
                val title = jsonStr(obj.get("title")).ifEmpty {
                    jsonStr(obj.get("activityTitle")).ifEmpty { "组局" }
                }
                val context = jsonStr(obj.get("context")).ifEmpty {
                    jsonStr(obj.get("content")).ifEmpty { jsonStr(obj.get("description")) }
                }

                // 活动图片：pictureList 可能是数组，也可能是 JSON 数组字符串；为空时再尝试 images / activityImg
                val pictureElement = obj.get("pictureList")
                val pictureList = mutableListOf<String>()
                if (pictureElement != null && pictureElement.isJsonArray) {
                    pictureElement.asJsonArray.forEach { picture ->
                        if (picture.isJsonPrimitive) {
                            picture.asJsonPrimitive.asString?.takeIf { it.isNotEmpty() }?.let { pictureList.add(it) }
                        } else if (picture.isJsonObject) {
                            val url = jsonStr(picture.asJsonObject.get("url")).ifEmpty {
                                jsonStr(picture.asJsonObject.get("imageUrl"))
                            }
                            if (url.isNotEmpty()) {
                                pictureList.add(url)
                            }
                        }
                    }
                } else if (pictureElement != null && pictureElement.isJsonPrimitive) {
                    // A string value is treated as an encoded JSON array. Empty strings and the
                    // literal text "null" are skipped, and a string that is not valid JSON adds no
                    // pictures.
                    val rawPictures = pictureElement.asJsonPrimitive.asString
                    if (rawPictures.isNotEmpty() && rawPictures != "null") {
                        try {
                            Gson().fromJson(rawPictures, JsonArray::class.java)?.forEach { picture ->
                                if (picture.isJsonPrimitive) {
                                    picture.asJsonPrimitive.asString?.takeIf { it.isNotEmpty() }?.let { pictureList.add(it) }
                                }
                            }
                        } catch (e: Exception) {
                            // 不是合法的 JSON 数组字符串，忽略
                        }
                    }
                }
                if (pictureList.isEmpty()) {
                    obj.get("images")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { picture ->
                        if (picture.isJsonPrimitive) {
                            picture.asJsonPrimitive.asString?.takeIf { it.isNotEmpty() }?.let { pictureList.add(it) }
                        }
                    }
                }
                if (pictureList.isEmpty()) {
                    val activityImg = jsonStr(obj.get("activityImg"))
                    if (activityImg.isNotEmpty()) {
                        // activityImg is read as a comma-separated list. Example: "a.jpg, ,b.jpg"
                        // yields two entries after trimming.
                        activityImg.split(",").forEach { part ->
                            part.trim().takeIf { it.isNotEmpty() }?.let { pictureList.add(it) }
                        }
                    }
                }

                // The keys are tried in order, and the first element that exists is formatted even
                // if it turns out empty. A later key is not consulted in that case.
                val startTime = formatActivityTimeFromJson(
                    obj.get("statrTime") ?: obj.get("activityStartTime") ?: obj.get("startTime") ?: obj.get("startTimeStr")
                )
                val endTime = formatActivityTimeFromJson(
                    obj.get("activityEndTime") ?: obj.get("endTime") ?: obj.get("endTimeStr")
                )
                val upToTime = formatActivityTimeFromJson(
                    obj.get("upToTime") ?: obj.get("registraEndTime") ?: obj.get("signUpEndTime") ?: obj.get("upToTimeStr")
                )

                // 报名截止：当前时间晚于可报名截止时间
                val signUpEnded = if (upToTime.isNotEmpty()) {
                    // upToTime is already in yyyy-MM-dd HH:mm whenever it could be parsed. A raw
                    // string that cannot be parsed falls into the catch, and the deadline then
                    // counts as not passed.
                    try {
                        val date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(upToTime)
                        date != null && Date().after(date)
                    } catch (e: Exception) {
                        false
                    }
                } else {
                    false
                }

                val address = jsonStr(obj.get("address")).ifEmpty {
                    jsonStr(obj.get("destination")).ifEmpty { jsonStr(obj.get("place")) }
                }
                val cost = formatActivityCostFromJson(
                    obj.get("perCapita") ?: obj.get("perPersonCost") ?: obj.get("cost") ?: obj.get("amount")
                )
                // The currency sign is added only when a cost was found, so a missing cost leaves
                // the field empty.
                val perCapita = if (cost.isNotEmpty()) "$cost ¥" else ""

                val registeredNicknames = parseActivityRegisteredNames(obj)
                val registeredUserIds = parseActivityRegisteredUserIds(obj)
                // Each fallback is used only when the earlier key is absent or not numeric.
                // Example: peopleNum absent and totalNum 8 gives 8, while peopleNum present as 0
                // gives 0 without looking further.
                val peopleNum = jsonInt(obj.get("peopleNum"),
                    jsonInt(obj.get("totalNum"),
                        jsonInt(obj.get("maxNum"),
                            jsonInt(obj.get("limitNum"),
                                jsonInt(obj.get("peopleLimit"),
                                    jsonInt(obj.get("totalCount"), 0))))))
                val registeredCount = registeredNicknames.size
                // Example: a capacity of 0 with 3 registered names shows "3 / 4" in the row.
                val displayPeopleNum = if (peopleNum > 0) peopleNum else (registeredCount + 1).coerceAtLeast(1)

                // Unknown or missing status codes are shown as 未开始.
                val rawStatus = when (jsonInt(obj.get("status"), 1)) {
                    1 -> "未开始"
                    2 -> "已开始"
                    3 -> "已结束"
                    4 -> "已取消"
                    else -> "未开始"
                }
                // 未开始/已开始的活动，若结束时间已过则显示为已结束
                val status = if ((rawStatus == "未开始" || rawStatus == "已开始") && endTime.isNotEmpty()) {
                    // endTime is normally already in yyyy-MM-dd HH:mm, so the seconds pattern is
                    // only a fallback. A past end time turns 未开始 or 已开始 into 已结束, and 已取消 is never
                    // overridden.
                    val endDate = try {
                        if (endTime.contains("T")) {
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(endTime)
                        } else if (endTime.contains(":")) {
                            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(endTime)
                                ?: SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(endTime)
                        } else {
                            null
                        }
                    } catch (e: Exception) {
                        null
                    }
                    if (endDate != null && endDate.before(Date())) "已结束" else rawStatus
                } else {
                    rawStatus
                }

                // registraStatus 1 settles it on its own. Otherwise isSignUp, then isSignedUp
                // (true or 1), then signUpStatus 1 are checked. A membership test of the login
                // user id in the registered ids can still turn a present false into true.
                val isSignedUp = if (jsonInt(obj.get("registraStatus"), -1) == 1) {
                    true
                } else {
                    val signUpFlag = obj.get("isSignUp")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { primitive ->
                        if (primitive.isBoolean) primitive.asBoolean else primitive.isNumber && primitive.asInt == 1
                    } ?: obj.get("isSignedUp")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { primitive ->
                        if (primitive.isBoolean) primitive.asBoolean else primitive.isNumber && primitive.asInt == 1
                    } ?: (jsonInt(obj.get("signUpStatus"), -1) == 1)
                    signUpFlag || (currentUserIdForActivity != null &&
                        registeredUserIds.contains(currentUserIdForActivity))
                }

                // 评论：一级评论及其两层 commentVoList 回复，回复未给 parentId 时挂到上一层评论
                val commentList = mutableListOf<ActivityCommentItem>()
                val topComments = obj.get("replyVos")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: obj.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: obj.get("commentList")?.takeIf { it.isJsonArray }?.asJsonArray
                topComments?.forEach { comment ->
                    if (!comment.isJsonObject) return@forEach
                    val commentObj = comment.asJsonObject
                    val commentId = longFromJson(commentObj.get("id"))
                        ?: jsonInt(commentObj.get("id"), 0).toLong().takeIf { it != 0L }
                    commentList.add(parseOneComment(commentObj, null))
                    commentObj.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { reply ->
                        if (!reply.isJsonObject) return@forEach
                        val replyObj = reply.asJsonObject
                        val replyId = longFromJson(replyObj.get("id"))
                            ?: jsonInt(replyObj.get("id"), 0).toLong().takeIf { it != 0L }
                        // A reply with a missing or non-positive parentId is attached to its top
                        // comment, and a nested reply falls back to its reply's id. That keeps
                        // every entry reachable by the adapter's three-level rendering.
                        val replyParentId = longFromJson(replyObj.get("parentId"))?.takeIf { it > 0L } ?: commentId
                        commentList.add(parseOneComment(replyObj, replyParentId))
                        replyObj.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { nested ->
                            if (!nested.isJsonObject) return@forEach
                            val nestedObj = nested.asJsonObject
                            val nestedParentId = longFromJson(nestedObj.get("parentId"))?.takeIf { it > 0L } ?: replyId
                            commentList.add(parseOneComment(nestedObj, nestedParentId))
                        }
                    }
                }

                // The id accepts a number or a numeric string. Any other value leaves it null, and
                // a null id disables the expand link and the id-based adapter updates for that
                // row.
                val id = obj.get("id")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { primitive ->
                    if (primitive.isNumber) primitive.asLong else primitive.asString?.toLongOrNull()
                }
                // Kept as Int for openFriendDetail. A non-numeric string gives null, and tapping
                // the avatar then shows a Toast.
                val userId = obj.get("userId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { primitive ->
                    if (primitive.isNumber) primitive.asInt else primitive.asString?.toIntOrNull()
                }
                val isSysUser = OfficialAccountUi.parseIsSysUser(obj)
                // sum becomes remainingReplySum, which drives the 展开剩余 link.
                val sum = obj.get("sum")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt ?: 0
                // The first positive value among commentCount, replyCount and commentNum is used.
                // Example: if all are 0, with 2 parsed comments and sum 5, the count is 7.
                val commentCountField = listOf(obj.get("commentCount"), obj.get("replyCount"), obj.get("commentNum"))
                    .map { jsonInt(it, 0) }
                    .firstOrNull { it > 0 } ?: 0
                val commentNum = if (commentCountField > 0) {
                    commentCountField
                } else {
                    (commentList.size + sum).coerceAtLeast(commentList.size)
                }

                list.add(
                    ActivityItem(
                        id,
                        nickname,
                        remark,
                        profilePicture.takeIf { it.isNotEmpty() },
                        createTime,
                        title,
                        context,
                        pictureList,
                        startTime,
                        endTime,
                        address,
                        perCapita,
                        registeredCount,
                        displayPeopleNum,
                        registeredNicknames,
                        status,
                        commentList,
                        userId,
                        isSignedUp,
                        signUpEnded,
                        sum,
                        commentNum,
                        isSysUser
                    )
                )
            }

            // Appending keeps the expanded state of rows already shown, while replacing the list
            // clears it.
            if (append) {
                activityListAdapter.appendActivities(list)
            } else {
                activityListAdapter.setActivities(list)
            }
            LogCollector.addLog(
                "Home",
                "组局列表解析 ${list.size} 条，当前页 $activityPage / $activityTotalPages",
                LogCollector.LogLevel.INFO
            )
        } catch (e: Exception) {
            LogCollector.addLog("Home", "解析组局列表异常: ${e.message}", LogCollector.LogLevel.ERROR)
            e.printStackTrace()
        }
    }

    /** 取 JSON 基本类型的字符串值并去掉首尾空白，非基本类型返回空串 */
    private fun jsonStr(element: JsonElement?): String =
        element?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim() ?: ""

    /** 取 JSON 数字或数字字符串，无法解析时返回 [default] */
    private fun jsonInt(element: JsonElement?, default: Int = 0): Int {
        // A fractional number such as 3.7 is cut to 3 by asInt. A string such as "12" parses,
        // while "12.5" returns the default.
        if (element == null || !element.isJsonPrimitive) return default
        val primitive = element.asJsonPrimitive
        return if (primitive.isNumber) {
            primitive.asInt
        } else {
            primitive.asString?.toIntOrNull() ?: default
        }
    }

    /**
     * A numeric id becomes text through asInt, and a blank string gives null, which counts as no
     * author when the adapter checks ownership.
     */
    private fun commentUserIdStr(obj: JsonObject): String? {
        val element = obj.get("userId") ?: return null
        return when {
            element.isJsonPrimitive && element.asJsonPrimitive.isNumber ->
                element.asJsonPrimitive.asInt.toString()
            element.isJsonPrimitive && element.asJsonPrimitive.isString ->
                element.asJsonPrimitive.asString?.trim()?.takeIf { it.isNotEmpty() }
            else -> null
        }
    }

    /** 解析单条评论；[parentIdOverride] 不为空时直接作为父评论 id */
    private fun parseOneComment(obj: JsonObject, parentIdOverride: Long? = null): ActivityCommentItem {
        // The override wins even when the JSON has its own parentId. A parentId of 0 stays 0, and
        // the adapter treats 0 like null when it picks top-level rows.
        val parentId = parentIdOverride
            ?: longFromJson(obj.get("parentId"))
            ?: jsonInt(obj.get("parentId"), 0).toLong().takeIf { it != 0L }
        val id = longFromJson(obj.get("id"))
            ?: jsonInt(obj.get("id"), 0).toLong().takeIf { it != 0L }
        // Missing names show as 用户. Blank remark, picture and area become null so display code can
        // fall back cleanly.
        val nickname = jsonStr(obj.get("nickname")).ifEmpty { "用户" }
        val remark = jsonStr(obj.get("remark"))
            .ifEmpty { jsonStr(obj.get("friendRemark")) }
            .takeIf { it.isNotEmpty() }
        val profilePicture = jsonStr(obj.get("profilePicture")).takeIf { it.isNotEmpty() }
        val content = jsonStr(obj.get("context")).ifEmpty { jsonStr(obj.get("content")) }
        val commentTime = TimeFormatUtils.commentTimeFromJson(obj)
        val area = jsonStr(obj.get("area")).takeIf { it.isNotEmpty() }
        val userIdStr = commentUserIdStr(obj)
        return ActivityCommentItem(id, parentId, nickname, remark, profilePicture, content, commentTime, area, userIdStr)
    }

    /**
     * Returns early once the popup is built. The last constructor argument makes the popup
     * focusable, so outside taps and back dismiss it, and the transparent background lets
     * isOutsideTouchable take effect.
     */
    private fun prepareHomeMorePopup() {
        if (homeMorePopup != null) return
        val popBinding = PopupHomeMoreMenuBinding.inflate(layoutInflater)
        popBinding.rowAddFriend.setOnClickListener {
            homeMorePopup?.dismiss()
            // Each row dismisses the popup before it starts its screen, and passes the token under
            // that screen's own extra key.
            startActivity(Intent(requireContext(), AddFriendActivity::class.java).putExtra("access_token", getAccessToken()))
        }
        popBinding.rowStartGroup.setOnClickListener {
            homeMorePopup?.dismiss()
            startActivity(Intent(requireContext(), SelectFriendsForGroupActivity::class.java).putExtra("extra_access_token", getAccessToken()))
        }
        val node = popBinding.root as View
        homeMorePopup = PopupWindow(
            node,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            setBackgroundDrawable(ColorDrawable(0))
            isOutsideTouchable = true
            elevation = 8f
        }
    }

    private fun showHomeMoreMenu() {
        var pop = homeMorePopup
        if (pop == null) {
            prepareHomeMorePopup()
            pop = homeMorePopup ?: return
        }
        if (pop.isShowing) {
            pop.dismiss()
            return
        }
        val anchor = binding.tvAddFriend
        // Measured with UNSPECIFIED specs so the content's natural width is known before it is
        // shown, which the x offset needs.
        pop.contentView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val px = (6 * resources.displayMetrics.density).toInt()
        // Example: a 40px anchor and a 160px popup give xOff -120, so the popup's right edge lines
        // up with the anchor's. px adds a 6dp gap below the anchor.
        val xOff = anchor.width - pop.contentView.measuredWidth
        pop.showAsDropDown(anchor, xOff, px)
    }

    /**
     * Runs when the host shows or hides this fragment. Each time it becomes visible again, the
     * feed tab is selected and reloaded, so the activity tab and the scrolled page are not kept
     * across hiding.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && _binding != null) {
            switchTab(0, loadData = true)
        }
    }

    /**
     * The tab styling always runs. With loadData false only the tab appearance changes. When
     * loading, the rvDynamics adapter is swapped, the comment bar is closed and paging restarts at
     * page 1 for the chosen tab.
     */
    private fun switchTab(tabIndex: Int, loadData: Boolean = true) {
        currentTab = tabIndex
        if (tabIndex == 0) {
            binding.tabDynamics.setTextColor(requireContext().getColor(R.color.home_tab_active_text))
            binding.tabDynamics.setTypeface(null, android.graphics.Typeface.BOLD)
            binding.tabGatherings.setTextColor(requireContext().getColor(R.color.home_tab_inactive_text))
            binding.tabGatherings.setTypeface(null, android.graphics.Typeface.NORMAL)
            binding.indicatorDynamics.visibility = View.VISIBLE
            binding.indicatorGatherings.visibility = View.GONE
        } else {
            binding.tabDynamics.setTextColor(requireContext().getColor(R.color.home_tab_inactive_text))
            binding.tabDynamics.setTypeface(null, android.graphics.Typeface.NORMAL)
            binding.tabGatherings.setTextColor(requireContext().getColor(R.color.home_tab_active_text))
            binding.tabGatherings.setTypeface(null, android.graphics.Typeface.BOLD)
            binding.indicatorDynamics.visibility = View.GONE
            binding.indicatorGatherings.visibility = View.VISIBLE
        }

        if (!loadData) return

        if (tabIndex == 0) {
            // 动态页：绑定动态适配器并重新加载
            binding.rvDynamics.adapter = dynamicsAdapter
            hideHomeCommentBar()
            currentPage = 1
            totalPages = 1
            fetchCircleList(1, append = false)
        } else {
            // The block dialog belongs to the feed tab only, so it is closed before the activity
            // list appears.
            dismissDynamicBlockDialog()
            // 活动页：切换到活动列表适配器
            binding.rvDynamics.adapter = activityListAdapter
            hideHomeCommentBar()
            activityPage = 1
            activityTotalPages = 1
            fetchActivityList(1, append = false)
        }
    }

    /** 根据文案判断是否为体验时长不足的提示 */
    fun isExperienceDurationBlockedMessage(message: String): Boolean {
        // Example: "体验已过期" matches directly, and "试用体验用完" matches through the 体验 plus 用完 pair.
        // "时长不够" contains 时长 but none of 耗尽, 不足, 过期 or 用完, so it returns false.
        val u = message.trim()
        if (u.isEmpty()) return false
        return u.contains("体验时长") ||
            u.contains("时长耗尽") ||
            u.contains("时长不足") ||
            u.contains("时长已用完") ||
            u.contains("体验已过期") ||
            ((u.contains("体验") || u.contains("时长")) &&
                (u.contains("耗尽") || u.contains("不足") || u.contains("过期") || u.contains("用完")))
    }

    /**
     * 动态加载失败：
     * 体验时长不足 → 拦截对话框；其它错误 → Toast。
     */
    fun showDynamicLoadFailureUi(message: String) {
        // Does nothing when the fragment is not attached, because both the Toast and the dialog
        // need its context.
        if (!isAdded) return
        // An empty server message is replaced with 动态加载失败 before it is classified.
        val t = message.ifEmpty { "动态加载失败" }
        if (isExperienceDurationBlockedMessage(t)) {
            resolveAndShowDynamicBlockDialog(forceDurationEmpty = true, fallbackMessage = t)
        } else {
            dismissDynamicBlockDialog()
            Toast.makeText(requireContext(), t, Toast.LENGTH_SHORT).show()
        }
    }

    private fun dismissDynamicBlockDialog() {
        dynamicBlockDialog?.dismiss()
        dynamicBlockDialog = null
    }

    /**
     * 拉取用户信息、好友列表和兑换规则后判断是否需要拦截动态页。
     * @param forceDurationEmpty 为 true 时按体验时长已耗尽处理。
     * @param fallbackMessage 无需拦截时用作 Toast 的提示；文案本身也参与体验时长判断。
     */
    private fun resolveAndShowDynamicBlockDialog(
        forceDurationEmpty: Boolean = false,
        fallbackMessage: String? = null
    ) {
        // The three requests run one after another on IO. The binding and the tab are checked
        // again after them, because the user may have left or switched tabs in the meantime.
        if (_binding == null || currentTab != 0) return
        viewLifecycleOwner.lifecycleScope.launch {
            val userRes = withContext(Dispatchers.IO) { fetchUserInfo() }
            val friendRes = withContext(Dispatchers.IO) { friendListResult() }
            val ruleRes = withContext(Dispatchers.IO) { exchangeRulesResult() }
            if (_binding == null || currentTab != 0) return@launch
            // A failed user request leaves the star count and duration at 0. A failed friend
            // request passes a null friend count, which is not the same as 0, to
            // resolveDynamicBlockReason.
            val userOk = userRes.code >= 0 && userRes.decryptedData.isNotEmpty()
            val root = if (userOk) UserProfileMetrics.parseUserInfoRoot(userRes.decryptedData) else null
            val starCount = root?.let { UserProfileMetrics.parseStarCount(it) } ?: 0
            val durationSec = root?.let { UserProfileMetrics.parseExperienceDurationSeconds(it) } ?: 0L
            val friendCount = if (friendRes.code >= 0 && friendRes.decryptedData.isNotEmpty()) {
                UserProfileMetrics.countFriends(friendRes.decryptedData)
            } else {
                null
            }
            val (dayAmount, timeAmount) = if (ruleRes.code >= 0 && ruleRes.decryptedData.isNotEmpty()) {
                UserProfileMetrics.parseExchangeRules(ruleRes.decryptedData)
            } else {
                // Without exchange rules, 10 and 1 are passed as dayAmount and timeAmount to the
                // redeem prompt.
                10 to 1
            }
            // The duration counts as used up if the caller forces it or if the message reads as a
            // duration block.
            val durationEmpty = forceDurationEmpty || isExperienceDurationBlockedMessage(fallbackMessage ?: "")
            val reason = UserProfileMetrics.resolveDynamicBlockReason(starCount, durationSec, friendCount, durationEmpty)
            if (reason == UserProfileMetrics.DynamicBlockReason.NONE) {
                dismissDynamicBlockDialog()
                // When no block applies, the original message, if there was one, is shown as a
                // Toast instead.
                if (!fallbackMessage.isNullOrBlank()) {
                    Toast.makeText(
                        requireContext(),
                        fallbackMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return@launch
            }
            showDynamicBlockDialog(reason, starCount, dayAmount, timeAmount)
        }
    }

    private fun showDynamicBlockDialog(
        reason: DynamicBlockReason,
        starCount: Int,
        dayAmount: Int,
        timeAmount: Int
    ) {
        // Checked again because this may run after a coroutine resumes. Any earlier dialog is
        // dismissed first, so dynamicBlockDialog refers to at most one dialog.
        if (_binding == null || currentTab != 0) return
        val ctx = context ?: return
        dismissDynamicBlockDialog()

        val dialogView =
            LayoutInflater.from(ctx).inflate(R.layout.dialog_confirm_simple, null)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancel)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btnConfirm)

        // Each reason sets its own title, message and button labels on the shared layout.
        // NO_DURATION_HAS_STARS builds its message from the star count and the exchange amounts.
        when (reason) {
            DynamicBlockReason.NO_FRIENDS -> {
                tvTitle.text = "你当前暂无好友"
                tvMessage.text = "输入Ta的半径号和邀请码即可成为好友，邀请朋友一起来玩吧"
                btnCancel.text = "我知道了"
                btnConfirm.text = "去加好友"
            }
            DynamicBlockReason.NO_DURATION_NO_STARS -> {
                tvTitle.text = "你的体验时长已耗尽"
                tvMessage.text = "您当前的星星数量为0，可通过发动态获取星星。"
                btnCancel.text = "查看规则"
                btnConfirm.text = "去发动态"
            }
            DynamicBlockReason.NO_DURATION_HAS_STARS -> {
                tvTitle.text = "你的体验时长已耗尽"
                tvMessage.text = UserProfileMetrics.buildRedeemPromptMessage(
                    starCount,
                    dayAmount,
                    timeAmount
                )
                btnCancel.text = "取消"
                btnConfirm.text = "立即兑换"
            }
            // resolveAndShowDynamicBlockDialog returns before NONE reaches here, and this return
            // also keeps an empty dialog from showing.
            DynamicBlockReason.NONE -> return
        }

        val dialog = Dialog(ctx, R.style.Theme_EncryptionDemo_Dialog)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        // Only the no-stars case opens the rules screen from the cancel button. In the other cases
        // the button just closes the dialog.
        btnCancel.setOnClickListener {
            dialog.dismiss()
            if (reason == DynamicBlockReason.NO_DURATION_NO_STARS) {
                startActivity(Intent(requireContext(), StarRulesActivity::class.java))
            }
        }
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            when (reason) {
                DynamicBlockReason.NO_FRIENDS -> {
                    val i = Intent(requireContext(), AddFriendActivity::class.java)
                    i.putExtra("access_token", getAccessToken())
                    startActivity(i)
                }
                DynamicBlockReason.NO_DURATION_NO_STARS -> {
                    val i = Intent(requireContext(), PostDynamicActivity::class.java)
                    i.putExtra("access_token", getAccessToken())
                    startActivity(i)
                }
                DynamicBlockReason.NO_DURATION_HAS_STARS -> {
                    val i = Intent(requireContext(), MembershipActivity::class.java)
                    i.putExtra("access_token", getAccessToken())
                    startActivity(i)
                }
                DynamicBlockReason.NONE -> Unit
            }
        }
        // The identity check stops an older dialog's late dismiss from clearing the reference to a
        // newer dialog.
        dialog.setOnDismissListener {
            if (dynamicBlockDialog === dialog) dynamicBlockDialog = null
        }
        dynamicBlockDialog = dialog
        dialog.show()
        DialogUiHelper.applyCenterDialogWindow(dialog)
    }

    /**
     * @param loadedCount 本页加载到的动态条数；>0 时关闭拦截框，否则弹出拦截框。
     */
    internal fun onDynamicsLoaded(append: Boolean, loadedCount: Int, apiMessage: String? = null) {
        // Only first-page loads decide about the block dialog; appended pages never open or close
        // it. A non-empty page closes the dialog, and an empty one starts the metrics check,
        // forcing the duration case when the API message reads as a duration block.
        if (append) return
        if (loadedCount > 0) {
            dismissDynamicBlockDialog()
            return
        }
        val experienceBlocked = isExperienceDurationBlockedMessage(apiMessage.orEmpty())
        resolveAndShowDynamicBlockDialog(
            forceDurationEmpty = experienceBlocked,
            fallbackMessage = apiMessage
        )
    }

    /**
     * Launches the suspend overload with its arguments swapped, as fetchActivityList does, so it
     * is cancelled together with the view.
     */
    internal fun fetchCircleList(pageNum: Int = 1, append: Boolean = false) {
        viewLifecycleOwner.lifecycleScope.launch {
            fetchCircleList(append, pageNum)
        }
    }

    /**
     * Accepts a number or a numeric string. Anything else, including a non-numeric string, gives
     * null.
     */
    private fun asLong(el: JsonElement?): Long? {
        if (el == null || !el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        return when {
            p.isNumber -> p.asLong
            p.isString -> p.asString?.toLongOrNull()
            else -> null
        }
    }

    private fun parseCommentVo(obj: JsonObject, fallbackParentId: Long?): CommentItem? {
        // A comment with neither id nor commentId yields null, and both callers drop such entries.
        val commentId = asLong(obj.get("id")) ?: asLong(obj.get("commentId")) ?: return null
        // A missing or non-primitive circleId becomes 0, and so does a string that cannot be
        // parsed.
        val circleId = obj.get("circleId")?.let {
            when {
                it.isJsonPrimitive && it.asJsonPrimitive.isNumber -> it.asJsonPrimitive.asLong
                it.isJsonPrimitive && it.asJsonPrimitive.isString ->
                    it.asJsonPrimitive.asString?.toLongOrNull()
                else -> 0L
            }
        } ?: 0L
        // Unlike the activity parsers, these text fields are not trimmed, and the body is read
        // only from context.
        val contentRaw = obj.get("context")?.let { if (it.isJsonPrimitive) it.asJsonPrimitive else null }?.asString ?: ""
        // 评论所在地区取自 area 字段
        val commentArea = obj.get("area")?.let { if (it.isJsonPrimitive) it.asJsonPrimitive else null }?.asString
        val authorNick = obj.get("nickname")?.let { if (it.isJsonPrimitive) it.asJsonPrimitive else null }?.asString
            ?: "未知用户"
        val avatar = obj.get("profilePicture")?.let { if (it.isJsonPrimitive) it.asJsonPrimitive else null }?.asString
        val vdSnap = obj.get("remark")?.let { if (it.isJsonPrimitive) it.asJsonPrimitive else null }?.asString
        val cUid = strOrNum(obj.get("userId"))

        val replyNick = obj.get("replyNickname")?.let { if (it.isJsonPrimitive) it.asJsonPrimitive else null }?.asString
        val replyAvatar = obj.get("replyProfilePicture")?.let { if (it.isJsonPrimitive) it.asJsonPrimitive else null }?.asString
        val replySnap = obj.get("replyRemark")?.let { if (it.isJsonPrimitive) it.asJsonPrimitive else null }?.asString
        val replyUid = strOrNum(obj.get("replyUserId"))

        // A fallbackParentId, when given, wins, so a nested comment's position in the JSON decides
        // its parent. Top-level comments keep whatever parentId the JSON has.
        val parentIdResolved = fallbackParentId
            ?: obj.get("parentId")?.let {
                when {
                    it.isJsonPrimitive && it.asJsonPrimitive.isNumber -> it.asJsonPrimitive.asLong
                    it.isJsonPrimitive && it.asJsonPrimitive.isString ->
                        it.asJsonPrimitive.asString?.toLongOrNull()
                    else -> null
                }
            }
        val timeText = TimeFormatUtils.commentTimeFromJson(obj)

        return CommentItem(
            id = commentId,
            circleId = circleId,
            context = contentRaw,
            area = commentArea,
            nickname = authorNick,
            profilePicture = avatar,
            remark = vdSnap,
            userId = cUid,
            replyNickname = replyNick,
            replyProfilePicture = replyAvatar,
            replyRemark = replySnap,
            replyUserId = replyUid,
            parentId = parentIdResolved,
            commentTime = timeText
        )
    }

    /**
     * A numeric value becomes its Number text and a string stays as given, so ids can be compared
     * as strings later.
     */
    private fun strOrNum(el: JsonElement?): String? {
        if (el == null || !el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        return when {
            p.isString -> p.asString
            p.isNumber -> p.asNumber.toString()
            else -> null
        }
    }


    /**
     * 解析并显示动态列表
     * @param decryptedJson 解密后的 JSON 字符串
     * @return 解析到的动态总数
     */
    internal fun parseAndDisplayDynamics(decryptedJson: String, append: Boolean = false): Int {
        // Returns how many posts were handed to the adapter, which onDynamicsLoaded uses. It
        // returns 0 when the list key is missing or on any exception, leaving the adapter
        // untouched, and also when no record has a name or content, after setting or appending an
        // empty list.
        try {
            val jsonObj = Gson().fromJson(decryptedJson, JsonObject::class.java)
            
            // 尝试获取分页信息
            val current = jsonObj.get("current")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
            // The server's current page replaces the requested one, so the next load asks for
            // current + 1.
            if (current != null) currentPage = current
            
            val pages = jsonObj.get("pages")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
            if (pages != null) totalPages = pages
            
            // 尝试获取动态列表 - 后端可能使用不同的 key
            val dynamics = jsonObj.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: jsonObj.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: jsonObj.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
            
            if (dynamics != null) {
                val dynamicItems = mutableListOf<DynamicItem>()
                
                dynamics.forEach { dynamicElement ->
                    if (dynamicElement.isJsonObject) {
                        val dynamic = dynamicElement.asJsonObject
                        
                        // 解析用户信息 - 优先 nickname，兼容 userName
                        val userName = dynamic.get("nickname")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: dynamic.get("userName")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                        val remark = dynamic.get("remark")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: dynamic.get("friendRemark")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                        // Gson's asInt also parses a numeric string, so the string fallback is
                        // reached only when asInt gave nothing.
                        val userId = dynamic.get("userId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                            ?: dynamic.get("userId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.toIntOrNull()
                        // 优先 profilePicture，也兼容 avatar
                        val avatarUrl = dynamic.get("profilePicture")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: dynamic.get("avatar")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                        
                        // 解析内容 - 优先 context
                        val contentText = dynamic.get("context")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: dynamic.get("content")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: dynamic.get("text")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: dynamic.get("description")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: ""
                        
                        // 解析时间：createTime / postTime / time
                        val createTime = dynamic.get("createTime")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: dynamic.get("postTime")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: dynamic.get("time")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: ""

                        // commentCount falls back to sum for the total that is shown, while sum
                        // alone drives remainingCommentSum and with it the expand link. Example:
                        // commentCount 12 and sum 4 show 12 and offer 展开剩余4条评论.
                        val serverCommentCount = dynamic.get("commentCount")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                            ?: dynamic.get("sum")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                            ?: 0
                        val commentSum = dynamic.get("sum")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt ?: 0
                        val thumbsUpCount = dynamic.get("thumbsupSum")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                            ?: dynamic.get("likeCount")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                            ?: 0
                        // bindLikeState treats the value 1 as liked and any other value as not
                        // liked.
                        val thumbsUpStatus = dynamic.get("thumbsupStatus")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt ?: 0
                        // Parsed as Int, then widened to Long for DynamicItem. A string that is
                        // not a number leaves the post without an id.
                        val dynamicId = dynamic.get("id")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                            ?: dynamic.get("id")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.toIntOrNull()
                        
                        // 解析图片列表：支持 pictureList / images / pictures / photoList，支持 JSON 数组或 JSON 字符串
                        val imageUrls = mutableListOf<String>()
                        var pictureElement = dynamic.get("pictureList")
                        if (pictureElement != null && pictureElement.isJsonArray) {
                            pictureElement.asJsonArray.forEach { elem ->
                                when {
                                    elem.isJsonPrimitive -> elem.asJsonPrimitive.asString?.takeIf { it.isNotEmpty() }?.let { imageUrls.add(it) }
                                    elem.isJsonObject -> {
                                        val urlObj = elem.asJsonObject
                                        (urlObj.get("url")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                                            ?: urlObj.get("imageUrl")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString)
                                            ?.takeIf { it.isNotEmpty() }?.let { imageUrls.add(it) }
                                    }
                                }
                            }
                        } else if (pictureElement != null && pictureElement.isJsonPrimitive) {
                            val pictureListStr = pictureElement.asJsonPrimitive.asString
                            if (pictureListStr.isNotEmpty() && pictureListStr != "null") {
                                try {
                                    val pictureArray = Gson().fromJson(pictureListStr, JsonArray::class.java)
                                    pictureArray.forEach { elem ->
                                        if (elem.isJsonPrimitive) {
                                            elem.asJsonPrimitive.asString?.takeIf { it.isNotEmpty() }?.let { imageUrls.add(it) }
                                        }
                                    }
                                } catch (e: Exception) {
                                    // A pictureList string that is not valid JSON is read as
                                    // comma-separated URLs instead.
                                    pictureListStr.split(",").forEach { url ->
                                        url.trim().takeIf { it.isNotEmpty() }?.let { imageUrls.add(it) }
                                    }
                                }
                            }
                        }
                        // images, pictures and photoList are tried only when pictureList gave
                        // nothing, and the first of them that holds an array is used.
                        if (imageUrls.isEmpty()) {
                            val images = dynamic.get("images")?.takeIf { it.isJsonArray }?.asJsonArray
                                ?: dynamic.get("pictures")?.takeIf { it.isJsonArray }?.asJsonArray
                                ?: dynamic.get("photoList")?.takeIf { it.isJsonArray }?.asJsonArray
                            images?.forEach { imgElement ->
                                when {
                                    imgElement.isJsonPrimitive -> imgElement.asJsonPrimitive.asString?.takeIf { it.isNotEmpty() }?.let { imageUrls.add(it) }
                                    imgElement.isJsonObject -> {
                                        val imgObj = imgElement.asJsonObject
                                        (imgObj.get("url")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                                            ?: imgObj.get("imageUrl")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString)
                                            ?.takeIf { it.isNotEmpty() }?.let { imageUrls.add(it) }
                                    }
                                }
                            }
                        }
                        
                        val commentList = mutableListOf<CommentItem>()
                        val commentVoList = dynamic.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray

                        // 解析评论：一级评论及其下最多两层 commentVoList
                        commentVoList?.forEach { commentElement ->
                            if (commentElement.isJsonObject) {
                                val topObj = commentElement.asJsonObject
                                val topComment = parseCommentVo(topObj, null)
                                if (topComment != null) {
                                    commentList.add(topComment)
                                    val replies = topObj.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray
                                    // Only object entries are counted, so the debug log reports
                                    // the replies that were actually considered.
                                    val replyCount = replies?.count { it.isJsonObject } ?: 0
                                    if (replyCount > 0) {
                                        replies!!.forEach { replyElement ->
                                            if (replyElement.isJsonObject) {
                                                val replyObj = replyElement.asJsonObject
                                                val reply = parseCommentVo(replyObj, topComment.id)
                                                if (reply != null) {
                                                    commentList.add(reply)
                                                    replyObj.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { nestedElement ->
                                                        if (nestedElement.isJsonObject) {
                                                            parseCommentVo(nestedElement.asJsonObject, reply.id)?.let { commentList.add(it) }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        LogCollector.addLog("Home", "动态 id=$dynamicId 一级评论 id=${topComment.id} 下解析到 $replyCount 条二级评论", LogCollector.LogLevel.DEBUG)
                                    } else if (serverCommentCount > commentVoList.size() && dynamicId != null) {
                                        LogCollector.addLog("Home", "动态 id=$dynamicId 一级评论 id=${topComment.id}: 对象内无 commentVoList 或为空 (接口 commentCount=$serverCommentCount，需后端在该条下返回 commentVoList 才能显示二级)", LogCollector.LogLevel.WARN)
                                    }
                                }
                            }
                        }

                        val recordCommentCount = dynamic.get("commentCount")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                        if (commentVoList != null && dynamicId != null) {
                            LogCollector.addLog("Home", "动态 id=$dynamicId 评论: 一级 ${commentVoList.size()} 条, 共解析 ${commentList.size} 条 (record.commentCount=${recordCommentCount ?: "无"})", LogCollector.LogLevel.DEBUG)
                        }

                        val likers = LikerUiHelper.parseLikers(dynamic)
                        val isSysUser = OfficialAccountUi.parseIsSysUser(dynamic)
                        val personality = OfficialAccountUi.parsePersonality(dynamic)

                        // 如果至少有用户名或内容，就添加到列表
                        if (!userName.isNullOrEmpty() || contentText.isNotEmpty()) {
                            // A record with neither a name nor content is skipped, so the returned
                            // count can be lower than the array size.
                            dynamicItems.add(
                                DynamicItem(
                                    id = dynamicId?.toLong(),
                                    nickname = userName ?: "未知用户",
                                    remark = remark,
                                    avatar = avatarUrl,
                                    content = contentText,
                                    postTime = createTime,
                                    images = imageUrls,
                                    userId = userId,
                                    comments = commentList,
                                    commentSum = serverCommentCount,
                                    remainingCommentSum = commentSum,
                                    likeSum = thumbsUpCount,
                                    thumbsupStatus = thumbsUpStatus,
                                    likers = likers,
                                    isSysUser = isSysUser,
                                    personality = personality
                                )
                            )
                        }
                    }
                }
                
                // 根据是否为加载更多更新列表
                if (append) {
                    dynamicsAdapter.appendDynamics(dynamicItems)
                    LogCollector.addLog("Home", "加载更多 ${dynamicItems.size} 条，当前页 $currentPage/$totalPages", LogCollector.LogLevel.SUCCESS)
                } else {
                    dynamicsAdapter.setDynamics(dynamicItems)
                    LogCollector.addLog("Home", "解析到 ${dynamicItems.size} 条动态，共 $totalPages 页", LogCollector.LogLevel.SUCCESS)
                }
                return dynamicItems.size
            } else {
                LogCollector.addLog("Home", "未找到动态列表数组，可用键: ${jsonObj.keySet()}", LogCollector.LogLevel.WARN)
            }
        } catch (e: Exception) {
            LogCollector.addLog("Home", "解析动态列表异常: ${e.message}", LogCollector.LogLevel.ERROR)
            e.printStackTrace()
        }
        return 0
    }

    /**
     * A flat comment model for activity rows. Nesting is expressed only through parentId, and null
     * or 0 means top-level.
     */
    data class ActivityCommentItem(
        val id: Long? = null,
        val parentId: Long? = null,
        val nickname: String,
        val remark: String? = null,
        val profilePicture: String?,
        val context: String,
        val commentTime: String?,
        val area: String?,
        val userId: String? = null  // 评论者用户ID，用于点击头像跳转详情
    )

    /**
     * Popups, the block dialog and the decor-view listener are released before super, and the
     * binding is cleared last.
     */
    override fun onDestroyView() {
        dismissDynamicBlockDialog()
        stopCommentBarImeWatch()
        homeMorePopup?.dismiss()
        homeMorePopup = null
        homePopupManager?.dismiss()
        homePopupManager = null

        super.onDestroyView()

        _binding = null
    }

    /**
     * The remark takes priority through FriendDisplayName, and 用户 is used when both the remark and
     * the nickname resolve to empty.
     */
    private fun activityCommentDisplayName(comment: ActivityCommentItem): String {
        val name = FriendDisplayName.resolve(comment.remark, comment.nickname)
        return name.ifEmpty { "用户" }
    }

    /**
     * A non-numeric or non-positive id becomes null, and openFriendDetail turns null into a Toast.
     */
    private fun parseUserIdFromComment(userId: String?): Int? {
        return userId?.trim()?.toIntOrNull()?.takeIf { it > 0 }
    }

    /**
     * Rejects a null or non-positive id with a Toast. Otherwise it opens the friend screen with
     * the id and a freshly resolved token.
     */
    internal fun openFriendDetail(userId: Int?) {
        if (userId == null || userId <= 0) {
            Toast.makeText(requireContext(), "无法获取用户ID", Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(Intent(requireContext(), FriendDetailActivity::class.java).apply {
            putExtra("user_id", userId)
            putExtra("access_token", getAccessToken())
        })
    }

    /** 评论行点击：头像跳转；点击回复内容触发回复；可选长按删除 */
    private fun setupCommentItemClicks(
        commentBinding: ItemCommentBinding,
        userId: String?,
        onReply: () -> Unit,
        onDelete: (() -> Unit)? = null
    ) {
        // Called for every freshly inflated comment row. The root's click is cleared so that only
        // the avatar and the text react.
        AvatarImageUtils.prepareCircleAvatar(commentBinding.ivCommentAvatar)
        commentBinding.root.setOnClickListener(null)
        commentBinding.root.isClickable = false
        commentBinding.ivCommentAvatar.setOnClickListener {
            openFriendDetail(parseUserIdFromComment(userId))
        }
        // 仅点击评论文字触发回复；点击整行无事件
        commentBinding.tvCommentText.setOnClickListener {
            onReply()
        }
        commentBinding.tvCommentText.isClickable = true
        // 可删除评论：长按评论文字触发删除
        if (onDelete != null) {
            commentBinding.tvCommentText.isLongClickable = true
            commentBinding.tvCommentText.setOnLongClickListener {
                onDelete()
                true
            }
        } else {
            commentBinding.tvCommentText.isLongClickable = false
            commentBinding.tvCommentText.setOnLongClickListener(null)
        }
    }


    /**
     * An immutable row model; the adapter replaces an item with copy when its sign-up state or
     * comments change. registeredNum and totalNum feed the count text, remainingReplySum the
     * expand link, and commentSum the comment counter.
     */
    data class ActivityItem(
        val id: Long? = null,
        val nickname: String,
        val remark: String? = null,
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
        val comments: List<ActivityCommentItem> = emptyList(),
        val userId: Int? = null,
        val isSignedUpByMe: Boolean = false,
        val signUpDeadlinePassed: Boolean = false,
        val remainingReplySum: Int = 0,
        val commentSum: Int = 0,
        val isSysUser: Int = 0
    )

    // Activity 适配器
    inner class ActivityListAdapter : RecyclerView.Adapter<ActivityListAdapter.ActivityViewHolder>() {
        /**
         * The adapter's only data source. Every update replaces an element and notifies just that
         * position or range.
         */
        private val activities = mutableListOf<ActivityItem>()
        var onCommentClick: ((ActivityItem) -> Unit)? = null
        var onReplyToActivityCommentClick: ((ActivityItem, ActivityCommentItem) -> Unit)? = null
        var onSignUpClick: ((ActivityItem) -> Unit)? = null
        var onDeleteActivityCommentClick: ((ActivityItem, ActivityCommentItem) -> Unit)? = null
        var onExpandRemainingReplies: ((ActivityItem) -> Unit)? = null
        /**
         * Ids of activities whose remaining replies have been fetched. setActivities clears it and
         * appendActivities keeps it.
         */
        private val expandedActivityReplyIds = mutableSetOf<Long>()

        fun setActivities(newList: List<ActivityItem>) {
            activities.clear()
            activities.addAll(newList)
            expandedActivityReplyIds.clear()
            notifyDataSetChanged()
        }

        /**
         * Uses a range insert so rows already shown keep their state. An empty page does nothing.
         */
        fun appendActivities(newList: List<ActivityItem>) {
            if (newList.isEmpty()) return
            val start = activities.size
            activities.addAll(newList)
            notifyItemRangeInserted(start, newList.size)
        }

        /** 用新的 comments 替换该活动的评论，剩余回复数清零，并记为已展开。 */
        fun updateCommentsAndExpandForActivity(activityId: Long, newComments: List<ActivityCommentItem>) {
            // Items without an id never match, so such rows cannot be expanded.
            val index = activities.indexOfFirst { it.id != null && it.id == activityId }
            if (index < 0) return
            activities[index] = activities[index].copy(comments = newComments, remainingReplySum = 0)
            expandedActivityReplyIds.add(activityId)
            notifyItemChanged(index)
        }

        /** 报名/取消报名后只更新该条活动的报名人数、名单与 isSignedUpByMe，并刷新该项 */
        fun updateSignUpState(activityId: Long, isSignedUpByMe: Boolean, currentUserNickname: String? = null) {
            val index = activities.indexOfFirst { it.id != null && it.id == activityId }
            if (index < 0) return
            val item = activities[index]
            // Example: 3 registered plus a sign-up gives 4, and a cancel at 0 stays 0. The names
            // change only when a nickname is given, and adding skips a nickname already in the
            // list.
            val newRegisteredNum = (item.registeredNum + if (isSignedUpByMe) 1 else -1).coerceAtLeast(0)
            val newNames = when {
                currentUserNickname.isNullOrEmpty() -> item.registeredNames
                isSignedUpByMe -> {
                    if (item.registeredNames.contains(currentUserNickname)) item.registeredNames
                    else item.registeredNames + currentUserNickname
                }
                else -> item.registeredNames.filter { it != currentUserNickname }
            }
            activities[index] = item.copy(
                registeredNum = newRegisteredNum,
                registeredNames = newNames,
                isSignedUpByMe = isSignedUpByMe
            )
            notifyItemChanged(index)
        }

        /** 只追加一条新评论到该活动（已有同 id 的评论则忽略），并刷新该项 */
        fun appendCommentToActivity(activityId: Long?, newComment: ActivityCommentItem) {
            if (activityId == null) return
            // The append is skipped when a comment with the same id already exists. Two null ids
            // count as equal here.
            val index = activities.indexOfFirst { it.id == activityId }
            if (index < 0) return
            val item = activities[index]
            if (item.comments.any { it.id == newComment.id }) return
            activities[index] = item.copy(comments = item.comments + newComment)
            notifyItemChanged(index)
        }

        /** 删除评论后只从该活动列表中移除该条评论并刷新该项 */
        fun removeCommentFromActivity(activityId: Long?, commentId: Long) {
            if (activityId == null) return
            val index = activities.indexOfFirst { it.id == activityId }
            if (index < 0) return
            val item = activities[index]
            val newComments = item.comments.filter { it.id != commentId }
            activities[index] = item.copy(comments = newComments)
            notifyItemChanged(index)
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
            val binding = ItemActivityBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            AvatarImageUtils.prepareCircleAvatar(binding.ivAvatar)
            // Image taps are wired once per view holder at creation, not on every bind.
            binding.rvImages.setOnImageClickListener(ImageViewerLauncher(parent))
            return ActivityViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
            holder.bind(activities[position])
        }

        override fun getItemCount(): Int = activities.size

        inner class ActivityViewHolder(private val binding: ItemActivityBinding) : RecyclerView.ViewHolder(binding.root) {
            /**
             * Rebuilds the whole row from the item on every bind, including freshly inflated
             * comment rows, because views are recycled across items.
             */
            fun bind(item: ActivityItem) {
                binding.tvNickname.text = FriendDisplayName.resolve(item.remark, item.nickname)
                OfficialAccountUi.applyFeedAuthorStyle(
                    binding.flAvatar,
                    binding.tvNickname,
                    binding.ivOfficialBadge,
                    item.isSysUser
                )
                binding.tvPostTime.text = formatPostTimeForActivity(item.postTime)

                AvatarImageUtils.prepareCircleAvatar(binding.ivAvatar)
                // Without an avatar URL, the tag and drawable are cleared so a recycled row does
                // not keep the previous item's avatar.
                if (!item.avatar.isNullOrEmpty()) loadAvatarForActivity(binding.ivAvatar, item.avatar)
                else {
                    binding.ivAvatar.tag = null
                    binding.ivAvatar.setImageDrawable(null)
                    AvatarImageUtils.applyAvatarPlaceholder(binding.ivAvatar)
                }
                binding.flAvatar.setOnClickListener { openFriendDetail(item.userId) }
                binding.ivAvatar.setOnClickListener { openFriendDetail(item.userId) }
                binding.tvTitle.text = item.title
                if (item.content.isNotEmpty()) {
                    binding.tvContent.visibility = View.VISIBLE
                    binding.tvContent.text = item.content
                } else binding.tvContent.visibility = View.GONE
                binding.rvImages.bindImages(item.images)
                binding.tvStartTime.text = formatActivityTime(item.startTime)
                binding.tvEndTime.text = formatActivityTime(item.endTime)
                binding.tvDestination.text = item.destination
                binding.tvCost.text = item.cost
                binding.tvCount.text = "${item.registeredNum} / ${item.totalNum}"

                if (item.registeredNames.isNotEmpty()) {
                    binding.tvRegistered.visibility = View.VISIBLE
                    binding.tvRegistered.text = item.registeredNames.joinToString("、") + " 已报名"
                } else binding.tvRegistered.visibility = View.GONE

                // Example: with status 已开始 and the deadline passed, a signed-up user sees an
                // enabled 已报名 button, and anyone else sees a disabled 报名已截止. 已结束 and 已取消 show the
                // status itself, disabled.
                val isEnded = item.status == "已结束" || item.status == "已取消"
                // 未开始/已开始时可点击；报名截止后仅已报名者可点击；其余状态一律禁用
                val signupEnabledByStatus =
                    !isEnded && (item.status == "未开始" || item.status == "已开始")
                val canSignUp = signupEnabledByStatus && (!item.signUpDeadlinePassed || item.isSignedUpByMe)
                binding.btnSignUp.text = when {
                    isEnded -> item.status
                    item.signUpDeadlinePassed && !item.isSignedUpByMe -> "报名已截止"
                    item.isSignedUpByMe -> "已报名"
                    else -> "报名"
                }
                binding.btnSignUp.isEnabled = canSignUp
                binding.btnSignUp.alpha = if (canSignUp) 1f else 0.6f

                binding.tvCommentCount.text = item.commentSum.toString()
                binding.tvCommentCount.visibility = View.VISIBLE
                binding.btnComment.setOnClickListener { onCommentClick?.invoke(item) }
                // The click re-checks the canSignUp value captured at this bind, so a disabled row
                // cannot start a sign-up.
                binding.btnSignUp.setOnClickListener {
                    if (canSignUp) onSignUpClick?.invoke(item)
                }

                binding.layoutComments.removeAllViews()
                if (item.comments.isNotEmpty()) {
                    binding.layoutComments.visibility = View.VISIBLE
                    val allReplies = item.comments
                    // 顶层评论：parentId 为空或为 0
                    val topLevel = allReplies.filter { it.parentId == null || it.parentId == 0L }
                    // Rows are drawn in three levels: top-level comments, then children whose
                    // parentId equals the top comment's id, then their children, each level
                    // indented a further 24dp. Deeper comments, or comments whose parent is
                    // absent, are not drawn.
                    topLevel.forEach { reply ->
                        val commentBinding = ItemCommentBinding.inflate(LayoutInflater.from(binding.root.context), binding.layoutComments, false)
                        commentBinding.tvCommentText.text = "${activityCommentDisplayName(reply)}: ${reply.context}"
                        commentBinding.tvCommentArea.text = reply.area?.takeIf { it.isNotEmpty() } ?: ""
                        commentBinding.tvCommentTime.text = TimeFormatUtils.formatCommentTimeDisplay(reply.commentTime)
                        if (!reply.profilePicture.isNullOrEmpty()) loadAvatarForActivity(commentBinding.ivCommentAvatar, reply.profilePicture)
                        // Ownership is compared as strings, and only the current user's own rows
                        // get the long-press delete.
                        val isOwn1 = reply.userId != null && reply.userId == DynamicDetailActivity.currentUserIdForDelete?.toString()
                        setupCommentItemClicks(commentBinding, reply.userId, {
                            onReplyToActivityCommentClick?.invoke(item, reply)
                        }, if (isOwn1) { { onDeleteActivityCommentClick?.invoke(item, reply) } } else null)
                        binding.layoutComments.addView(commentBinding.root)

                        val subReplies = allReplies.filter { it.parentId == reply.id }
                        val indentPx = (24 * binding.root.resources.displayMetrics.density).toInt()
                        subReplies.forEach { subReply ->
                            val subBinding = ItemCommentBinding.inflate(LayoutInflater.from(binding.root.context), binding.layoutComments, false)
                            subBinding.root.setPadding(subBinding.root.paddingLeft + indentPx, subBinding.root.paddingTop, subBinding.root.paddingRight, subBinding.root.paddingBottom)
                            subBinding.tvCommentText.text = "${activityCommentDisplayName(subReply)}: ${subReply.context}"
                            subBinding.tvCommentArea.text = subReply.area?.takeIf { it.isNotEmpty() } ?: ""
                            subBinding.tvCommentTime.text = TimeFormatUtils.formatCommentTimeDisplay(subReply.commentTime)
                            if (!subReply.profilePicture.isNullOrEmpty()) loadAvatarForActivity(subBinding.ivCommentAvatar, subReply.profilePicture)
                            val isOwn2 = subReply.userId != null && subReply.userId == DynamicDetailActivity.currentUserIdForDelete?.toString()
                            setupCommentItemClicks(subBinding, subReply.userId, {
                                onReplyToActivityCommentClick?.invoke(item, subReply)
                            }, if (isOwn2) { { onDeleteActivityCommentClick?.invoke(item, subReply) } } else null)
                            binding.layoutComments.addView(subBinding.root)

                            val subSubReplies = allReplies.filter { it.parentId == subReply.id }
                            subSubReplies.forEach { subSubReply ->
                                val subSubBinding = ItemCommentBinding.inflate(LayoutInflater.from(binding.root.context), binding.layoutComments, false)
                                subSubBinding.root.setPadding(subSubBinding.root.paddingLeft + indentPx * 2, subSubBinding.root.paddingTop, subSubBinding.root.paddingRight, subSubBinding.root.paddingBottom)
                                subSubBinding.tvCommentText.text = "${activityCommentDisplayName(subSubReply)}: ${subSubReply.context}"
                                subSubBinding.tvCommentArea.text = subSubReply.area?.takeIf { it.isNotEmpty() } ?: ""
                                subSubBinding.tvCommentTime.text = TimeFormatUtils.formatCommentTimeDisplay(subSubReply.commentTime)
                                if (!subSubReply.profilePicture.isNullOrEmpty()) loadAvatarForActivity(subSubBinding.ivCommentAvatar, subSubReply.profilePicture)
                                val isOwn3 = subSubReply.userId != null && subSubReply.userId == DynamicDetailActivity.currentUserIdForDelete?.toString()
                                setupCommentItemClicks(subSubBinding, subSubReply.userId, {
                                    onReplyToActivityCommentClick?.invoke(item, subSubReply)
                                }, if (isOwn3) { { onDeleteActivityCommentClick?.invoke(item, subSubReply) } } else null)
                                binding.layoutComments.addView(subSubBinding.root)
                            }
                        }
                    }
                    // 未展开时显示"展开剩余N条评论"
                    if (item.id != null && item.remainingReplySum > 0 && !expandedActivityReplyIds.contains(item.id)) {
                        // Shown only while replies remain and the activity has not been expanded.
                        // updateCommentsAndExpandForActivity sets both conditions, which removes
                        // the link.
                        val expandTv = TextView(binding.root.context).apply {
                            text = "展开剩余${item.remainingReplySum}条评论"
                            setTextColor(binding.root.context.getColor(com.syrotro.app.R.color.membership_orange))
                            textSize = 12f
                            setPadding(0, (8 * binding.root.resources.displayMetrics.density).toInt(), 0, 0)
                            setOnClickListener { onExpandRemainingReplies?.invoke(item) }
                        }
                        binding.layoutComments.addView(expandTv)
                    }
                } else {
                    binding.layoutComments.visibility = View.GONE
                }
            }

            // 报名按钮点击：仅在允许报名时回调
            @Suppress("UNUSED_PARAMETER")
            private fun onSignUpClicked(enabled: Boolean, adapter: ActivityListAdapter, activity: ActivityItem, view: View) {
                if (enabled) {
                    adapter.onSignUpClick?.invoke(activity)
                }
            }
            
            /**
             * Falls back to the raw string when TimeFormatUtils cannot parse it or throws.
             */
            private fun formatPostTimeForActivity(timeStr: String): String {
                if (timeStr.isEmpty()) return ""
                return try {
                    val date = parseTimeStringForActivity(timeStr)
                    if (date != null) {
                        val displayFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                        displayFormat.format(date)
                    } else {
                        timeStr
                    }
                } catch (e: Exception) {
                    timeStr
                }
            }
            
            private fun formatActivityTime(timeStr: String): String {
                if (timeStr.isEmpty()) return ""
                return try {
                    val date = parseTimeStringForActivity(timeStr)
                    if (date != null) {
                        val displayFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                        displayFormat.format(date)
                    } else {
                        timeStr
                    }
                } catch (e: Exception) {
                    timeStr
                }
            }

            private fun formatTimeAgoForActivity(timeStr: String): String {
                return TimeFormatUtils.formatTimeAgo(timeStr)
            }
            
            private fun parseTimeStringForActivity(timeStr: String): Date? {
                return TimeFormatUtils.parseTimeToDate(timeStr)
            }
            
            /**
             * Launches in the fragment's view scope rather than in anything tied to the row, so a
             * load can finish after the row has been recycled.
             */
            private fun loadAvatarForActivity(imageView: ImageView, url: String) {
                AvatarImageUtils.prepareCircleAvatar(imageView)
                viewLifecycleOwner.lifecycleScope.launch {
                    loadActivityAvatar(url, imageView)
                }
            }
        }
    }

    // 评论数据模型
    data class CommentItem(
        val id: Long,
        val circleId: Long,
        val context: String,
        val area: String?,
        val nickname: String,
        val profilePicture: String?,
        val remark: String?,
        val userId: String?,
        val replyNickname: String?,
        val replyProfilePicture: String?,
        val replyRemark: String?,
        val replyUserId: String?,
        val parentId: Long?,
        val commentTime: String?
    ) {
        /**
         * 0 is treated like null, so a comment with parentId 0 counts as top-level.
         */
        fun isReply(): Boolean {
            return parentId != null && parentId != 0L
        }
    }
    
    // Dynamic 数据模型
    data class DynamicItem(
        val id: Long? = null,
        val nickname: String,
        val remark: String? = null,
        val avatar: String?,
        val content: String,
        val postTime: String,
        val images: List<String>,
        val userId: Int?,
        val comments: List<CommentItem> = emptyList(),
        val commentSum: Int = 0,  // 总评论数
        val remainingCommentSum: Int = 0,  // 剩余评论数
        val likeSum: Int = 0,  // 点赞总数
        val thumbsupStatus: Int = 0,  // 当前用户是否点赞
        val likers: List<LikerUiHelper.LikerInfo> = emptyList(),  // 点赞用户列表
        val isSysUser: Int = 0,  // 是否系统用户
        val personality: String? = null  // User personality
    )

    // Dynamics 适配器
    inner class DynamicsAdapter : RecyclerView.Adapter<DynamicsAdapter.DynamicViewHolder>() {
        /**
         * The adapter's only data source. setDynamics replaces it, and appendDynamics and the
         * update methods patch single positions.
         */
        private val dynamics = mutableListOf<DynamicItem>()
        /**
         * Ids of posts whose remaining comments have been fetched. setDynamics clears it and
         * appendDynamics keeps it.
         */
        private val expandedCommentIds = mutableSetOf<Long>()
        /**
         * Passed to notifyItemChanged so a like toggle rebinds only the like area instead of
         * inflating every comment row again.
         */
        private val payloadLike = "payload_like"
        var onLikeClick: ((DynamicItem) -> Unit)? = null
        var onCommentClick: ((DynamicItem) -> Unit)? = null
        var onExpandRemainingComments: ((DynamicItem) -> Unit)? = null
        var onReplyToCommentClick: ((DynamicItem, CommentItem) -> Unit)? = null
        var onDeleteCommentClick: ((DynamicItem, CommentItem) -> Unit)? = null

        fun setDynamics(newDynamics: List<DynamicItem>) {
            dynamics.clear()
            dynamics.addAll(newDynamics)
            expandedCommentIds.clear()
            notifyDataSetChanged()
        }

        fun appendDynamics(newDynamics: List<DynamicItem>) {
            if (newDynamics.isEmpty()) return
            val start = dynamics.size
            dynamics.addAll(newDynamics)
            notifyItemRangeInserted(start, newDynamics.size)
        }

        /**
         * Sets remainingCommentSum to 0 and records the id, so both the count check and the
         * expanded-set check hide the link.
         */
        fun updateCommentsAndExpand(dynamicId: Long, newComments: List<CommentItem>) {
            val idx = dynamics.indexOfFirst { it.id == dynamicId }
            if (idx < 0) return
            val current = dynamics[idx]
            dynamics[idx] = current.copy(comments = newComments, remainingCommentSum = 0)
            expandedCommentIds.add(dynamicId)
            notifyItemChanged(idx)
        }

        /**
         * Replaces only the like fields and notifies with the like payload, leaving the comment
         * rows as they are.
         */
        fun updateLikeState(
            circleId: Long,
            thumbsupStatus: Int,
            likeSum: Int,
            likers: List<LikerUiHelper.LikerInfo>
        ) {
            val idx = dynamics.indexOfFirst { it.id == circleId }
            if (idx < 0) return
            val current = dynamics[idx]
            dynamics[idx] = current.copy(
                thumbsupStatus = thumbsupStatus,
                likeSum = likeSum,
                likers = likers
            )
            notifyItemChanged(idx, payloadLike)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DynamicViewHolder {
            val binding = ItemDynamicBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            AvatarImageUtils.prepareCircleAvatar(binding.ivAvatar)
            binding.rvImages.setOnImageClickListener(OpenImageViewerAction(this@HomeFragment))
            return DynamicViewHolder(binding)
        }

        override fun onBindViewHolder(holder: DynamicViewHolder, position: Int) {
            holder.bind(dynamics[position])
        }

        /**
         * Without the like payload, super forwards to the full bind.
         */
        override fun onBindViewHolder(holder: DynamicViewHolder, position: Int, payloads: MutableList<Any>) {
            if (payloads.contains(payloadLike)) {
                holder.bindLikeState(dynamics[position])
            } else super.onBindViewHolder(holder, position, payloads)
        }

        override fun getItemCount(): Int = dynamics.size

        inner class DynamicViewHolder(private val binding: ItemDynamicBinding) : RecyclerView.ViewHolder(binding.root) {
            fun bind(item: DynamicItem) {
                binding.tvNickname.text = FriendDisplayName.resolve(item.remark, item.nickname)
                OfficialAccountUi.applyFeedAuthorStyle(
                    binding.flAvatar,
                    binding.tvNickname,
                    binding.ivOfficialBadge,
                    item.isSysUser,
                    item.personality
                )
                binding.tvContent.text = item.content
                binding.tvPostTime.text = formatPostTime(item.postTime)
                binding.tvTimeAgo.text = formatTimeAgo(item.postTime)

                AvatarImageUtils.prepareCircleAvatar(binding.ivAvatar)
                binding.ivAvatar.tag = null
                if (!item.avatar.isNullOrEmpty()) loadAvatar(binding.ivAvatar, item.avatar)
                else AvatarImageUtils.applyAvatarPlaceholder(binding.ivAvatar)

                binding.flAvatar.setOnClickListener { openFriendDetail(item.userId) }
                binding.ivAvatar.setOnClickListener { openFriendDetail(item.userId) }

                binding.rvImages.bindImages(item.images)

                // The comment section hides only when there are no comments and the count is 0. A
                // positive count with no loaded comments still shows the section, with the expand
                // link if comments remain.
                val hasFooterContent = item.comments.isNotEmpty() || item.commentSum > 0
                if (!hasFooterContent) {
                    binding.layoutComments.visibility = View.GONE
                } else {
                    binding.layoutComments.visibility = View.VISIBLE
                    val expanded = item.id != null && expandedCommentIds.contains(item.id)
                    val showExpand = item.id != null && item.remainingCommentSum > 0 && !expanded
                    renderDynamicComments(item, showExpandButton = showExpand)
                }

                bindLikeState(item)
                binding.ivComment.setOnClickListener { onCommentClick?.invoke(item) }
            }

            /** 点赞数为 0 时不显示点赞行。 */
            fun bindLikeState(item: DynamicItem) {
                // The divider appears only when both the likers row and comment data are shown.
                // The whole extra block hides only when neither is present.
                val hasCommentData = item.comments.isNotEmpty() || item.commentSum > 0
                val showLikers = item.likeSum > 0
                binding.layoutLikesRow.visibility = if (showLikers) View.VISIBLE else View.GONE
                binding.dividerLikesComments.visibility =
                    if (showLikers && hasCommentData) View.VISIBLE else View.GONE
                binding.layoutFeedExtra.visibility =
                    if (showLikers || hasCommentData) View.VISIBLE else View.GONE
                binding.tvCommentCount.text = "${item.commentSum}"
                binding.tvCommentCount.visibility = View.VISIBLE
                binding.tvLikeCount.text = "${item.likeSum}"
                binding.tvLikeCount.visibility = View.VISIBLE
                if (showLikers) {
                    LikerUiHelper.applyFeedLikersText(
                        binding.tvLikers,
                        item.likers,
                        item.likeSum,
                        this@HomeFragment::openFriendDetail
                    )
                } else {
                    binding.tvLikers.text = ""
                }
                // A liked post shows the filled icon with no tint, and any other value shows the
                // outline icon tinted with the meta color.
                val liked = item.thumbsupStatus == 1
                binding.ivLike.isSelected = liked
                if (liked) {
                    binding.ivLike.setImageResource(R.drawable.ic_home_like_filled)
                    binding.ivLike.clearColorFilter()
                } else {
                    binding.ivLike.setImageResource(R.drawable.ic_home_like)
                    binding.ivLike.setColorFilter(
                        binding.root.context.getColor(R.color.home_feed_meta)
                    )
                }
                binding.ivLike.setOnClickListener { onLikeClick?.invoke(item) }
            }

            // Renders top-level comments, their replies and replies to those replies, each level indented further.
            private fun renderDynamicComments(item: DynamicItem, showExpandButton: Boolean) {
                // The section is cleared first because each bind adds its rows again, and a
                // recycled view would otherwise keep the previous item's comments.
                binding.layoutComments.removeAllViews()
                val topLevel = item.comments.filter { !it.isReply() }
                val paddingPx = (24 * binding.root.resources.displayMetrics.density).toInt()
                topLevel.forEach { comment ->
                    val commentBinding = ItemCommentBinding.inflate(
                        LayoutInflater.from(binding.root.context),
                        binding.layoutComments,
                        false
                    )
                    val displayName = FriendDisplayName.resolve(comment.remark, comment.nickname)
                    commentBinding.tvCommentText.text = "$displayName: ${comment.context}"
                    commentBinding.tvCommentArea.text = comment.area?.takeIf { it.isNotEmpty() } ?: ""
                    commentBinding.tvCommentTime.text = TimeFormatUtils.formatCommentTimeDisplay(comment.commentTime)
                    AvatarImageUtils.prepareCircleAvatar(commentBinding.ivCommentAvatar)
                    if (!comment.profilePicture.isNullOrEmpty()) {
                        loadAvatar(commentBinding.ivCommentAvatar, comment.profilePicture)
                    }
                    // Ownership is compared as Int here. A userId that is not numeric never
                    // matches, so it gets no delete option.
                    val isOwnComment = DynamicDetailActivity.currentUserIdForDelete != null &&
                        comment.userId?.toIntOrNull() == DynamicDetailActivity.currentUserIdForDelete
                    setupCommentItemClicks(
                        commentBinding,
                        comment.userId,
                        { onReplyToCommentClick?.invoke(item, comment) },
                        if (isOwnComment) ({ onDeleteCommentClick?.invoke(item, comment) }) else null
                    )
                    binding.layoutComments.addView(commentBinding.root)
                    item.comments.filter { it.parentId == comment.id }.forEach { secondLevel ->
                        val lb2 = ItemCommentBinding.inflate(
                            LayoutInflater.from(binding.root.context),
                            binding.layoutComments,
                            false
                        )
                        lb2.root.setPadding(lb2.root.paddingLeft + paddingPx, lb2.root.paddingTop, lb2.root.paddingRight, lb2.root.paddingBottom)
                        // A reply names its target by replyRemark, then replyNickname, then 对方.
                        val replyTo = secondLevel.replyRemark?.takeIf { it.isNotEmpty() }
                            ?: secondLevel.replyNickname?.takeIf { it.isNotEmpty() } ?: "对方"
                        val name2 = FriendDisplayName.resolve(secondLevel.remark, secondLevel.nickname)
                        lb2.tvCommentText.text = "$name2 回复 $replyTo: ${secondLevel.context}"
                        lb2.tvCommentArea.text = secondLevel.area?.takeIf { it.isNotEmpty() } ?: ""
                        lb2.tvCommentTime.text = TimeFormatUtils.formatCommentTimeDisplay(secondLevel.commentTime)
                        if (!secondLevel.profilePicture.isNullOrEmpty()) {
                            loadAvatar(lb2.ivCommentAvatar, secondLevel.profilePicture)
                        }
                        val isOwnSecond = DynamicDetailActivity.currentUserIdForDelete != null &&
                            secondLevel.userId?.toIntOrNull() == DynamicDetailActivity.currentUserIdForDelete
                        setupCommentItemClicks(
                            lb2,
                            secondLevel.userId,
                            { onReplyToCommentClick?.invoke(item, secondLevel) },
                            if (isOwnSecond) ({ onDeleteCommentClick?.invoke(item, secondLevel) }) else null
                        )
                        binding.layoutComments.addView(lb2.root)
                        item.comments.filter { it.parentId == secondLevel.id }.forEach { replyToReply ->
                            val lb3 = ItemCommentBinding.inflate(
                                LayoutInflater.from(binding.root.context),
                                binding.layoutComments,
                                false
                            )
                            lb3.root.setPadding(lb3.root.paddingLeft + paddingPx * 2, lb3.root.paddingTop, lb3.root.paddingRight, lb3.root.paddingBottom)
                            val replyTo3 = replyToReply.replyRemark?.takeIf { it.isNotEmpty() }
                                ?: replyToReply.replyNickname?.takeIf { it.isNotEmpty() } ?: "对方"
                            val name3 = FriendDisplayName.resolve(replyToReply.remark, replyToReply.nickname)
                            lb3.tvCommentText.text = "$name3 回复 $replyTo3: ${replyToReply.context}"
                            lb3.tvCommentArea.text = replyToReply.area?.takeIf { it.isNotEmpty() } ?: ""
                            lb3.tvCommentTime.text = TimeFormatUtils.formatCommentTimeDisplay(replyToReply.commentTime)
                            if (!replyToReply.profilePicture.isNullOrEmpty()) {
                                loadAvatar(lb3.ivCommentAvatar, replyToReply.profilePicture)
                            }
                            val isOwnReply3 = DynamicDetailActivity.currentUserIdForDelete != null &&
                                replyToReply.userId?.toIntOrNull() == DynamicDetailActivity.currentUserIdForDelete
                            setupCommentItemClicks(
                                lb3,
                                replyToReply.userId,
                                { onReplyToCommentClick?.invoke(item, replyToReply) },
                                if (isOwnReply3) ({ onDeleteCommentClick?.invoke(item, replyToReply) }) else null
                            )
                            binding.layoutComments.addView(lb3.root)
                        }
                    }
                }

                if (showExpandButton) {
                    val tv = TextView(binding.root.context).apply {
                        text = "展开剩余${item.remainingCommentSum}条评论"
                        setTextColor(binding.root.context.getColor(R.color.home_expand_link))
                        textSize = 12f
                        setPadding(0, (8 * binding.root.resources.displayMetrics.density).toInt(), 0, 0)
                        setOnClickListener {
                            onExpandRemainingComments?.invoke(item)
                        }
                    }
                    binding.layoutComments.addView(tv)
                }
            }

            private fun loadAvatar(imageView: ImageView, url: String) {
                AvatarImageUtils.prepareCircleAvatar(imageView)
                viewLifecycleOwner.lifecycleScope.launch {
                    loadDynamicAvatar(url, imageView)
                }
            }

            /**
             * Example: when parsing fails, a string of at least 10 characters keeps characters 5
             * to 9, which for a yyyy-MM-dd prefix is the MM-dd part. A shorter string is shown
             * unchanged.
             */
            private fun formatPostTime(timeStr: String): String {
                if (timeStr.isEmpty()) return ""
                return try {
                    val date = parseTimeString(timeStr)
                    date?.let {
                        SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(it)
                    } ?: if (timeStr.length >= 10) {
                        timeStr.substring(5, 10).replace("-", "-")
                    } else timeStr
                } catch (_: Exception) {
                    timeStr
                }
            }

            private fun formatTimeAgo(timeStr: String): String =
                TimeFormatUtils.formatTimeAgo(timeStr)

            private fun parseTimeString(timeStr: String): Date? =
                TimeFormatUtils.parseTimeToDate(timeStr)
        }
    }
}
