/*
 * Sends a cancel-like request when the current status is 1, otherwise a like request, each with
 * the access token.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

/**
 * 协程函数：请求点赞或取消点赞。
 */
internal suspend fun HomeFragment.likeOrCancelResult(
    circleId: Long,
    thumbsupStatus: Int
): ApiService.ApiResult {
    return if (thumbsupStatus == 1) {
        ApiService.requestCancelThumbsUp(circleId, getAccessToken())
    } else {
        ApiService.requestThumbsUp(circleId, getAccessToken())
    }
}
