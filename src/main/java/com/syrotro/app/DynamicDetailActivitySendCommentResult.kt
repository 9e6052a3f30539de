/*
 * Posts the text as a comment on the activity's circle, adding reply target fields when the
 * activity has them set.
 */
package com.syrotro.app

internal class DynamicDetailActivitySendCommentResult(
    private val text: String,
    private val activity: DynamicDetailActivity
) {
    suspend fun run(): com.syrotro.app.network.ApiService.ApiResult =
        com.syrotro.app.network.ApiService.requestComment(
            text,
            activity.circleId.toInt(),
            null,
            activity.replyTargetCommentId?.toInt(),
            activity.replyTargetIdForApi,
            activity.getAccessToken()
        )
}
