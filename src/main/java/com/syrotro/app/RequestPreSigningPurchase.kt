package com.syrotro.app

import com.syrotro.app.network.ApiService

/**
 * 请求预签约购买
 */
internal suspend fun MembershipActivity.requestPreSigningPurchase(goodsId: Int): ApiService.ApiResult {
    // 第二个参数使用默认值
    return ApiService.requestPayPreSigning(goodsId, accessToken = accessToken)
}
