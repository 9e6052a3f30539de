/*
 * Withdraws the user's sign-up off the main thread and, on success, updates the local sign-up
 * state before showing a toast.
 */
package com.syrotro.app

import android.widget.Toast

import com.syrotro.app.network.ApiService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ActivityDetailActivity.cancelSignUp(aid: Long, reason: String) {
    val result = withContext(Dispatchers.IO) {
        ApiService.requestActivityCancelSignUp(aid, reason, accessToken)
    }
    if (result.code >= 0) {
        // Uses a fixed display name when the shared static nickname field is null.
        val userName = DynamicDetailActivity.currentUserNicknameForLike ?: "我"
        updateSignUpState(aid, false, userName)
        Toast.makeText(this@cancelSignUp, "已取消报名", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(this@cancelSignUp, "操作失败: ${result.message}", Toast.LENGTH_SHORT).show()
    }
}
