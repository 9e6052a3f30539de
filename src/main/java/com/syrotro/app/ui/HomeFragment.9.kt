package com.syrotro.app.ui

import android.content.Intent
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.syrotro.app.FriendDetailActivity
import com.syrotro.app.databinding.FragmentHomeBinding
import com.syrotro.app.databinding.ItemCommentBinding
import com.syrotro.app.popup.HomePopupManager
import com.syrotro.app.utils.AvatarImageUtils
import com.syrotro.app.utils.FriendDisplayName

class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it after onDestroyView throws
     * because _binding is null.
     */
    private val binding get() = _binding!!

    data class ActivityCommentItem(
        val id: Long? = null,
        val parentId: Long? = null,
        val nickname: String,
        val remark: String? = null,
        val profilePicture: String?,
        val context: String,
        val commentTime: String?,
        val area: String?,
        val userId: String? = null  // 评论者用户ID，用于点击头像跳转详情
    )

    private var homeMorePopup: android.widget.PopupWindow? = null
    private var homePopupManager: HomePopupManager? = null

    override fun onDestroyView() {
        dismissDynamicBlockDialog()
        stopCommentBarImeWatch()
        homeMorePopup?.dismiss()
        homeMorePopup = null
        homePopupManager?.dismiss()
        homePopupManager = null

        super.onDestroyView()

        // Cleared after super so the view hierarchy is not held once destroyed; the popups and
        // dialog above are dismissed first, while the views still exist.
        _binding = null
    }

    private fun activityCommentDisplayName(comment: ActivityCommentItem): String {
        val name = FriendDisplayName.resolve(comment.remark, comment.nickname)
        return name.ifEmpty { "用户" }
    }

    private fun parseUserIdFromComment(userId: String?): Int? {
        // Blank, non-numeric, zero or negative IDs give null, e.g. " 42 " -> 42 and "0" -> null.
        return userId?.trim()?.toIntOrNull()?.takeIf { it > 0 }
    }

    private fun openFriendDetail(userId: Int?) {
        if (userId == null || userId <= 0) {
            Toast.makeText(requireContext(), "无法获取用户ID", Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(Intent(requireContext(), FriendDetailActivity::class.java).apply {
            putExtra("user_id", userId)
            putExtra("access_token", getAccessToken())
        })
    }

    /** 评论行点击：头像跳转；点击回复内容触发回复；可选长按删除 */
    private fun setupCommentItemClicks(
        commentBinding: ItemCommentBinding,
        userId: String?,
        onReply: () -> Unit,
        onDelete: (() -> Unit)? = null
    ) {
        AvatarImageUtils.prepareCircleAvatar(commentBinding.ivCommentAvatar)
        commentBinding.root.setOnClickListener(null)
        // setOnClickListener(null) still marks the view clickable, so this must come after it.
        commentBinding.root.isClickable = false
        commentBinding.ivCommentAvatar.setOnClickListener {
            openFriendDetail(parseUserIdFromComment(userId))
        }
        // 仅点击评论文字触发回复；点击整行无事件
        commentBinding.tvCommentText.setOnClickListener {
            onReply()
        }
        commentBinding.tvCommentText.isClickable = true
        // 可删除评论：长按评论文字触发删除
        if (onDelete != null) {
            commentBinding.tvCommentText.isLongClickable = true
            commentBinding.tvCommentText.setOnLongClickListener {
                onDelete()
                // Returning true consumes the long press, so the reply click does not also fire.
                true
            }
        } else {
            // Also clears a long-press handler left by an earlier call on the same binding.
            commentBinding.tvCommentText.isLongClickable = false
            commentBinding.tvCommentText.setOnLongClickListener(null)
        }
    }

}
