/*
 * Forwards the comment id with the activity's access token to ApiService's reply-delete request.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService

suspend fun requestDeleteActivityReply(
    commentId: Long,
    activity: ActivityDetailActivity
): ApiService.ApiResult {
    return ApiService.requestActivityDelReply(commentId, activity.accessToken)
}
