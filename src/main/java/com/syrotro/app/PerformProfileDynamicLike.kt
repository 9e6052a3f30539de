/*
 * Toggles the current user's like on a profile dynamic: the request runs on the IO dispatcher,
 * then success updates the adapter with a locally computed status, count and liker list, and
 * failure shows a toast.
 */
package com.syrotro.app

import android.widget.Toast
import com.syrotro.app.utils.LikerUiHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PersonalHomeActivity.likeProfileDynamic(item: PersonalHomeActivity.ProfileDynamicItem) {
    val result = withContext(Dispatchers.IO) {
        toggleProfileDynamicLike(item)
    }

    // Any non-negative code is treated as success.
    if (result.code >= 0) {
        // Flips 0 to 1 and 1 to 0; e.g. status 0 with likeSum 4 becomes status 1 with 5.
        val updatedStatus = 1 - item.thumbsupStatus
        // Clamped so that unliking at a zero count stays at 0.
        val newLikeSum = (item.likeSum + if (updatedStatus == 1) 1 else -1).coerceAtLeast(0)
        val currentName = DynamicDetailActivity.currentUserNicknameForLike ?: "我"
        val currentId = DynamicDetailActivity.currentUserIdForDelete
        // Add the current user once when liking; drop every matching entry when unliking
        val updatedLikers = if (updatedStatus == 1) {
            // Entries with a userId match by id, others by nickname.
            if (item.likers.any { if (it.userId != null) it.userId == currentId else it.nickname == currentName }) {
                item.likers
            } else {
                item.likers + LikerUiHelper.LikerInfo(currentName, currentId)
            }
        } else {
            item.likers.filterNot { if (it.userId != null) it.userId == currentId else it.nickname == currentName }
        }
        dynamicsAdapter.updateLikeState(
            circleId = item.id,
            thumbsupStatus = updatedStatus,
            likeSum = newLikeSum,
            likers = updatedLikers
        )
    } else {
        Toast.makeText(this@likeProfileDynamic, "操作失败: ${result.message}", Toast.LENGTH_SHORT).show()
    }
}
