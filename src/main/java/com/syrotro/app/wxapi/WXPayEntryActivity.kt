/*
 * Receives WeChat OpenSDK payment callbacks without a layout. Each launch or new intent goes to
 * WeChatPayManager.handleIntent with this activity as the event handler, and onResp passes the
 * response on to WeChatPayManager.onPayResponse.
 */
package com.syrotro.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.syrotro.app.pay.WeChatPayManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信支付结果回调页（OpenSDK 约定的 <包名>.wxapi.WXPayEntryActivity）。
 * No layout: the PayResp is handed to WeChatPayManager.onPayResponse and the page finishes.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatPayManager.handleIntent(intent, this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // first started the activity.
        setIntent(intent)
        WeChatPayManager.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        WeChatPayManager.onPayResponse(resp)
    }
}
