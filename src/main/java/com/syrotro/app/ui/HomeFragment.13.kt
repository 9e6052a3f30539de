package com.syrotro.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.R
import com.syrotro.app.databinding.ItemDynamicBinding
import com.syrotro.app.utils.AvatarImageUtils
import com.syrotro.app.utils.FriendDisplayName
import com.syrotro.app.utils.LikerUiHelper
import com.syrotro.app.utils.OfficialAccountUi

/** 首页：朋友圈动态流. */
class HomeFragment : Fragment() {

    inner class DynamicsAdapter : RecyclerView.Adapter<DynamicsAdapter.DynamicViewHolder>() {
        private val dynamics = mutableListOf<DynamicItem>()
        private val expandedCommentIds = mutableSetOf<Long>()
        private val payloadLike = "payload_like"
        var onLikeClick: ((DynamicItem) -> Unit)? = null
        var onCommentClick: ((DynamicItem) -> Unit)? = null
        var onExpandRemainingComments: ((DynamicItem) -> Unit)? = null
        var onReplyToCommentClick: ((DynamicItem, CommentItem) -> Unit)? = null
        var onDeleteCommentClick: ((DynamicItem, CommentItem) -> Unit)? = null

        fun setDynamics(newDynamics: List<DynamicItem>) {
            dynamics.clear()
            dynamics.addAll(newDynamics)
            // Expanded state is dropped on a full replace, but appendDynamics keeps it for items
            // already shown.
            expandedCommentIds.clear()
            notifyDataSetChanged()
        }

        fun appendDynamics(newDynamics: List<DynamicItem>) {
            // An empty append sends no change notification.
            if (newDynamics.isEmpty()) return
            val start = dynamics.size
            dynamics.addAll(newDynamics)
            // With 10 items and 5 appended, the insert is reported at position 10 with count 5.
            notifyItemRangeInserted(start, newDynamics.size)
        }

        fun updateCommentsAndExpand(dynamicId: Long, newComments: List<CommentItem>) {
            val idx = dynamics.indexOfFirst { it.id == dynamicId }
            if (idx < 0) return
            val current = dynamics[idx]
            // Clearing remainingCommentSum and recording the id keeps the expand button hidden on
            // later binds of this item.
            dynamics[idx] = current.copy(comments = newComments, remainingCommentSum = 0)
            expandedCommentIds.add(dynamicId)
            notifyItemChanged(idx)
        }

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
            // The payload makes a like change rebind only the like row, not the avatar, images or
            // comments.
            notifyItemChanged(idx, payloadLike)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DynamicViewHolder {
            val binding = ItemDynamicBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            AvatarImageUtils.prepareCircleAvatar(binding.ivAvatar)
            binding.rvImages.setOnImageClickListener(this@HomeFragment::openImagePreview)
            return DynamicViewHolder(binding)
        }

        override fun onBindViewHolder(holder: DynamicViewHolder, position: Int) {
            holder.bind(dynamics[position])
        }

        override fun onBindViewHolder(holder: DynamicViewHolder, position: Int, payloads: MutableList<Any>) {
            // Any batch containing the like payload gets only the like rebind. Batches without it,
            // including empty ones, fall through to the full bind.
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
                if (!item.avatar.isNullOrEmpty()) loadAvatar(binding.ivAvatar, item.avatar)
                else AvatarImageUtils.applyAvatarPlaceholder(binding.ivAvatar)

                binding.flAvatar.setOnClickListener { openFriendDetail(item.userId) }
                binding.ivAvatar.setOnClickListener { openFriendDetail(item.userId) }

                binding.rvImages.bindImages(item.images)

                // The footer shows when commentSum is above zero even if no comments were loaded.
                val hasFooterContent = item.comments.isNotEmpty() || item.commentSum > 0
                if (!hasFooterContent) {
                    binding.layoutComments.visibility = View.GONE
                } else {
                    binding.layoutComments.visibility = View.VISIBLE
                    // Items with a null id are never treated as expanded and never get an expand
                    // button.
                    val expanded = item.id != null && expandedCommentIds.contains(item.id)
                    val showExpand = item.id != null && item.remainingCommentSum > 0 && !expanded
                    renderDynamicComments(item, showExpandButton = showExpand)
                }

                bindLikeState(item)
                binding.ivComment.setOnClickListener { onCommentClick?.invoke(item) }
            }

            /** 点赞数为 0 时不显示点赞行。 */
            fun bindLikeState(item: DynamicItem) {
                val hasCommentData = item.comments.isNotEmpty() || item.commentSum > 0
                val showLikers = item.likeSum > 0
                binding.layoutLikesRow.visibility = if (showLikers) View.VISIBLE else View.GONE
                // The divider appears only when both the likers row and comment data are shown.
                binding.dividerLikesComments.visibility =
                    if (showLikers && hasCommentData) View.VISIBLE else View.GONE
                binding.layoutFeedExtra.visibility =
                    if (showLikers || hasCommentData) View.VISIBLE else View.GONE
                // Both counts stay visible, showing "0" when empty.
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
                    // Clearing the text stops a recycled holder from showing another post's
                    // likers.
                    binding.tvLikers.text = ""
                }
                // Only a status of 1 counts as liked. Every other value draws the tinted outline
                // icon.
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
                // bindLikeState reattaches this listener, so after a like payload rebind the
                // callback receives the updated copy rather than the item captured in bind.
                binding.ivLike.setOnClickListener { onLikeClick?.invoke(item) }
            }
        }
    }

}
