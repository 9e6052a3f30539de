package com.syrotro.app.ui

import android.view.LayoutInflater
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {

    private var currentPage = 1
    private var totalPages = 1
    private var isLoadingMore = false
    private var activityPage = 1
    private var activityTotalPages = 1
    private var activityLoadingMore = false

    private val activityListAdapter = ActivityListAdapter()
    private var commentingActivityId: Long? = null
    private var activityReplyTargetCommentId: Long? = null
    private var activityReplyTargetId: Int? = null
    private var commentingCircleId: Long? = null

    /** 首页：发送活动评论或动态评论 */
    private fun sendHomeComment() {
        val content = binding.etHomeComment.text?.toString()?.trim() ?: ""
        if (content.isEmpty()) {
            Toast.makeText(requireContext(), "请输入评论内容", Toast.LENGTH_SHORT).show()
            return
        }
        // An activity target takes precedence. The circle branch is only reached when no activity
        // is being commented on.
        val activityId = commentingActivityId
        if (activityId != null) {
            // A non-positive parent id or a zero target id is sent as null, which posts a
            // top-level comment instead of a reply.
            val parentCommentId = activityReplyTargetCommentId?.takeIf { it > 0L }
            val targetId = activityReplyTargetId?.takeIf { it != 0 }
            viewLifecycleOwner.lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) {
                    ActivitySendCommentHelper.sendActivityComment(
                        requireContext(),
                        activityId,
                        content,
                        parentCommentId,
                        targetId
                    )
                }
                if (result.code >= 0) {
                    Toast.makeText(requireContext(), "发送成功", Toast.LENGTH_SHORT).show()
                    binding.etHomeComment.setText("")
                    hideHomeCommentBar()
                    // The returned comment is appended locally instead of refetching the list. If
                    // it cannot be parsed, the list stays as it was until the next load.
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
                    HomeCircleSendCommentHelper.sendCircleComment(requireContext(), content, circleId)
                }
                if (result.code >= 0) {
                    Toast.makeText(requireContext(), "发送成功", Toast.LENGTH_SHORT).show()
                    binding.etHomeComment.setText("")
                    hideHomeCommentBar()
                    // The current page is reloaded without appending, so the list is replaced and
                    // the new comment appears.
                    fetchCircleList(currentPage.coerceAtLeast(1), false)
                } else {
                    Toast.makeText(requireContext(), "发送失败: ${result.message}", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }
        Toast.makeText(requireContext(), "请先选择要评论的内容", Toast.LENGTH_SHORT).show()
    }

    private fun showDeleteActivityCommentConfirm(activity: ActivityItem, comment: ActivityCommentItem) {
        // Comments without a positive id never open the confirm dialog.
        val commentId = comment.id ?: return
        if (commentId <= 0L) return
        showDeleteCommentDialog("确定删除该评论？") {
            viewLifecycleOwner.lifecycleScope.launch {
                ActivityDeleteCommentHelper.deleteActivityComment(
                    requireContext(),
                    commentId
                ) { success, message ->
                    if (success) {
                        // Lookup is by equality on the item passed in. If the list was reloaded
                        // meanwhile and no match is found, only the bar and toast update.
                        val idx = activityListAdapter.list.indexOf(activity)
                        if (idx >= 0) {
                            val target = activityListAdapter.list[idx]
                            // The count is decremented even when removeAll finds no matching
                            // comment.
                            target.commentCount -= 1
                            target.comments.removeAll { it.id == commentId }
                            activityListAdapter.notifyItemChanged(idx)
                        }
                        hideHomeCommentBar()
                        Toast.makeText(requireContext(), "删除成功", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(requireContext(), message ?: "删除失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun showDeleteCommentConfirmOnHome(comment: CommentItem) {
        showDeleteCommentDialog("确定删除该评论？") {
            viewLifecycleOwner.lifecycleScope.launch {
                HomeCircleDeleteCommentHelper.deleteCommentOnHome(requireContext(), comment) { success, message ->
                    if (success) {
                        fetchCircleList(currentPage.coerceAtLeast(1), false)
                        hideHomeCommentBar()
                        Toast.makeText(requireContext(), "删除成功", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(requireContext(), message ?: "删除失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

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
            // The dialog closes before the action runs, so a slow delete does not leave it on
            // screen.
            dialog.dismiss()
            onConfirm()
        }
        dialog.show()
        DialogUiHelper.applyCenterDialogWindow(dialog)
    }

    private fun loadMoreDynamics() {
        if (isLoadingMore || currentPage >= totalPages) return
        fetchCircleList(currentPage + 1, append = true)
    }

    private fun loadMoreActivities() {
        if (activityLoadingMore || activityPage >= activityTotalPages) return
        fetchActivityList(activityPage + 1, append = true)
    }

    private fun fetchActivityList(pageNum: Int = 1, append: Boolean = false) {
        viewLifecycleOwner.lifecycleScope.launch {
            ActivityListLoader.loadActivityPage(requireContext(), pageNum, append) { result ->
                activityLoadingMore = false
                // activityLoadingMore is cleared before these early returns, so a null result or
                // missing dataArray still lets the next load-more run. Page counters stay
                // unchanged in that case.
                val result = result ?: return@loadActivityPage
                if (result.dataArray == null) return@loadActivityPage
                // A response arriving after the user leaves the activity tab is dropped entirely.
                // Page counters then keep their previous values.
                if (binding.tabActivity.isSelected) {
                    activityPage = result.page
                    activityTotalPages = result.totalPages
                    if (append) {
                        activityListAdapter.list.addAll(result.items)
                        activityListAdapter.notifyDataSetChanged()
                    } else {
                        activityListAdapter.list.clear()
                        activityListAdapter.list.addAll(result.items)
                        activityListAdapter.notifyDataSetChanged()
                        binding.rvHomeActivityList.scrollToPosition(0)
                    }
                }
            }
        }
    }

    // 解析活动时间：毫秒/秒时间戳（数字）或字符串 -> "yyyy-MM-dd HH:mm"；无法解析的字符串原样返回，其余无效返回空串
    private fun formatActivityTimeFromJson(el: com.google.gson.JsonElement?): String {
        if (el == null || !el.isJsonPrimitive) return ""
        val p = el.asJsonPrimitive
        if (p.isNumber) {
            val number = p.asLong
            // Values from 1 to 9,999,999,999 are treated as seconds and multiplied by 1000. For
            // example, 1700000000 becomes 1700000000000 ms. Larger values are taken as
            // milliseconds already. Zero and negative values pass through unchanged as
            // milliseconds.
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
                    s.contains("T") -> SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(s)
                    s.contains(":") && s.contains(" ") -> SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(s)
                    // A 10-digit string is read as seconds. A 13-digit string is read as
                    // milliseconds. Other all-digit lengths fall to null and are returned
                    // unchanged.
                    s.length == 10 && s.all { it.isDigit() } -> Date(s.toLong() * 1000L)
                    s.length == 13 && s.all { it.isDigit() } -> Date(s.toLong())
                    else -> null
                }
                // Strings that match no known format are shown as received rather than blanked.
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
                // A whole-valued double prints without decimals. For example, 12.0 gives "12",
                // while 12.5 gives "12.50". The decimal separator follows the default locale.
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
        if (el == null || !el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        // A fractional number is truncated by asLong. A non-numeric string yields null.
        if (p.isNumber) return p.asLong
        if (p.isString) return p.asString?.toLongOrNull()
        return null
    }

}
