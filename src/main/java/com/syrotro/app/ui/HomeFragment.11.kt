package com.syrotro.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.DynamicDetailActivity
import com.syrotro.app.databinding.ItemActivityBinding
import com.syrotro.app.databinding.ItemCommentBinding
import com.syrotro.app.utils.AvatarImageUtils
import com.syrotro.app.utils.FriendDisplayName
import com.syrotro.app.utils.OfficialAccountUi
import com.syrotro.app.utils.TimeFormatUtils

class HomeFragment : Fragment() {

    inner class ActivityListAdapter : RecyclerView.Adapter<ActivityListAdapter.ActivityViewHolder>() {
        private val activities = mutableListOf<ActivityItem>()
        private val expandedActivityReplyIds = mutableSetOf<Long>()
        var onCommentClick: ((ActivityItem) -> Unit)? = null
        var onSignUpClick: ((ActivityItem) -> Unit)? = null
        var onExpandRemainingReplies: ((ActivityItem) -> Unit)? = null
        var onDeleteActivityCommentClick: ((ActivityItem, ActivityCommentItem) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
            val binding = ItemActivityBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            AvatarImageUtils.prepareCircleAvatar(binding.ivAvatar)
            // The image click listener is set once per holder here rather than on every bind.
            binding.rvImages.setOnImageClickListener(ImageClickListener(parent))
            return ActivityViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
            holder.bind(activities[position])
        }

        override fun getItemCount(): Int = activities.size

        inner class ActivityViewHolder(private val binding: ItemActivityBinding) : RecyclerView.ViewHolder(binding.root) {
            /**
             * Every view is reset on each bind because holders are reused across items.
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
                if (!item.avatar.isNullOrEmpty()) loadAvatarForActivity(binding.ivAvatar, item.avatar)
                else {
                    // Clears any avatar left from a recycled holder before the placeholder is
                    // applied.
                    binding.ivAvatar.setImageDrawable(null)
                    AvatarImageUtils.applyAvatarPlaceholder(binding.ivAvatar)
                }
                // Both the avatar frame and the image open the author's detail, so a tap anywhere
                // on the avatar works.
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
                // Shown as registered over total, e.g. "3 / 10".
                binding.tvCount.text = "${item.registeredNum} / ${item.totalNum}"

                if (item.registeredNames.isNotEmpty()) {
                    binding.tvRegistered.visibility = View.VISIBLE
                    // Names are joined with "、", e.g. "A、B 已报名".
                    binding.tvRegistered.text = item.registeredNames.joinToString("、") + " 已报名"
                } else binding.tvRegistered.visibility = View.GONE

                val isEnded = item.status == "已结束" || item.status == "已取消"
                // 未开始/已开始时可点击；报名截止后仅已报名者可点击；其余状态一律禁用
                val signupEnabledByStatus =
                    !isEnded && (item.status == "未开始" || item.status == "已开始")
                // Sign-up needs status 未开始 or 已开始. After the deadline, only users already signed
                // up keep the button enabled, e.g. deadline passed and not signed up gives a
                // disabled "报名已截止".
                val canSignUp = signupEnabledByStatus && (!item.signUpDeadlinePassed || item.isSignedUpByMe)
                // Order matters: an ended or cancelled activity shows its status even if the user
                // signed up or the deadline passed.
                binding.btnSignUp.text = when {
                    isEnded -> item.status
                    item.signUpDeadlinePassed && !item.isSignedUpByMe -> "报名已截止"
                    item.isSignedUpByMe -> "已报名"
                    else -> "报名"
                }
                binding.btnSignUp.isEnabled = canSignUp
                binding.btnSignUp.alpha = if (canSignUp) 1f else 0.6f

                binding.tvCommentCount.text = item.commentSum.toString()
                // The count is always shown, including zero.
                binding.tvCommentCount.visibility = View.VISIBLE
                binding.btnComment.setOnClickListener { onCommentClick?.invoke(item) }
                binding.btnSignUp.setOnClickListener {
                    // The button is also disabled, but the listener checks the canSignUp value
                    // captured at this bind too.
                    if (canSignUp) onSignUpClick?.invoke(item)
                }

                // Recycled holders keep the previous item's comment views, so they are cleared
                // before rebuilding; without this, comments from several items would pile up.
                binding.layoutComments.removeAllViews()
                if (item.comments.isNotEmpty()) {
                    binding.layoutComments.visibility = View.VISIBLE
                    val allReplies = item.comments
                    // 顶层评论：parentId 为空或为 0
                    val topLevel = allReplies.filter { it.parentId == null || it.parentId == 0L }
                    // Only three nesting levels are drawn. A reply whose parent is a third-level
                    // reply, or is not in the list, is never shown.
                    topLevel.forEach { reply ->
                        val commentBinding = ItemCommentBinding.inflate(LayoutInflater.from(binding.root.context), binding.layoutComments, false)
                        commentBinding.tvCommentText.text = "${activityCommentDisplayName(reply)}: ${reply.context}"
                        commentBinding.tvCommentArea.text = reply.area?.takeIf { it.isNotEmpty() } ?: ""
                        commentBinding.tvCommentTime.text = TimeFormatUtils.formatCommentTimeDisplay(reply.commentTime)
                        if (!reply.profilePicture.isNullOrEmpty()) loadAvatarForActivity(commentBinding.ivCommentAvatar, reply.profilePicture)
                        // Ownership is a string comparison against the current user id. A null
                        // userId never counts as own, and only own comments get a delete callback.
                        val isOwn1 = reply.userId != null && reply.userId == DynamicDetailActivity.currentUserIdForDelete?.toString()
                        setupCommentItemClicks(commentBinding, reply.userId, {
                            onCommentClick?.invoke(item)
                        }, if (isOwn1) { { onDeleteActivityCommentClick?.invoke(item, reply) } } else null)
                        binding.layoutComments.addView(commentBinding.root)

                        // Each reply is added directly after its parent, so the flat container
                        // reads depth-first in the list's order.
                        val subReplies = allReplies.filter { it.parentId == reply.id }
                        // This is 24dp in pixels. At density 2.0 that is 48 px for the second
                        // level and 96 px for the third, added to the layout's own left padding.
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
                                onCommentClick?.invoke(item)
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
                                    onCommentClick?.invoke(item)
                                }, if (isOwn3) { { onDeleteActivityCommentClick?.invoke(item, subSubReply) } } else null)
                                binding.layoutComments.addView(subSubBinding.root)
                            }
                        }
                    }
                    // 未展开时显示"展开剩余N条评论"
                    if (item.id != null && item.remainingReplySum > 0 && !expandedActivityReplyIds.contains(item.id)) {
                        val expandTv = TextView(binding.root.context).apply {
                            text = "展开剩余${item.remainingReplySum}条评论"
                            setTextColor(binding.root.context.getColor(com.syrotro.app.R.color.membership_orange))
                            textSize = 12f
                            // 8dp top spacing, converted to pixels with the screen density.
                            setPadding(0, (8 * binding.root.resources.displayMetrics.density).toInt(), 0, 0)
                            setOnClickListener { onExpandRemainingReplies?.invoke(item) }
                        }
                        binding.layoutComments.addView(expandTv)
                    }
                } else {
                    binding.layoutComments.visibility = View.GONE
                }
            }
        }
    }
}
