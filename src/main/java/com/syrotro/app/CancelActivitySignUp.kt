/*
 * Sends the cancel request for an activity off the main thread, then updates the gatherings list
 * and shows a toast depending on the result code.
 */
package com.syrotro.app

import android.widget.Toast
import com.syrotro.app.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PersonalHomeActivity.cancelActivitySignUp(activityId: Long, reason: String) {
    val result = withContext(Dispatchers.IO) {
        ApiService.requestActivityCancelSignUp(activityId, reason, accessToken)
    }

    if (result.code >= 0) {
        // Uses a fixed fallback nickname when the static value is null.
        val cn = DynamicDetailActivity.currentUserNicknameForLike ?: "我"
        gatheringsAdapter.updateSignUpState(activityId, isSignedUpByMe = false, currentNick = cn)

        Toast.makeText(this, "已取消报名", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(this, "操作失败: ${result.message}", Toast.LENGTH_SHORT).show()
    }
}
