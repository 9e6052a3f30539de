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
        // Paging restarts from the first page, so the list is replaced without the comment; later
        // pages load again on scroll.
        currentPage = 1
        fetchCircleList(1, false)
    } else {
        Toast.makeText(requireContext(), "删除失败: ${result.message}", Toast.LENGTH_SHORT).show()
    }
}
