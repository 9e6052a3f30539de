/*
 * Sends requestDelHalfTurn for the activity's circle id with its access token and returns the
 * result.
 */
package com.syrotro.app

internal class DynamicDetailActivityShowDeleteDynamicConfirmResult(
    private val activity: DynamicDetailActivity
) {
    suspend fun run(): com.syrotro.app.network.ApiService.ApiResult =
        com.syrotro.app.network.ApiService.requestDelHalfTurn(activity.circleId, activity.getAccessToken())
}
