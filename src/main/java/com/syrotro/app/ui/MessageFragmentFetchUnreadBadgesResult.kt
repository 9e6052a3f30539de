package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

internal suspend fun MessageFragment.fetchUnreadBadgesResult(token: String): ApiService.ApiResult {
    return ApiService.requestUnreadSum(token)
}
