package com.syrotro.app.ui

import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.syrotro.app.MainHubActivity
import com.syrotro.app.R
import com.syrotro.app.databinding.FragmentHomeBinding
import com.syrotro.app.utils.CommentInputImeController
import com.syrotro.app.utils.ImeKeyboardInsetsHelper
import com.google.gson.Gson
import com.google.gson.JsonElement

class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null

    // 当前正在评论的组局ID（点击评论按钮后，用于绑定底部评论输入栏）
    private var commentingCircleId: Long? = null
    // 当前正在评论的组局活动ID（活动搭子点击评论后，用于绑定底部评论输入栏）
    private var commentingActivityId: Long? = null
    // 活动评论的回复目标评论ID（点击"活动评论"下方评论并回复时使用）
    private var activityReplyTargetCommentId: Long? = null
    // 活动评论接口 reply_to 使用的父/目标评论ID
    private var activityReplyTargetId: Int? = null
    // 活动评论回复目标昵称（用于 UI 展示）
    private var activityReplyTargetNickname: String? = null
    // 当前回复目标评论ID
    private var replyTargetCommentId: Long? = null
    // 接口 reply_to 字段：若点击的是子评论则为父评论ID(parent_id)，直接点击主评论则为该主评论ID
    private var replyTargetIdForApi: Int? = null
    // 当前回复目标昵称（用于 UI 展示）
    private var replyTargetNickname: String? = null

    private var commentBarLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
        get() = field
        set(value) {
            field = value
        }

    /**
     * 解析评论列表响应，兼容：顶层数组、replyVos、data、list；主评论含 commentVoList，子评论内可再含 commentVoList。
     */
    private fun parseCommentListFromJson(jsonString: String): List<CommentItem> {
        val out = mutableListOf<CommentItem>()
        try {
            val gson = Gson()
            val element = gson.fromJson(jsonString, JsonElement::class.java)
            val array = when {
                element.isJsonArray -> element.asJsonArray
                element.isJsonObject -> {
                    val obj = element.asJsonObject
                    fun firstArray(key: String) = obj.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
                    // Key priority is replyVos, then data, then list. The first key holding an
                    // array wins.
                    firstArray("replyVos") ?: firstArray("data") ?: firstArray("list")
                }
                else -> null
            } ?: return out

            array?.forEach { e ->
                if (e.isJsonNull || !e.isJsonObject) return@forEach
                // Sub-comments are read only when their main comment parses. Levels below the
                // third are ignored.
                val main = parseCommentVo(e.asJsonObject, null)
                if (main != null) {
                    out.add(main)
                    val m = e.asJsonObject
                    val subList = m.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray
                    subList?.forEach { sub ->
                        if (sub.isJsonNull || !sub.isJsonObject) return@forEach
                        val subObj = sub.asJsonObject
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
        val seen = existing.mapTo(mutableSetOf()) { it.id }
        val result = existing.toMutableList()
        // add() is false for an id already seen, so duplicates inside more are also dropped.
        // Existing order is kept and new items are appended.
        more.forEach { if (seen.add(it.id)) result.add(it) }
        return result
    }

    private fun mergeActivityCommentsById(existing: List<ActivityCommentItem>, more: List<ActivityCommentItem>): List<ActivityCommentItem> {
        val seen = existing.mapNotNullTo(mutableSetOf()) { it.id }
        val result = existing.toMutableList()
        more.forEach {
            val id = it.id
            // Items without an id are always appended and never deduplicated.
            if (id == null || seen.add(id)) result.add(it)
        }
        return result
    }

    /** 评论列表中最后一条主评论（非回复）的 id，没有时为 0 */
    private fun lastRootCommentId(comments: List<CommentItem>): Long {
        // Returns 0 when the list holds only replies or is empty.
        val last = comments.filter { !it.isReply }.lastOrNull()
        return last?.id ?: 0L
    }

    private fun showHomeCommentBar(circleId: Long) {
        // Entering a mode clears the other mode's target and any reply target, so only one
        // destination is set at a time.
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
        ensureCommentBarImeWatch()
        binding.etHomeComment.requestFocus()
        // Posted so the soft keyboard is requested after the focus request has been processed.
        binding.etHomeComment.post {
            val imm = requireContext().getSystemService(InputMethodManager::class.java) ?: return@post
            imm.showSoftInput(binding.etHomeComment, InputMethodManager.SHOW_IMPLICIT)
            val paddingPx = (24 * resources.displayMetrics.density).toInt()
            CommentInputImeController.scrollIntoView(binding.etHomeComment, paddingPx)
            if ((activity as? MainHubActivity)?.isCommentInputActive != true) {
                updateHomeCommentBarImeOffset(
                    ImeKeyboardInsetsHelper.detectKeyboardHeight(requireActivity().window.decorView)
                )
            }
        }
    }

    private fun ensureCommentBarImeWatch() {
        // Keeps a single global-layout listener no matter how many times a comment mode is
        // entered.
        if (commentBarLayoutListener != null) return
        val decorView = requireActivity().window.decorView
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            updateHomeCommentBarImeOffset(ImeKeyboardInsetsHelper.detectKeyboardHeight(decorView))
        }
        commentBarLayoutListener = listener
        decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    private fun stopCommentBarImeWatch() {
        val window = activity?.window ?: return
        val decorView = window.decorView ?: return
        commentBarLayoutListener?.let { listener ->
            if (decorView.viewTreeObserver.isAlive) {
                decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }
        // Cleared even when removal was skipped, so the next ensureCommentBarImeWatch registers a
        // fresh listener.
        commentBarLayoutListener = null
    }

    /** 底栏键盘顶到评论输入框，不遮挡 */
    private fun updateHomeCommentBarImeOffset(keyboardHeight: Int) {
        // Layout callbacks can arrive after the view is destroyed, when the binding is null.
        if (_binding == null) return
        if (binding.layoutHomeCommentBar.visibility != View.VISIBLE) {
            binding.layoutHomeCommentBar.translationY = 0f
            return
        }
        // While the activity marks comment input active, the bar is left untranslated.
        if ((activity as? MainHubActivity)?.isCommentInputActive == true) {
            binding.layoutHomeCommentBar.translationY = 0f
            return
        }

        val containerPb = (view?.parent as? View)?.paddingBottom ?: 0
        // Falls back to 56dp when bottomBar is absent or not yet measured (height 0).
        val navHeight = activity?.findViewById<View>(R.id.bottomBar)?.height?.takeIf { it > 0 }
            ?: (56 * resources.displayMetrics.density).toInt()
        val liftPx = (keyboardHeight - navHeight).coerceAtLeast(0)
        // The bar rises by the keyboard height minus the nav bar, minus the container's bottom
        // padding, and never goes below 0. For example, keyboard 900, nav 168 and padding 100 give
        // lift 732 and translationY -632.
        val translationY = (liftPx - containerPb).coerceAtLeast(0)

        binding.layoutHomeCommentBar.translationY = -translationY.toFloat()
    }

    private fun hideHomeCommentKeyboard() {
        val imm = requireContext().getSystemService(InputMethodManager::class.java) ?: return
        imm.hideSoftInputFromWindow(binding.etHomeComment.windowToken, 0)
    }

    /** 显示底部评论输入栏并设为回复模式 */
    private fun showHomeCommentBarForReply(circleId: Long, comment: CommentItem) {
        commentingCircleId = circleId
        commentingActivityId = null
        replyTargetCommentId = comment.id
        // Replying to a sub-comment sends its parent's id as reply_to, and replying to a main
        // comment sends its own id. For example, sub-comment 57 with parentId 12 sends 12, and
        // main comment 12 (parentId null or 0) also sends 12.
        replyTargetIdForApi = comment.parentId?.takeIf { it != 0L }?.toInt() ?: comment.id.toInt()
        replyTargetNickname = comment.nickname
        binding.layoutHomeCommentBar.visibility = View.VISIBLE
        binding.etHomeComment.setText("")
        binding.etHomeComment.hint = "回复 @${comment.nickname}"
        focusHomeCommentField()
    }

    private fun hideHomeCommentBar() {
        // The keyboard is hidden and the flag reset before the bar is hidden. The layout watch
        // stops only after translationY is back to 0.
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
        // A missing id is treated as 0 and rejected with a toast, and the bar is not shown.
        val activityId = item.id ?: 0L
        if (activityId <= 0L) {
            Toast.makeText(requireContext(), "无法获取组局ID", Toast.LENGTH_SHORT).show()
            return
        }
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
        // Same rule as circle replies, but only positive ids count. If neither parentId nor id is
        // positive, reply_to is null.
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

}
