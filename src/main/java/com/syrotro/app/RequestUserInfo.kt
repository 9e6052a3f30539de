/*
 * Fetches the current user's info, authenticated with the activity's access token.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService

/**
 * 请求用户信息
 */
internal suspend fun MembershipActivity.requestUserInfo(): ApiService.ApiResult {
    return ApiService.requestGetUserInfo(accessToken)
}
