/*
 * Sends a reply to a profile activity through ApiService, passing the comment text as its context
 * argument and returning the ApiResult unchanged.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService

internal suspend fun PersonalHomeActivity.requestProfileActivityComment(
    activityId: Long,
    content: String,
    replyId: Long?,
    targetId: Int?
): ApiService.ApiResult {
    // accessToken is read from the activity at call time.
    return ApiService.requestActivityReply(
        activityId = activityId,
        context = content,
        replyId = replyId,
        targetId = targetId,
        accessToken = accessToken
    )
}
