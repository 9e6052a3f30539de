package com.syrotro.app

import com.syrotro.app.network.ApiService

private suspend fun PersonalHomeActivity.requestProfileActivityComment(
    activityId: Long,
    content: String,
    replyId: Long?,
    targetId: Int?
): ApiService.ApiResult {
    // targetId is sent as replyType; accessToken is read from the activity at call time.
    return ApiService.requestActivityReply(
        activityId = activityId,
        content = content,
        replyId = replyId,
        replyType = targetId,
        token = accessToken
    )
}
