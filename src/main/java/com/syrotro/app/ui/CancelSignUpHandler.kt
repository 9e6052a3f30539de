/*
 * Runs the cancel-sign-up request on the IO dispatcher, then back on the caller's context either
 * updates the activity list's sign-up state or shows the failure message in a toast.
 */
package com.syrotro.app.ui

import android.widget.Toast

import com.syrotro.app.DynamicDetailActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 协程处理函数：处理取消活动报名的业务逻辑。
 */
internal suspend fun HomeFragment.handleCancelSignUp(
    activityId: Long,
    reason: String
) {
    val result = withContext(Dispatchers.IO) {
        cancelSignUpResult(activityId, reason)
    }

    // A code of zero or above counts as success; any negative code shows the server message.
    if (result.code >= 0) {
        // Falls back to "我" when no nickname is known.
        val myNickname = DynamicDetailActivity.currentUserNicknameForLike ?: "我"
        activityListAdapter.updateSignUpState(activityId, false, myNickname)
        Toast.makeText(requireContext(), "已取消报名", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(requireContext(), "操作失败: ${result.message}", Toast.LENGTH_SHORT).show()
    }
}
