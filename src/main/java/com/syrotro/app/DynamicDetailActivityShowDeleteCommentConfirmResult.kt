/*
 * Requests deletion of the given comment by its id, authenticated with the activity's access
 * token, and returns the result.
 */
package com.syrotro.app

internal class DynamicDetailActivityShowDeleteCommentConfirmResult(
    private val comment: DynamicDetailActivity.CommentItem,
    private val activity: DynamicDetailActivity
) {
    suspend fun run(): com.syrotro.app.network.ApiService.ApiResult =
        com.syrotro.app.network.ApiService.requestDelComment(comment.id, activity.getAccessToken())
}
