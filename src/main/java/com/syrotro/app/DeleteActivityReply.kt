/*
 * Sends the reply-delete request on the IO dispatcher, then on the caller's context shows a toast
 * and, on success, rebinds the activity's current item without that comment.
 */
package com.syrotro.app

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteActivityReply(activity: ActivityDetailActivity, commentId: Long) {
    val result = withContext(Dispatchers.IO) {
        requestDeleteActivityReply(commentId, activity)
    }
    // Zero and any positive code count as success.
    if (result.code >= 0) {
        Toast.makeText(activity, "已删除", Toast.LENGTH_SHORT).show()
        activity.currentItem?.let { item ->
            val updated = item.comments.filter { it.id == null || it.id != commentId }
            activity.currentItem = item.copy(comments = updated)
            activity.bindItem(activity.currentItem!!)
        }
    } else {
        Toast.makeText(activity, "删除失败: ${result.message}", Toast.LENGTH_SHORT).show()
    }
}
