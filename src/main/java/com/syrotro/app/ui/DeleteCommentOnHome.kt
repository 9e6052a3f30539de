package com.syrotro.app.ui

import android.widget.Toast

import com.syrotro.app.network.ApiService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HomeFragment.deleteCommentOnHome(comment: HomeFragment.CommentItem) {
    // Runs on the IO dispatcher; the toast and refetch run after it returns.
    val result = withContext(Dispatchers.IO) {
        ApiService.requestDelComment(comment.id, getAccessToken())
    }
    if (result.code >= 0) {
        Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show()
        // Reloads the current page to drop the comment; coerceAtLeast(1) turns page 0 into page 1.
        fetchCircleList(currentPage.coerceAtLeast(1), false)
    } else {
        Toast.makeText(requireContext(), "删除失败: ${result.message}", Toast.LENGTH_SHORT).show()
    }
}
