package com.syrotro.app.ui

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

class HomeFragment : Fragment() {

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

    inner class ActivityListAdapter : RecyclerView.Adapter<ActivityListAdapter.ActivityViewHolder>() {
        private val activities = mutableListOf<ActivityItem>()
        var onCommentClick: ((ActivityItem) -> Unit)? = null
        var onReplyToActivityCommentClick: ((ActivityItem, ActivityCommentItem) -> Unit)? = null
        private var onSignUpClick: ((ActivityItem) -> Unit)? = null
        private var onDeleteActivityCommentClick: ((ActivityItem, ActivityCommentItem) -> Unit)? = null
        private var onExpandRemainingReplies: ((ActivityItem) -> Unit)? = null
        private val expandedActivityReplyIds = mutableSetOf<Long>()

        fun setActivities(newList: List<ActivityItem>) {
            activities.clear()
            activities.addAll(newList)
            // Expanded ids belong to the old list, so a full replace resets them. Appending keeps
            // them.
            expandedActivityReplyIds.clear()
            notifyDataSetChanged()
        }

        fun appendActivities(newList: List<ActivityItem>) {
            if (newList.isEmpty()) return
            val start = activities.size
            activities.addAll(newList)
            // Only the new tail is announced, because existing positions do not move.
            notifyItemRangeInserted(start, newList.size)
        }

        /** 用新的 comments 替换该活动的评论，剩余回复数清零，并记为已展开。 */
        fun updateCommentsAndExpandForActivity(activityId: Long, newComments: List<ActivityCommentItem>) {
            // Items with a null id never match, even if a caller holds such an item.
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
            // Cancelling when the count is already 0 gives -1, which is clamped back to 0. The
            // count changes even when the name list is left as is.
            val newRegisteredNum = (item.registeredNum + if (isSignedUpByMe) 1 else -1).coerceAtLeast(0)
            val newNames = when {
                // A null or empty nickname leaves the name list untouched, so the list and the
                // count can drift apart.
                currentUserNickname.isNullOrEmpty() -> item.registeredNames
                isSignedUpByMe -> {
                    // A repeated sign-up adds no second copy of the same name.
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
            // With a null id the lookup below would match items that have no id, so it returns
            // early.
            if (activityId == null) return
            val index = activities.indexOfFirst { it.id == activityId }
            if (index < 0) return
            val item = activities[index]
            // A comment whose id is already present is ignored, so the same comment delivered
            // twice shows once.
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
            // An unknown commentId leaves the comments unchanged, but the item is still refreshed.
            val newComments = item.comments.filter { it.id != commentId }
            activities[index] = item.copy(comments = newComments)
            notifyItemChanged(index)
        }

    }

}
