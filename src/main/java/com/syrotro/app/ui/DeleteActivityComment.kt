/*
 * Deletes one reply on an activity through the API on the IO dispatcher, then shows a toast and,
 * on success, removes the reply from the adapter in place.
 */
package com.syrotro.app.ui

import android.widget.Toast

import com.syrotro.app.network.ApiService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HomeFragment.deleteActivityComment(activity: HomeFragment.ActivityItem, commentId: Long) {
    val result = withContext(Dispatchers.IO) {
        ApiService.requestActivityDelReply(commentId, getAccessToken())
    }
    // Any non-negative result code counts as success.
    if (result.code >= 0) {
        Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show()
        activityListAdapter.removeCommentFromActivity(activity.id, commentId)
    } else {
        Toast.makeText(requireContext(), "删除失败: ${result.message}", Toast.LENGTH_SHORT).show()
    }
}
