/*
 * Holds the WeChat app ID, merchant ID and Android client code.
 */
package com.syrotro.app.pay

object WeChatPayConfig {
    const val APP_ID = "YOUR_WECHAT_APP_ID"
    const val MCH_ID = "YOUR_WECHAT_MCH_ID"
    const val CLIENT_ANDROID = 2
}
