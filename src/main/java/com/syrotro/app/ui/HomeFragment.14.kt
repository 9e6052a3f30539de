package com.syrotro.app.ui

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.DynamicDetailActivity
import com.syrotro.app.R
import com.syrotro.app.databinding.ItemCommentBinding
import com.syrotro.app.databinding.ItemDynamicBinding
import com.syrotro.app.utils.AvatarImageUtils
import com.syrotro.app.utils.FriendDisplayName
import com.syrotro.app.utils.TimeFormatUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class HomeFragment : Fragment() {

    inner class DynamicsAdapter : RecyclerView.Adapter<DynamicsAdapter.DynamicViewHolder>() {
        var onExpandRemainingComments: ((DynamicItem) -> Unit)? = null
        inner class DynamicViewHolder(private val binding: ItemDynamicBinding) :
            RecyclerView.ViewHolder(binding.root) {

            // Renders top-level comments, their replies and replies to those replies, each level indented further.
            private fun renderDynamicComments(item: DynamicItem, showExpandButton: Boolean) {
                // Holders are recycled, so old comment views must be cleared first or every rebind
                // would append another copy of the list.
                binding.layoutComments.removeAllViews()
                // Only comments without the reply flag start a thread. Replies are placed under
                // their parent by parentId, three levels deep at most, so a reply whose parent is
                // a third-level comment is not shown.
                val topLevel = item.comments.filter { !it.isReply }
                // Indent step of 24dp in pixels. At density 2.0 this is 48px for second-level
                // replies and 96px for third-level ones.
                val paddingPx = (24 * binding.root.resources.displayMetrics.density).toInt()
                topLevel.forEach { comment ->
                    val commentBinding = ItemCommentBinding.inflate(
                        LayoutInflater.from(binding.root.context),
                        binding.layoutComments,
                        false
                    )
                    val displayName = FriendDisplayName.resolve(comment.remark, comment.nickname)
                    commentBinding.tvCommentText.text = "$displayName: ${comment.context}"
                    // A null or empty area shows as blank text rather than "null".
                    commentBinding.tvCommentArea.text = comment.area?.takeIf { it.isNotEmpty() } ?: ""
                    commentBinding.tvCommentTime.text = TimeFormatUtils.formatCommentTimeDisplay(comment.commentTime)
                    AvatarImageUtils.prepareCircleAvatar(commentBinding.ivCommentAvatar)
                    if (!comment.profilePicture.isNullOrEmpty()) {
                        loadAvatar(commentBinding.ivCommentAvatar, comment.profilePicture)
                    }
                    // Delete is offered only when a current user id is set and the comment's
                    // userId parses as an Int equal to it. A non-numeric or null userId never gets
                    // a delete action.
                    val isOwnComment = DynamicDetailActivity.currentUserIdForDelete != null &&
                        comment.userId?.toIntOrNull() == DynamicDetailActivity.currentUserIdForDelete
                    setupCommentItemClicks(
                        commentBinding,
                        comment.userId,
                        { onReplyClick?.invoke(item, comment) },
                        if (isOwnComment) ({ onDeleteClick?.invoke(item, comment) }) else null
                    )
                    binding.layoutComments.addView(commentBinding.root)
                    // Each child list scans all comments and keeps their original order beneath
                    // the parent.
                    item.comments.filter { it.parentId == comment.id }.forEach { secondLevel ->
                        val lb2 = ItemCommentBinding.inflate(
                            LayoutInflater.from(binding.root.context),
                            binding.layoutComments,
                            false
                        )
                        // The indent is added to the layout's own left padding, so the inflated
                        // item's existing padding is kept.
                        lb2.root.setPadding(lb2.root.paddingLeft + paddingPx, lb2.root.paddingTop, lb2.root.paddingRight, lb2.root.paddingBottom)
                        // The reply target prefers the remark, then the nickname, then the fixed
                        // fallback label. Empty strings count as missing.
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
                            { onReplyClick?.invoke(item, secondLevel) },
                            if (isOwnSecond) ({ onDeleteClick?.invoke(item, secondLevel) }) else null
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
                                { onReplyClick?.invoke(item, replyToReply) },
                                if (isOwnReply3) ({ onDeleteClick?.invoke(item, replyToReply) }) else null
                            )
                            binding.layoutComments.addView(lb3.root)
                        }
                    }
                }

                // The expand link always comes after every rendered comment and shows the count
                // from remainingCommentSum.
                if (showExpandButton) {
                    val tv = TextView(binding.root.context).apply {
                        text = "展开剩余${item.remainingCommentSum}条评论"
                        setTextColor(binding.root.context.getColor(R.color.home_expand_link))
                        textSize = 12f
                        // 8dp top padding, for example 16px at density 2.0, separates the link
                        // from the last comment.
                        setPadding(0, (8 * binding.root.resources.displayMetrics.density).toInt(), 0, 0)
                        setOnClickListener {
                            onExpandRemainingComments?.invoke(item)
                        }
                    }
                    binding.layoutComments.addView(tv)
                }
            }

            private fun loadAvatar(imageView: ImageView, url: String?) {
                AvatarImageUtils.prepareCircleAvatar(imageView)
                // The fetch runs in the fragment view's lifecycle scope, so it is cancelled when
                // that view is destroyed.
                viewLifecycleOwner.lifecycleScope.launch {
                    fetchAvatar(url, imageView)
                }
            }

            private fun formatPostTime(timeStr: String): String {
                // An empty input gives an empty result without attempting a parse.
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
