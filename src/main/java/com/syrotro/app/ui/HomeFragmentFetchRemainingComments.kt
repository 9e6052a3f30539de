/*
 * Requests the remaining comments of a comment within a circle, sending the current access token.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

suspend fun HomeFragment.fetchRemainingCommentResult(
    commentId: Long,
    circleId: Long
): ApiService.ApiResult = ApiService.requestRemainingComment(
    commentId,
    circleId,
    0L,
    "",
    getAccessToken()
)
