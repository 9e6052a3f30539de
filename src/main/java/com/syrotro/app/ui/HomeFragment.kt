package com.syrotro.app.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.MainHubActivity
import com.syrotro.app.databinding.FragmentHomeBinding
import com.syrotro.app.popup.HomePopupManager
import com.syrotro.app.utils.CommentInputImeController
import com.syrotro.app.utils.CurrentUserContext
import com.syrotro.app.utils.SessionTokenResolver
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null

    /**
     * Valid only while _binding is set, from onCreateView onward; reading it while _binding is
     * null throws.
     */
    internal val binding get() = _binding!!

    internal val dynamicsAdapter = DynamicsAdapter()
    internal val activityListAdapter = ActivityListAdapter()
    internal var currentPage = 1
    private var totalPages = 1
    internal var isLoadingMore = false
    private var activityPage = 1
    private var activityTotalPages = 1
    internal var activityLoadingMore = false
    internal var replyTargetIdForApi: Int? = null
    internal var replyTargetCommentId: Long? = null
    private var replyTargetNickname: String? = null
    private var commentingCircleId: Long? = null
    private var commentingActivityId: Long? = null
    private var activityReplyTargetId: Int? = null
    private var activityReplyTargetCommentId: Long? = null
    private var activityReplyTargetNickname: String? = null
    private var currentTab = 0 // 0=动态（圈子列表），1=活动列表
    private var currentUserId: String? = null
    private var dynamicBlockDialog: Dialog? = null
    private var homePopupManager: HomePopupManager? = null
    private var homeMorePopup: PopupWindow? = null
    private var commentBarLayoutListener: android.view.ViewTreeObserver.OnGlobalLayoutListener? = null
    private var pendingCancelActivityId: Long? = null

    /** User id from the login data passed to MainHubActivity: "userId", falling back to "id". */
    private val currentUserIdForActivity: String? by lazy {
        // Lazy, so the result is computed once and cached, including a null when the host is not
        // MainHubActivity or the extra is absent.
        val loginData = (activity as? MainHubActivity)?.intent?.getStringExtra("login_data")
            ?: return@lazy null
        try {
            val obj = Gson().fromJson(loginData, JsonObject::class.java)
            // "userId" wins over "id". A number such as 42 becomes "42", and non-primitive values
            // are skipped. Malformed JSON yields null instead of throwing.
            obj.get("userId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p ->
                if (p.isNumber) p.asNumber.toString() else p.asString
            } ?: obj.get("id")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p ->
                if (p.isNumber) p.asNumber.toString() else p.asString
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Resolved on every call; requireContext throws when the fragment is detached.
     */
    internal fun getAccessToken(): String = SessionTokenResolver.resolve(requireContext())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as? MainHubActivity)?.intent?.getStringExtra("login_data")?.let { ld ->
            CurrentUserContext.applyFromLoginDataJson(ld)
        }

        binding.rvDynamics.layoutManager = LinearLayoutManager(requireContext())
        binding.rvDynamics.adapter = dynamicsAdapter

        binding.tabDynamics.setOnClickListener { switchTab(0) }
        binding.tabGatherings.setOnClickListener { switchTab(1) }
        binding.tvAddFriend.setOnClickListener { showHomeMoreMenu() }
        prepareHomeMorePopup()

        // Refresh restarts paging for the visible tab only; the other tab's page counters are
        // kept.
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
                    if (currentTab == 0) {
                        if (!isLoadingMore && currentPage < totalPages) loadMoreDynamics()
                    } else {
                        if (!activityLoadingMore && activityPage < activityTotalPages) loadMoreActivities()
                    }
                }
            }
        })

        binding.btnCancelHomeComment.setOnClickListener { hideHomeCommentBar() }
        binding.btnSendHomeComment.setOnClickListener { sendHomeComment() }
        binding.etHomeComment.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus && binding.layoutHomeCommentBar.visibility == View.VISIBLE) {
                // Converts 24dp to pixels; at density 2.75 this gives 66 px.
                CommentInputImeController.scrollIntoView(v, (24 * resources.displayMetrics.density).toInt())
            }
        }

        // Items with a null or non-positive id show a toast instead of opening the comment bar.
        dynamicsAdapter.setOnCommentClick { item ->
            item.id?.takeIf { it > 0 }?.let { circleId -> showHomeCommentBar(circleId) }
                ?: Toast.makeText(requireContext(), "无法获取动态ID", Toast.LENGTH_SHORT).show()
        }
        dynamicsAdapter.setOnReplyToCommentClick { item, comment ->
            item.id?.takeIf { it > 0 }?.let { showHomeCommentBarForReply(it, comment) }
                ?: Toast.makeText(requireContext(), "无法获取动态ID", Toast.LENGTH_SHORT).show()
        }
        dynamicsAdapter.setOnDeleteCommentClick { _, comment -> showDeleteCommentConfirmOnHome(comment) }
        dynamicsAdapter.setOnLikeClick { item -> performLikeOrCancel(item) }
        dynamicsAdapter.setOnExpandRemainingComments { item -> fetchRemainingComments(item) }

        activityListAdapter.setOnCommentClick { item -> showHomeCommentBarForActivity(item) }
        activityListAdapter.setOnReplyToActivityCommentClick { activity, comment ->
            showHomeCommentBarForActivityReply(activity, comment)
        }
        activityListAdapter.setOnSignUpClick { item -> performActivitySignUpOrCancel(item) }
        activityListAdapter.setOnExpandRemainingReplies { item -> fetchRemainingRepliesForActivity(item) }
        activityListAdapter.setOnDeleteActivityCommentClick { activity, comment ->
            showDeleteActivityCommentConfirm(activity, comment)
        }

        childFragmentManager.setFragmentResultListener(
            "activity_cancel_reason",
            viewLifecycleOwner
        ) { _, bundle ->
            val reason = (bundle.getString("reason", "") ?: "").ifEmpty { "其它" }
            // The pending id is cleared before launching, so a repeated result cannot cancel the
            // same activity twice. A result with no pending id is ignored.
            pendingCancelActivityId?.let { activityId ->
                pendingCancelActivityId = null
                viewLifecycleOwner.lifecycleScope.launch {
                    cancelActivityWithReason(activityId, reason)
                }
            }
        }

        switchTab(0, loadData = true)
        // The token is resolved once here and handed to the popup manager.
        homePopupManager = HomePopupManager(this, getAccessToken())
        homePopupManager?.fetchAndShow()
        // Runs in the view's lifecycle scope, so it is cancelled with the view. Both lists are
        // redrawn only when ensureLoaded reports true.
        viewLifecycleOwner.lifecycleScope.launch {
            if (CurrentUserContext.ensureLoaded(getAccessToken())) {
                dynamicsAdapter.notifyDataSetChanged()
                activityListAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun performLikeOrCancel(item: DynamicItem) {
        // Items without an id are ignored silently here, unlike comment clicks.
        val circleId = item.id ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            performLikeOrCancelRequest(item, circleId)
        }
    }

}
