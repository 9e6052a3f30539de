package com.syrotro.app.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.AddFriendActivity
import com.syrotro.app.R
import com.syrotro.app.SelectFriendsForGroupActivity
import com.syrotro.app.databinding.FragmentHomeBinding
import com.syrotro.app.databinding.PopupHomeMoreMenuBinding
import com.syrotro.app.utils.TimeFormatUtils
import com.syrotro.app.utils.UserProfileMetrics
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null
    private val dynamicsAdapter = DynamicsAdapter()
    private val activityListAdapter = ActivityListAdapter()
    private var currentTab = 0
    private var homeMorePopup: PopupWindow? = null

    // ===== 动态列表分页 =====
    private var currentPage = 1
    private var totalPages = 1
    // ===== 活动列表分页 =====
    private var activityPage = 1
    private var activityTotalPages = 1
    /** 动态页的拦截对话框（如体验时长不足） */
    private var dynamicBlockDialog: Dialog? = null

    /** 取 JSON 基本类型的字符串值并去掉首尾空白，非基本类型返回空串 */
    private fun jsonStr(element: JsonElement?): String =
        element?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim() ?: ""

    /** 取 JSON 数字或数字字符串，无法解析时返回 [default] */
    private fun jsonInt(element: JsonElement?, default: Int = 0): Int {
        if (element == null || !element.isJsonPrimitive) return default
        val primitive = element.asJsonPrimitive
        return if (primitive.isNumber) {
            primitive.asInt
        } else {
            // Numeric strings are accepted, e.g. "12" gives 12, while "12.5" or "abc" give the
            // default.
            primitive.asString?.toIntOrNull() ?: default
        }
    }

    private fun commentUserIdStr(obj: JsonObject): String? {
        val element = obj.get("userId") ?: return null
        return when {
            // Numeric ids become decimal strings; a blank string id yields null.
            element.isJsonPrimitive && element.asJsonPrimitive.isNumber ->
                element.asJsonPrimitive.asInt.toString()
            element.isJsonPrimitive && element.asJsonPrimitive.isString ->
                element.asJsonPrimitive.asString?.trim()?.takeIf { it.isNotEmpty() }
            else -> null
        }
    }

    /** 解析单条评论；[parentIdOverride] 不为空时直接作为父评论 id */
    private fun parseOneComment(obj: JsonObject, parentIdOverride: Long? = null): ActivityCommentItem {
        // An explicit override wins; otherwise a parsed id of 0 is treated as no parent.
        val parentId = parentIdOverride
            ?: longFromJson(obj.get("parentId"))
            ?: jsonInt(obj.get("parentId"), 0).toLong().takeIf { it != 0L }
        val id = longFromJson(obj.get("id"))
            ?: jsonInt(obj.get("id"), 0).toLong().takeIf { it != 0L }
        val nickname = jsonStr(obj.get("nickname")).ifEmpty { "用户" }
        val remark = jsonStr(obj.get("remark"))
            .ifEmpty { jsonStr(obj.get("friendRemark")) }
            .takeIf { it.isNotEmpty() }
        val profilePicture = jsonStr(obj.get("profilePicture")).takeIf { it.isNotEmpty() }
        // "context" takes precedence; "content" is read only when "context" is missing or blank.
        val content = jsonStr(obj.get("context")).ifEmpty { jsonStr(obj.get("content")) }
        val commentTime = TimeFormatUtils.commentTimeFromJson(obj)
        val area = jsonStr(obj.get("area")).takeIf { it.isNotEmpty() }
        val userIdStr = commentUserIdStr(obj)
        return ActivityCommentItem(id, parentId, nickname, remark, profilePicture, content, commentTime, area, userIdStr)
    }

    private fun prepareHomeMorePopup() {
        // The popup is built once and reused.
        if (homeMorePopup != null) return
        val popBinding = PopupHomeMoreMenuBinding.inflate(layoutInflater)
        popBinding.rowAddFriend.setOnClickListener {
            homeMorePopup?.dismiss()
            startActivity(Intent(requireContext(), AddFriendActivity::class.java).putExtra("access_token", accessToken))
        }
        popBinding.rowStartGroup.setOnClickListener {
            homeMorePopup?.dismiss()
            startActivity(Intent(requireContext(), SelectFriendsForGroupActivity::class.java).putExtra("extra_access_token", accessToken))
        }
        val node = popBinding.root as View
        homeMorePopup = PopupWindow(
            node,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            // A non-null background lets outside touches dismiss the popup on older platform
            // versions.
            setBackgroundDrawable(ColorDrawable(0))
            isOutsideTouchable = true
            elevation = 8f
        }
    }

    private fun showHomeMoreMenu() {
        var pop = homeMorePopup
        if (pop == null) {
            prepareHomeMorePopup()
            // The prepare call stores the popup in the field, so it is read back here.
            pop = homeMorePopup ?: return
        }
        // Tapping again while the menu is open closes it.
        if (pop.isShowing) {
            pop.dismiss()
            return
        }
        val anchor = binding.tvAddFriend
        // The content is measured first so its width is known before the popup is shown.
        pop.contentView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // 6dp in pixels, e.g. 18 at density 3.
        val px = (6 * resources.displayMetrics.density).toInt()
        // Aligns the popup's right edge with the anchor's, e.g. anchor 120px and popup 300px give
        // -180.
        val xOff = anchor.width - pop.contentView.measuredWidth
        pop.showAsDropDown(anchor, xOff, px)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing the fragment again always returns to the dynamics tab and reloads it; the
        // binding check skips this when there is no view.
        if (!hidden && _binding != null) {
            switchTab(0, loadData = true)
        }
    }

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

        // With loadData false only the tab styling changes.
        if (!loadData) return

        if (tabIndex == 0) {
            // 动态页：绑定动态适配器并重新加载
            binding.rvDynamics.adapter = dynamicsAdapter
            binding.layoutHomeCommentBar.visibility = View.GONE
            currentPage = 1
            totalPages = 1
            fetchCircleList(1, append = false)
        } else {
            // The block dialog belongs to the dynamics tab, so it is closed when leaving it.
            dismissDynamicBlockDialog()
            // 活动页：切换到活动列表适配器
            binding.rvDynamics.adapter = activityListAdapter
            binding.layoutHomeCommentBar.visibility = View.GONE
            activityPage = 1
            activityTotalPages = 1
            fetchActivityList(1, append = false)
        }
    }

    /** 根据文案判断是否为体验时长不足的提示 */
    fun isExperienceDurationBlockedMessage(message: String): Boolean {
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
        if (!isAdded) return
        // An empty message falls back to a default text.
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
        // Blocking applies only to the dynamics tab with a live view.
        if (_binding == null || currentTab != 0) return
        viewLifecycleOwner.lifecycleScope.launch {
            val userRes = withContext(Dispatchers.IO) { getUserInfo() }
            val friendRes = withContext(Dispatchers.IO) { getFriendList() }
            val ruleRes = withContext(Dispatchers.IO) { getFriendExchangeRules() }
            // The three requests suspend, so the view may be destroyed or the user may have left
            // the dynamics tab; re-check before touching the UI.
            if (_binding == null || currentTab != 0) return@launch
            // A call counts as successful only with a non-negative code and non-empty data;
            // otherwise the star count and duration fall back to 0.
            val userOk = userRes.code >= 0 && userRes.decryptedData.isNotEmpty()
            val root = if (userOk) UserProfileMetrics.parseUserInfoRoot(userRes.decryptedData) else null
            val starCount = root?.let { UserProfileMetrics.parseStarCount(it) } ?: 0
            val durationSec = root?.let { UserProfileMetrics.parseExperienceDurationSeconds(it) } ?: 0L
            // Null means the friend list could not be loaded, which is kept apart from a real
            // count of zero.
            val friendCount = if (friendRes.code >= 0 && friendRes.decryptedData.isNotEmpty()) {
                UserProfileMetrics.countFriends(friendRes.decryptedData)
            } else {
                null
            }
            val (dayAmount, timeAmount) = if (ruleRes.code >= 0 && ruleRes.decryptedData.isNotEmpty()) {
                UserProfileMetrics.parseExchangeRules(ruleRes.decryptedData)
            } else {
                // When the rules request fails or returns nothing, the pair 10 to 1 is used.
                10 to 1
            }
            // Either the caller's flag or a duration-style failure message marks the duration as
            // used up, whatever the profile reports.
            val durationEmpty = forceDurationEmpty || isExperienceDurationBlockedMessage(fallbackMessage ?: "")
            val reason = UserProfileMetrics.resolveDynamicBlockReason(starCount, durationSec, friendCount, durationEmpty)
            // Nothing to block, so any open dialog is closed and the original message, if not
            // blank, is shown as a Toast instead.
            if (reason == UserProfileMetrics.DynamicBlockReason.NONE) {
                dismissDynamicBlockDialog()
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
}
