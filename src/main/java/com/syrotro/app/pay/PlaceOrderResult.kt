/*
 * Holds the fields of a WeChat Pay app payment request, with the package value defaulting to
 * Sign=WXPay.
 */
package com.syrotro.app.pay

data class PlaceOrderResult(
    val tradeType: String?,
    val prepayId: String,
    val appId: String,
    val partnerId: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String,
    val packageValue: String = "Sign=WXPay"
)
