/*
 * Toggles a dynamic's like. The request runs on the IO dispatcher, and the item's current status
 * picks like or cancel. On success, the new status, count and liker list are worked out locally
 * and pushed into the dynamics adapter; on failure, only a toast is shown.
 */
package com.syrotro.app.ui

import android.widget.Toast

import com.syrotro.app.DynamicDetailActivity
import com.syrotro.app.utils.LikerUiHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 协程处理函数：处理点赞/取消点赞的业务逻辑。
 */
internal suspend fun HomeFragment.handleLikeOrCancel(
    item: HomeFragment.DynamicItem,
    circleId: Long
) {
    val result = withContext(Dispatchers.IO) {
        likeOrCancelResult(circleId, item.thumbsupStatus)
    }

    if (result.code >= 0) {
        // For statuses 0 and 1 this flips the value, so 1 becomes 0.
        val newStatus = 1 - item.thumbsupStatus
        // Liking adds one and cancelling subtracts one, clamped at zero, so a cancel on a count of
        // 0 stays 0.
        val newSum = (item.likeSum + if (newStatus == 1) 1 else -1).coerceAtLeast(0)

        val myNickname = DynamicDetailActivity.currentUserNicknameForLike ?: "我"
        val myUserId = DynamicDetailActivity.currentUserIdForDelete
        val newLikers = if (newStatus == 1) {
            // Matching by id, or by nickname for an entry without one, keeps the current user from
            // being added twice, and removal drops every such match.
            if (item.likers.any { if (it.userId != null) it.userId == myUserId else it.nickname == myNickname }) {
                item.likers
            } else {
                item.likers + LikerUiHelper.LikerInfo(myNickname, myUserId)
            }
        } else {
            item.likers.filterNot { if (it.userId != null) it.userId == myUserId else it.nickname == myNickname }
        }

        dynamicsAdapter.updateLikeState(circleId, newStatus, newSum, newLikers)
    } else {
        Toast.makeText(requireContext(), "操作失败: ${result.message}", Toast.LENGTH_SHORT).show()
    }
}
