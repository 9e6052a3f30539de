package com.syrotro.app

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.databinding.ActivityPersonalHomeBinding
import com.syrotro.app.databinding.ItemActivityBinding
import com.syrotro.app.utils.AvatarImageUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class PersonalHomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPersonalHomeBinding
    /**
     * This is an inner class so its view holders can reach the activity's lifecycleScope.
     */
    inner class ProfileActivitiesAdapter : RecyclerView.Adapter<ProfileActivitiesAdapter.ActivityVH>() {
        private val items = mutableListOf<ProfileActivityItem>()
        var onSignUpClick: ((ProfileActivityItem) -> Unit)? = null
        var onActivityItemClick: ((ProfileActivityItem) -> Unit)? = null
        var onCommentClick: ((ProfileActivityItem) -> Unit)? = null
        var onReplyToActivityCommentClick: ((ProfileActivityItem, ProfileActivityCommentItem) -> Unit)? = null

        fun setActivities(newList: List<ProfileActivityItem>) {
            // Items are copied out of newList, so later changes to that list do not reach the
            // adapter until the next call.
            items.clear()
            items.addAll(newList)
            notifyDataSetChanged()
        }

        fun updateSignUpState(activityId: Long, isSignedUpByMe: Boolean, currentNick: String) {
            val idx = items.indexOfFirst { it.id == activityId }
            // An id not in the list leaves everything unchanged.
            if (idx < 0) return
            val old = items[idx]
            // Signing up never adds the same nick twice. Cancelling removes every entry equal to
            // it.
            val newNames = if (isSignedUpByMe) {
                if (currentNick in old.registeredNames) old.registeredNames
                else old.registeredNames + currentNick
            } else {
                old.registeredNames.filter { it != currentNick }
            }
            // The count moves by one on every call, even when the name list above is left
            // unchanged, and is clamped to 0..totalNum. For example, 5 of 5 plus one stays 5, and
            // 0 minus one stays 0.
            val newRegisteredNum = (old.registeredNum + if (isSignedUpByMe) 1 else -1).coerceAtLeast(0).coerceAtMost(old.totalNum)
            items[idx] = old.copy(
                registeredNum = newRegisteredNum,
                registeredNames = newNames,
                isSignedUpByMe = isSignedUpByMe
            )
            notifyItemChanged(idx)
        }

        fun appendCommentToActivity(activityId: Long, comment: ProfileActivityCommentItem) {
            val idx = items.indexOfFirst { it.id == activityId }
            if (idx < 0) return
            val old = items[idx]
            val newList = old.comments + comment
            items[idx] = old.copy(
                comments = newList,
                commentSum = old.commentSum + 1
            )
            notifyItemChanged(idx)
        }

        inner class ActivityVH(private val binding: ItemActivityBinding) :
            RecyclerView.ViewHolder(binding.root) {
            fun bind(item: ProfileActivityItem) {
                binding.tvNickname.text = item.nickname
                binding.tvPostTime.text = formatActivityPostTime(item.postTime)
                AvatarImageUtils.prepareCircleAvatar(binding.ivAvatar)
                // The old drawable is cleared first so a recycled row never keeps the previous
                // user's avatar.
                if (item.avatar.isNullOrEmpty()) {
                    binding.ivAvatar.setImageDrawable(null)
                    AvatarImageUtils.applyAvatarPlaceholder(binding.ivAvatar)
                } else {
                    loadActivityAvatar(binding.ivAvatar, item.avatar)
                }
                binding.tvTitle.text = item.title
                if (item.content.isNotEmpty()) {
                    binding.tvContent.visibility = android.view.View.VISIBLE
                    binding.tvContent.text = item.content
                } else {
                    binding.tvContent.visibility = android.view.View.GONE
                }
                binding.rvImages.bindImages(item.images)
                binding.tvStartTime.text = formatActivityTimeDisplay(item.startTime)
                binding.tvEndTime.text = formatActivityTimeDisplay(item.endTime)
                binding.tvDestination.text = item.destination
                binding.tvCost.text = item.cost
                binding.tvCount.text = "${item.registeredNum} / ${item.totalNum}"
                if (item.registeredNames.isNotEmpty()) {
                    binding.tvRegistered.visibility = android.view.View.VISIBLE
                    binding.tvRegistered.text = item.registeredNames.joinToString("、") + " 已报名"
                } else {
                    binding.tvRegistered.visibility = android.view.View.GONE
                }
                val isEnded = item.status == "已结束" || item.status == "已取消"
                // Signing up is only possible while the status is 未开始 or 已开始. After the deadline,
                // the button stays enabled only for a user who is already signed up.
                val canSignUp = !isEnded && (item.status == "未开始" || item.status == "已开始") &&
                    (!item.signUpDeadlinePassed || item.isSignedUpByMe)
                // Order matters here: an ended or cancelled status shows its own text before any
                // deadline or signed-up label.
                binding.btnSignUp.text = when {
                    isEnded -> item.status
                    item.signUpDeadlinePassed && !item.isSignedUpByMe -> "报名已截止"
                    item.isSignedUpByMe -> "已报名"
                    else -> "报名"
                }
                binding.btnSignUp.isEnabled = canSignUp
                binding.btnSignUp.alpha = if (canSignUp) 1f else 0.6f
                binding.tvCommentCount.text = item.commentSum.toString()
                binding.tvCommentCount.visibility = android.view.View.VISIBLE
                binding.btnComment.setOnClickListener { onCommentClick?.invoke(item) }
                // canSignUp is captured at bind time, so a disabled button never fires the
                // callback even if a click gets through.
                binding.btnSignUp.setOnClickListener { if (canSignUp) onSignUpClick?.invoke(item) }
                binding.root.setOnClickListener { onActivityItemClick?.invoke(item) }
                // The comment list is always hidden in this row. appendCommentToActivity only
                // changes what the visible count shows.
                binding.layoutComments.visibility = android.view.View.GONE
            }

            private fun formatActivityPostTime(timeStr: String?): String {
                if (timeStr.isNullOrEmpty()) return ""
                return try {
                    val date = parseActivityTime(timeStr)
                    // A string that cannot be parsed is shown as it came in, not blanked.
                    if (date != null) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date) else timeStr
                } catch (_: Exception) { timeStr }
            }

            private fun formatActivityTimeDisplay(timeStr: String?): String {
                if (timeStr.isNullOrEmpty()) return ""
                return try {
                    val date = parseActivityTime(timeStr)
                    if (date != null) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date) else timeStr
                } catch (_: Exception) { timeStr }
            }

            private fun formatActivityTimeAgo(timeStr: String?): String {
                if (timeStr.isNullOrEmpty()) return ""
                return try {
                    val date = parseActivityTime(timeStr) ?: return ""
                    val now = System.currentTimeMillis()
                    val diffMs = now - date.time
                    // Integer division truncates, so 90 minutes gives 1小时前 and 59 seconds gives
                    // 刚刚. A time in the future gives a negative difference and also falls to 刚刚.
                    val diffDays = diffMs / (86_400_000L)
                    val diffHours = diffMs / (3_600_000L)
                    val diffM = diffMs / 60_000L
                    when {
                        diffDays > 0 -> "${diffDays}天前"
                        diffHours > 0 -> "${diffHours}小时前"
                        diffM > 0 -> "${diffM}分钟前"
                        else -> "刚刚"
                    }
                } catch (_: Exception) { "" }
            }

            // Accepts ISO-style, "yyyy-MM-dd HH:mm:ss", or epoch seconds (10 digits) / millis (13 digits).
            private fun parseActivityTime(timeStr: String?): Date? {
                return try {
                    when {
                        // parse reads only as much as the pattern needs, so trailing fractions or
                        // a zone suffix are ignored. The time is read in the default zone.
                        timeStr?.contains("T") == true -> {
                            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                            f.parse(timeStr)
                        }
                        timeStr?.contains(" ") == true && timeStr.contains(":") -> {
                            val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                            f.parse(timeStr)
                        }
                        // A 10-digit value is taken as epoch seconds and multiplied by 1000. The
                        // all-digit check keeps toLong from throwing.
                        timeStr?.length == 10 && timeStr.all { it.isDigit() } -> Date(timeStr.toLong() * 1000)
                        timeStr?.length == 13 && timeStr != null && timeStr.all { it.isDigit() } -> Date(timeStr.toLong())
                        else -> null
                    }
                } catch (_: Exception) { null }
            }

            private fun loadActivityAvatar(imageView: android.widget.ImageView, avatarUrl: String?) {
                // The load runs in the activity's lifecycleScope, so it is cancelled with the
                // activity, not when this row is recycled.
                lifecycleScope.launch {
                    loadActivityAvatarJob(avatarUrl, imageView)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityVH {
            val binding = ItemActivityBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            AvatarImageUtils.prepareCircleAvatar(binding.ivAvatar)
            binding.rvImages.setOnImageClickListener(ProfileImageClickListener(parent))
            return ActivityVH(binding)
        }

        override fun onBindViewHolder(holder: ActivityVH, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size
    }

}
