package com.syrotro.app

import com.syrotro.app.network.ApiService

/**
 * Posts a comment on an activity, optionally as a reply to another comment.
 */
suspend fun requestSendComment(
    activity: ActivityDetailActivity,
    aid: Long,
    text: String,
    replyId: Long?,
    targetId: Int?
): ApiService.ApiResult {
    // Both reply ids pass through as given; the activity's access token authorizes the post.
    return ApiService.requestActivityReply(aid, text, replyId, targetId, activity.accessToken)
}
