package com.syrotro.app

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.databinding.ActivityPersonalHomeBinding
import com.syrotro.app.databinding.ItemProfileDynamicBinding
import com.syrotro.app.utils.AvatarImageUtils
import com.syrotro.app.utils.LikerUiHelper
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

class PersonalHomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPersonalHomeBinding

    private data class ProfileDynamicItem(
        val id: Long,
        val nickname: String,
        val avatar: String?,
        val content: String,
        val postTime: String,
        val images: List<String>,
        val commentSum: Int,
        val likeSum: Int,
        val likers: List<LikerUiHelper.LikerInfo> = emptyList(),
        val thumbsupStatus: Int = 0
    )

    private inner class ProfileDynamicsAdapter :
        RecyclerView.Adapter<ProfileDynamicsAdapter.VH>() {

        private val items = mutableListOf<ProfileDynamicItem>()

        fun setDynamics(newList: List<ProfileDynamicItem>) {
            items.clear()
            items.addAll(newList)
            notifyDataSetChanged()
        }

        fun updateLikeState(circleId: Long, thumbsupStatus: Int, likeSum: Int, likers: List<LikerUiHelper.LikerInfo>) {
            val idx = items.indexOfFirst { it.id == circleId }
            // An id that is not in the list is ignored, for example a post removed by a later
            // setDynamics.
            if (idx < 0) return
            val old = items[idx]
            items[idx] = old.copy(
                thumbsupStatus = thumbsupStatus,
                likeSum = likeSum,
                likers = likers
            )
            // The payload lets onBindViewHolder refresh only the like icon and count for this row.
            notifyItemChanged(idx, PAYLOAD_LIKE)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val b = ItemProfileDynamicBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            AvatarImageUtils.prepareCircleAvatar(b.ivAvatar)
            b.rvImages.setOnImageClickListener { images, position ->
                ImagePreviewActivity.start(parent.context, images, position)
            }
            return VH(b)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position])
        }

        override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
            // A like-only change rebinds just the like views, so the avatar and image grid are not
            // reloaded; any other payload falls through to a full bind.
            if (payloads.contains(PAYLOAD_LIKE)) {
                holder.bindLikeState(items[position])
            } else {
                super.onBindViewHolder(holder, position, payloads)
            }
        }

        override fun getItemCount(): Int = items.size

        private val PAYLOAD_LIKE = "payload_like"

        inner class VH(private val b: ItemProfileDynamicBinding) : RecyclerView.ViewHolder(b.root) {
            fun bind(item: ProfileDynamicItem) {
                b.tvNickname.text = item.nickname
                b.tvContent.text = item.content
                // 帖子发布时间，格式如 05-07 12:53
                b.tvPostTime.text = formatPostTime(item.postTime)
                b.tvCommentCount.text = item.commentSum.toString()
                b.root.setOnClickListener {
                    openDynamicDetail(item.id)
                }
                b.ivComment.setOnClickListener {
                    openDynamicDetail(item.id)
                }

                AvatarImageUtils.prepareCircleAvatar(b.ivAvatar)
                // A recycled holder still shows the previous row's avatar, so a missing URL must
                // set the placeholder explicitly.
                if (item.avatar.isNullOrEmpty()) {
                    AvatarImageUtils.applyAvatarPlaceholder(b.ivAvatar)
                } else {
                    loadAvatar(b.ivAvatar, item.avatar)
                }
                b.rvImages.bindImages(item.images)

                bindLikeState(item)
            }

            fun bindLikeState(item: ProfileDynamicItem) {
                b.tvLikeCount.text = item.likeSum.toString()
                // Only status 1 counts as liked; any other value shows the unliked icon.
                val liked = item.thumbsupStatus == 1
                b.ivLike.isSelected = liked
                if (liked) {
                    b.ivLike.setImageResource(R.drawable.ic_home_like_filled)
                    b.ivLike.clearColorFilter()
                } else {
                    b.ivLike.setImageResource(R.drawable.ic_home_like)
                    b.ivLike.setColorFilter(b.root.context.getColor(R.color.home_feed_meta))
                }
                // The listener is replaced on every bind so it captures the current item,
                // including after a payload update.
                b.ivLike.setOnClickListener { performProfileDynamicLike(item) }
            }

            private fun loadAvatar(iv: ImageView, url: String) {
                // The load runs in the activity's scope and is cancelled when the activity is
                // destroyed.
                lifecycleScope.launch {
                    AvatarLoader.loadCircle(iv.context, iv, url)
                }
            }

            private fun formatPostTime(timeStr: String): String {
                if (timeStr.isEmpty()) return ""
                return try {
                    val d = parseTime(timeStr)
                    if (d != null) {
                        SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(d)
                    } else if (timeStr.length >= 10) {
                        timeStr.substring(5, 10)
                    } else {
                        timeStr
                    }
                } catch (e: Exception) {
                    timeStr
                }
            }

            private fun formatTimeAgo(timeStr: String): String {
                if (timeStr.isEmpty()) return ""
                return try {
                    val date = parseTime(timeStr) ?: return ""
                    val diff = System.currentTimeMillis() - date.time
                    // Integer division truncates: a 90-minute gap gives 1 hour and 0 days, so the
                    // result is "1小时前". A future time gives a negative gap and falls to "刚刚".
                    val days = diff / (1000 * 60 * 60 * 24)
                    val hours = diff / (1000 * 60 * 60)
                    val minutes = diff / (1000 * 60)
                    when {
                        days > 0 -> "${days}天前"
                        hours > 0 -> "${hours}小时前"
                        minutes > 0 -> "${minutes}分钟前"
                        else -> "刚刚"
                    }
                } catch (e: Exception) {
                    ""
                }
            }

            private fun parseTime(timeStr: String): java.util.Date? {
                return try {
                    when {
                        // The "T" check comes first, so a value containing both "T" and a space
                        // uses the ISO pattern.
                        timeStr.contains("T") ->
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(timeStr)
                        timeStr.contains(" ") && timeStr.contains(":") ->
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(timeStr)
                        // A 10-digit all-digit value is read as seconds and scaled to
                        // milliseconds; a 13-digit one is already milliseconds.
                        timeStr.length == 10 && timeStr.all { it.isDigit() } ->
                            java.util.Date(timeStr.toLong() * 1000)
                        timeStr.length == 13 && timeStr.all { it.isDigit() } ->
                            java.util.Date(timeStr.toLong())
                        else -> null
                    }
                } catch (e: Exception) {
                    null
                }
            }

        }
    }

}
