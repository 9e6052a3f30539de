/*
 * Fetches the current activity's details using the screen's stored id and token.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService

internal suspend fun ActivityDetailActivity.fetchActivityInfoResult(): ApiService.ApiResult =
    ApiService.requestActivityInfo(activityId, accessToken)
