package com.syrotro.app.ui

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.utils.AvatarImageUtils
import com.syrotro.app.utils.LikerUiHelper
import com.syrotro.app.utils.TimeFormatUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class HomeFragment : Fragment() {

    // Activity 适配器
    inner class ActivityListAdapter : RecyclerView.Adapter<ActivityListAdapter.ActivityViewHolder>() {

        var onSignUpClick: ((ActivityItem) -> Unit)? = null

        inner class ActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            // 报名按钮点击：仅在允许报名时回调
            @Suppress("UNUSED_PARAMETER")
            private fun onSignUpClicked(enabled: Boolean, adapter: ActivityListAdapter, activity: ActivityItem, view: View) {
                // A click on a disabled button is dropped. A null callback is also a no-op.
                if (enabled) {
                    adapter.onSignUpClick?.invoke(activity)
                }
            }
            
            private fun formatPostTimeForActivity(timeStr: String): String {
                // An empty time skips parsing and shows nothing.
                if (timeStr.isEmpty()) return ""
                return try {
                    val date = parseTimeStringForActivity(timeStr)
                    if (date != null) {
                        // A new formatter is made on each call because SimpleDateFormat is not
                        // thread-safe. The pattern keeps minutes and drops seconds.
                        val displayFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                        displayFormat.format(date)
                    } else {
                        // Text that cannot be parsed is shown as it came, not blanked.
                        timeStr
                    }
                } catch (e: Exception) {
                    // A format failure falls back to the raw string, so a bad timestamp never
                    // breaks binding.
                    timeStr
                }
            }
            
            private fun formatActivityTime(timeStr: String): String {
                if (timeStr.isEmpty()) return ""
                return try {
                    val date = parseTimeStringForActivity(timeStr)
                    if (date != null) {
                        val displayFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                        displayFormat.format(date)
                    } else {
                        timeStr
                    }
                } catch (e: Exception) {
                    timeStr
                }
            }

            private fun formatTimeAgoForActivity(timeStr: String): String {
                return TimeFormatUtils.formatTimeAgo(timeStr)
            }
            
            private fun parseTimeStringForActivity(timeStr: String): Date? {
                return TimeFormatUtils.parseTimeToDate(timeStr)
            }
            
            private fun loadAvatarForActivity(imageView: ImageView, url: String) {
                // The view is shaped as a circle before the async fetch, so it already looks right
                // while the image loads.
                AvatarImageUtils.prepareCircleAvatar(imageView)
                // The load runs in the fragment's view lifecycle scope, so it is cancelled when
                // the view is destroyed and cannot write into a dead ImageView. viewLifecycleOwner
                // throws if read while no view exists.
                viewLifecycleOwner.lifecycleScope.launch {
                    fetchAvatarForActivity(url, imageView)
                }
            }
        }
    }

    // 评论数据模型
    data class CommentItem(
        val id: Long,
        val circleId: Long,
        val context: String,
        val area: String?,
        val nickname: String,
        val profilePicture: String?,
        val remark: String?,
        val userId: String?,
        val replyNickname: String?,
        val replyProfilePicture: String?,
        val replyRemark: String?,
        val replyUserId: String?,
        val parentId: Long?,
        val commentTime: String?
    ) {
        fun isReply(): Boolean {
            // Both null and 0 mean a top-level comment, so only a nonzero parentId counts as a
            // reply.
            return parentId != null && parentId != 0L
        }
    }
    
    // Dynamic 数据模型
    data class DynamicItem(
        val id: Long? = null,
        val nickname: String,
        val remark: String? = null,
        val avatar: String?,
        val content: String,
        val postTime: String,
        val images: List<String>,
        val userId: Int?,
        val comments: List<CommentItem> = emptyList(),
        val commentSum: Int = 0,  // 总评论数
        val remainingCommentSum: Int = 0,  // 剩余评论数
        val likeSum: Int = 0,  // 点赞总数
        val thumbsupStatus: Int = 0,  // 当前用户是否点赞
        val likers: List<LikerUiHelper.LikerInfo> = emptyList(),  // 点赞用户列表
        val isSysUser: Int = 0,  // 是否系统用户
        val personality: String? = null  // User personality
    )

    // Dynamics 适配器
    inner class DynamicsAdapter : RecyclerView.Adapter<DynamicsAdapter.DynamicViewHolder>() {
        
        var onCommentClick: ((DynamicItem) -> Unit)? = null
        var onDeleteCommentClick: ((DynamicItem, CommentItem) -> Unit)? = null
        var onExpandRemainingComments: ((DynamicItem) -> Unit)? = null  // ✅ 点击展开剩余评论
    }
}
