/*
 * Fetches the purchasable goods list, authenticated with the activity's access token.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService

/**
 * 请求商品列表
 */
internal suspend fun MembershipActivity.requestGoodsList(): ApiService.ApiResult {
    return ApiService.requestGoodsList(accessToken)
}
