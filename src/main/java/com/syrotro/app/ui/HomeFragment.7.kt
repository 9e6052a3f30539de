package com.syrotro.app.ui

import android.app.Dialog
import android.content.Intent
import android.view.LayoutInflater
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.syrotro.app.AddFriendActivity
import com.syrotro.app.MembershipActivity
import com.syrotro.app.PostDynamicActivity
import com.syrotro.app.R
import com.syrotro.app.StarRulesActivity
import com.syrotro.app.databinding.FragmentHomeBinding
import com.syrotro.app.utils.TimeFormatUtils
import com.syrotro.app.utils.UserProfileMetrics
import com.syrotro.app.utils.UserProfileMetrics.DynamicBlockReason
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null

    private var currentTab = 0

    private var dynamicBlockDialog: Dialog? = null

    private fun showDynamicBlockDialog(
        reason: DynamicBlockReason,
        starCount: Int,
        dayAmount: Int,
        timeAmount: Int
    ) {
        // The dialog only opens while the view binding exists and the first tab is selected.
        // Otherwise the call does nothing.
        if (_binding == null || currentTab != 0) return
        val ctx = context ?: return
        // Any earlier block dialog is closed first, so at most one is ever shown.
        dismissDynamicBlockDialog()

        val dialogView =
            LayoutInflater.from(ctx).inflate(R.layout.dialog_confirm_simple, null)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancel)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btnConfirm)

        when (reason) {
            DynamicBlockReason.NO_FRIENDS -> {
                tvTitle.text = "你当前暂无好友"
                tvMessage.text = "输入Ta的半径号和邀请码即可成为好友，邀请朋友一起来玩吧"
                btnCancel.text = "我知道了"
                btnConfirm.text = "去加好友"
            }
            DynamicBlockReason.NO_DURATION_NO_STARS -> {
                tvTitle.text = "你的体验时长已耗尽"
                tvMessage.text = "您当前的星星数量为0，可通过发动态获取星星。"
                btnCancel.text = "查看规则"
                btnConfirm.text = "去发动态"
            }
            DynamicBlockReason.NO_DURATION_HAS_STARS -> {
                tvTitle.text = "你的体验时长已耗尽"
                tvMessage.text = UserProfileMetrics.buildRedeemPromptMessage(
                    starCount,
                    dayAmount,
                    timeAmount
                )
                btnCancel.text = "取消"
                btnConfirm.text = "立即兑换"
            }
            // NONE returns before a dialog is built, so nothing is shown or dismissed.
            DynamicBlockReason.NONE -> return
        }

        val dialog = Dialog(ctx, R.style.Theme_EncryptionDemo_Dialog)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        btnCancel.setOnClickListener {
            dialog.dismiss()
            if (reason == DynamicBlockReason.NO_DURATION_NO_STARS) {
                startActivity(Intent(requireContext(), StarRulesActivity::class.java))
            }
        }
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            when (reason) {
                DynamicBlockReason.NO_FRIENDS -> {
                    val i = Intent(requireContext(), AddFriendActivity::class.java)
                    i.putExtra("access_token", getAccessToken())
                    startActivity(i)
                }
                DynamicBlockReason.NO_DURATION_NO_STARS -> {
                    val i = Intent(requireContext(), PostDynamicActivity::class.java)
                    i.putExtra("access_token", getAccessToken())
                    startActivity(i)
                }
                DynamicBlockReason.NO_DURATION_HAS_STARS -> {
                    val i = Intent(requireContext(), MembershipActivity::class.java)
                    i.putExtra("access_token", getAccessToken())
                    startActivity(i)
                }
                DynamicBlockReason.NONE -> Unit
            }
        }
        dialog.setOnDismissListener {
            // The field is cleared only if it still points to this dialog. A late dismiss of an
            // older dialog must not drop the reference to a newer one.
            if (dynamicBlockDialog === dialog) dynamicBlockDialog = null
        }
        dynamicBlockDialog = dialog
        dialog.show()
        DialogUiHelper.applyCenterDialogWindow(dialog)
    }

    /**
     * @param loadedCount 本页加载到的动态条数；>0 时关闭拦截框，否则弹出拦截框。
     */
    private fun onDynamicsLoaded(append: Boolean, loadedCount: Int, apiMessage: String? = null) {
        // Appended pages never show or close the dialog. Only a first-page load decides it.
        if (append) return
        // Any loaded item removes the block. An empty first page shows the dialog instead.
        if (loadedCount > 0) {
            dismissDynamicBlockDialog()
            return
        }
        // A null message is checked as an empty string, so the null case takes the same path.
        val experienceBlocked = isExperienceDurationBlockedMessage(apiMessage.orEmpty())
        resolveAndShowDynamicBlockDialog(
            forceDurationEmpty = experienceBlocked,
            fallbackMessage = apiMessage
        )
    }

    internal fun fetchCircleList(pageNum: Int = 1, append: Boolean = false) {
        // This is tied to the view lifecycle, so the load is cancelled when the view is destroyed.
        // It must only be called while a view exists.
        viewLifecycleOwner.lifecycleScope.launch {
            fetchCircleListPage(append, this@HomeFragment, pageNum)
        }
    }

    private fun asLong(el: JsonElement?): Long? {
        if (el == null || !el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        return when {
            p.isNumber -> p.asLong
            // Numeric strings are accepted. "12" gives 12, while "12a" or "" gives null.
            p.isString -> p.asString?.toLongOrNull()
            else -> null
        }
    }

    private fun parseCommentVo(obj: JsonObject, fallbackParentId: Long?): CommentItem? {
        // "commentId" is used when "id" is missing or unparseable. If neither parses, the comment
        // is dropped.
        val commentId = asLong(obj.get("id")) ?: asLong(obj.get("commentId")) ?: return null
        // Missing, non-primitive or non-numeric values all become 0. For example, "abc" gives 0
        // and "42" gives 42.
        val circleId = obj.get("circleId")?.let {
            when {
                it.isJsonPrimitive && it.asJsonPrimitive.isNumber -> it.asJsonPrimitive.asLong
                it.isJsonPrimitive && it.asJsonPrimitive.isString ->
                    it.asJsonPrimitive.asString?.toLongOrNull()
                else -> 0L
            }
        } ?: 0L
        // A missing or non-primitive value gives empty comment text rather than skipping the
        // comment.
        val contentRaw = obj.get("context")?.let { if (it.isJsonPrimitive) it.asJsonPrimitive else null }?.asString ?: ""
        // 评论所在地区取自 area 字段
        val commentArea = obj.get("area")?.let { if (it.isJsonPrimitive) it.asJsonPrimitive else null }?.asString
        val authorNick = obj.get("nickname")?.let { if (it.isJsonPrimitive) it.asJsonPrimitive else null }?.asString
            ?: "未知用户"
        val avatar = obj.get("profilePicture")?.let { if (it.isJsonPrimitive) it.asJsonPrimitive else null }?.asString
        val vdSnap = obj.get("remark")?.let { if (it.isJsonPrimitive) it.asJsonPrimitive else null }?.asString
        val cUid = strOrNum(obj.get("userId"))

        val replyNick = obj.get("replyNickname")?.let { if (it.isJsonPrimitive) it.asJsonPrimitive else null }?.asString
        val replyAvatar = obj.get("replyProfilePicture")?.let { if (it.isJsonPrimitive) it.asJsonPrimitive else null }?.asString
        val replySnap = obj.get("replyRemark")?.let { if (it.isJsonPrimitive) it.asJsonPrimitive else null }?.asString
        val replyUid = strOrNum(obj.get("replyUserId"))

        // A caller-supplied parent id takes precedence over the object's own "parentId". A
        // non-numeric value leaves the parent null.
        val parentIdResolved = fallbackParentId
            ?: obj.get("parentId")?.let {
                when {
                    it.isJsonPrimitive && it.asJsonPrimitive.isNumber -> it.asJsonPrimitive.asLong
                    it.isJsonPrimitive && it.asJsonPrimitive.isString ->
                        it.asJsonPrimitive.asString?.toLongOrNull()
                    else -> null
                }
            }
        val timeText = TimeFormatUtils.commentTimeFromJson(obj)

        return CommentItem(
            id = commentId,
            circleId = circleId,
            comment = contentRaw,
            circleName = commentArea,
            authorNickname = authorNick,
            avatar = avatar,
            commenterRemark = vdSnap,
            commenterUserId = cUid,
            replyNickname = replyNick,
            replyAvatar = replyAvatar,
            replyRemark = replySnap,
            replyUserId = replyUid,
            parentId = parentIdResolved,
            timeText = timeText
        )
    }

    private fun strOrNum(el: JsonElement?): String? {
        if (el == null || !el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        return when {
            p.isString -> p.asString
            // Numeric ids are turned into strings, so string and number forms of the same id end
            // up as one type.
            p.isNumber -> p.asNumber.toString()
            else -> null
        }
    }

}
