package com.syrotro.app

import com.syrotro.app.network.ApiService

/**
 * 根据商品ID请求下单
 */
internal suspend fun MembershipActivity.requestPlaceOrderByGoodsId(goodsId: Int): ApiService.ApiResult {
    // 第二个参数使用默认值
    return ApiService.requestPayPlaceOrder(goodsId, accessToken = accessToken)
}
