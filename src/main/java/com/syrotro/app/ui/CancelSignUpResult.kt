/*
 * Sends a cancel-sign-up request with the given reason and the access token, returning the raw
 * result.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

/**
 * 协程函数：请求取消活动报名。
 */
internal suspend fun HomeFragment.cancelSignUpResult(
    activityId: Long,
    reason: String
): ApiService.ApiResult {
    return ApiService.requestActivityCancelSignUp(
        activityId,
        reason,
        getAccessToken()
    )
}
