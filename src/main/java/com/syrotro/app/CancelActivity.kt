/*
 * Cancels the current activity with a message on the IO dispatcher, then closes the screen on
 * success or shows the server's message on failure.
 */
package com.syrotro.app

import android.widget.Toast

import com.syrotro.app.network.ApiService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ActivityDetailActivity.cancelActivity(cancelMsg: String) {
    val result = withContext(Dispatchers.IO) {
        ApiService.requestActivityCancel(activityId, cancelMsg, accessToken)
    }
    // Any non-negative code counts as success; only negative codes are failures.
    if (result.code >= 0) {
        Toast.makeText(this@cancelActivity, "组局已取消", Toast.LENGTH_SHORT).show()
        finish()
    } else {
        Toast.makeText(this@cancelActivity, "取消失败: ${result.message}", Toast.LENGTH_SHORT).show()
    }
}
