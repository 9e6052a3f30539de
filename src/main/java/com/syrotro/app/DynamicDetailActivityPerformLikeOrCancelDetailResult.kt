/*
 * Chooses between the cancel-like and like requests for the activity's circle, reading the status
 * at the moment run executes, and returns the API result.
 */
package com.syrotro.app

internal class DynamicDetailActivityPerformLikeOrCancelDetailResult(
    private val activity: DynamicDetailActivity
) {
    // Already liked (status 1): cancel the like, otherwise like it
    suspend fun run(): com.syrotro.app.network.ApiService.ApiResult =
        if (activity.detailThumbsupStatus == 1) {
            com.syrotro.app.network.ApiService.requestCancelThumbsUp(activity.circleId, activity.getAccessToken())
        } else {
            // Any status other than 1, such as 0, sends a like.
            com.syrotro.app.network.ApiService.requestThumbsUp(activity.circleId, activity.getAccessToken())
        }
}
