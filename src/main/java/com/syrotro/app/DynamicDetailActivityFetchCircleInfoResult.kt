/*
 * Requests the circle info for the activity's circle id with its access token and returns the API
 * result.
 */
package com.syrotro.app

internal class DynamicDetailActivityFetchCircleInfoResult(
    private val activity: DynamicDetailActivity
) {
    suspend fun run(): com.syrotro.app.network.ApiService.ApiResult =
        com.syrotro.app.network.ApiService.requestCircleInfo(activity.circleId, activity.getAccessToken())
}
