/*
 * Sends an activity sign-up request with the fragment's access token and returns the raw result.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

/**
 * 协程函数：请求活动报名。
 */
internal suspend fun HomeFragment.activitySignUpResult(
    activityId: Long
): ApiService.ApiResult {
    return ApiService.requestActivitySignUp(
        activityId,
        getAccessToken()
    )
}
