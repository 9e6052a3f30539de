package com.syrotro.app.pay

/**
 * goods/list 中与会员套餐匹配的条目（用于映射 goodsId 与展示价格）。
 */
data class GoodsListItem(
    val id: Int,
    val goodsName: String,
    val goodsPriceFen: Int,
    val type: Int,
    val period: Int,
    val iosCode: String?,
    val sceneCode: String?
)
