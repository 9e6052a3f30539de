/*
 * Fetches the star exchange rules, authenticated with the activity's access token.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService

/**
 * 请求兑换规则
 */
internal suspend fun MembershipActivity.requestExchangeRules(): ApiService.ApiResult {
    return ApiService.requestExchangeRules(accessToken)
}
