/*
 * Sends the comment delete request on the IO dispatcher, then back on the caller's context shows a
 * toast and either refetches circle info or logs a warning.
 */
package com.syrotro.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DynamicDetailActivityShowDeleteCommentConfirm(
    private val activity: DynamicDetailActivity,
    private val comment: DynamicDetailActivity.CommentItem
) {
    suspend fun run() {
        val result = withContext(Dispatchers.IO) {
            DynamicDetailActivityShowDeleteCommentConfirmResult(comment, activity).run()
        }
        // Any non-negative code counts as success: code 0 triggers the refetch, while code -1
        // shows the server message and logs the failure.
        if (result.code >= 0) {
            android.widget.Toast.makeText(activity, "已删除", android.widget.Toast.LENGTH_SHORT).show()
            activity.fetchCircleInfo()
        } else {
            android.widget.Toast.makeText(activity, "删除失败: ${result.message}", android.widget.Toast.LENGTH_SHORT).show()
            com.syrotro.app.utils.LogCollector.addLog("DynamicDetail", "delComment 失败 code=${result.code}, message=${result.message}", com.syrotro.app.utils.LogCollector.LogLevel.WARN)
        }
    }
}
