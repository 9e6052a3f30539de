/*
 * Requests the remaining replies under one reply of an activity, using the access token, returning
 * the raw result.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

/**
 * 协程函数：请求活动评论剩余回复。
 */
internal suspend fun HomeFragment.fetchRemainingRepliesResult(
    activityId: Long,
    replyId: Long
): ApiService.ApiResult {
    return ApiService.requestActivityRemainingReply(activityId, replyId, "", getAccessToken())
}
