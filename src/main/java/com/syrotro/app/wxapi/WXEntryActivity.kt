package com.syrotro.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.syrotro.app.pay.WeChatPayManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信通用回调页（OpenSDK 约定的 <包名>.wxapi.WXEntryActivity）。
 * No layout: the return from the signing mini program is handed to
 * WeChatPayManager.onMiniProgramResponse and the page finishes.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatPayManager.handleIntent(intent, this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        WeChatPayManager.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        WeChatPayManager.onMiniProgramResponse(resp)
    }
}
