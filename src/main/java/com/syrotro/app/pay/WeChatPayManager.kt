/*
 * Holds one process-wide WeChat OpenSDK handle and uses it to start app payments and mini-program
 * launches, then forwards the SDK's replies to a single listener. init must run first, because
 * every launch method and handleIntent checks wxApi and returns false while it is null. A launch
 * only reports whether sendReq handed the request to WeChat. The outcome comes back later through
 * the handler given to handleIntent, and onPayResponse or onMiniProgramResponse turn the resulting
 * BaseResp into a WeChatPayEvent for the listener. The listener and the handle are plain fields
 * shared by all callers.
 */
package com.syrotro.app.pay

import android.content.Context
import android.content.Intent
import com.syrotro.app.utils.LogCollector
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WeChatPayManager {
    private const val TAG = "WeChatPay"
    /**
     * Only one listener is kept, so setting a new one replaces the previous one. Null clears it,
     * and responses are then logged but not delivered.
     */
    private var eventListener: ((WeChatPayEvent) -> Unit)? = null

    /**
     * Null until init runs; every method that needs the SDK reads this first.
     */
    private var wxApi: IWXAPI? = null

    fun init(context: Context) {
        // Repeat calls do nothing, so the first context's registration stays in place.
        if (wxApi != null) return
        // The application context is used so this singleton does not hold on to an Activity; the
        // third argument asks the SDK to check WeChat's app signature.
        val api = WXAPIFactory.createWXAPI(
            context.applicationContext,
            "YOUR_WECHAT_APP_ID",
            true
        )
        api.registerApp("YOUR_WECHAT_APP_ID")
        // The handle is stored only after registerApp has returned, so later calls see a
        // registered API.
        wxApi = api
        LogCollector.addLog(
            TAG,
            "微信 OpenSDK 已注册 appId=YOUR_WECHAT_APP_ID",
            LogCollector.LogLevel.INFO
        )
    }

    fun setEventListener(listener: ((WeChatPayEvent) -> Unit)?) {
        eventListener = listener
    }

    /**
     * False both when WeChat is missing and when init has not run, because a null handle yields
     * null, which is not equal to true.
     */
    fun isWeChatInstalled(): Boolean = wxApi?.isWXAppInstalled == true

    /**
     * APP 支付：调起微信收银台
     * @return true=已成功拉起微信（用户支付结果仍以 PayResp 回调为准）
     */
    fun launchAppPay(order: PlaceOrderResult): Boolean {
        val api = wxApi
        if (api == null) {
            LogCollector.addLog(TAG, "launchAppPay 失败：SDK 未初始化", LogCollector.LogLevel.ERROR)
            return false
        }
        if (!api.isWXAppInstalled) {
            LogCollector.addLog(TAG, "launchAppPay 失败：未安装微信", LogCollector.LogLevel.WARN)
            return false
        }
        // WeChatPayResponseParser stores empty strings for these three when the server omits them,
        // so a blank one stops the launch before any request is sent.
        if (order.sign.isBlank() || order.nonceStr.isBlank() || order.timeStamp.isBlank()) {
            LogCollector.addLog(
                TAG,
                "launchAppPay 失败：缺少 sign/nonceStr/timeStamp，请确认 placeOrder 返回完整调起参数",
                LogCollector.LogLevel.ERROR
            )
            return false
        }

        val req = PayReq().apply {
            appId = order.appId
            partnerId = order.partnerId
            prepayId = order.prepayId
            // App 支付必须为 Sign=WXPay；后端 packageStr 多为 JSAPI 的 prepay_id=…
            packageValue = order.packageValue
            nonceStr = order.nonceStr
            timeStamp = order.timeStamp
            sign = order.sign
        }
        LogCollector.addLog(
            TAG,
            "PayReq appId=${order.appId}, partnerId=${order.partnerId}, packageValue=${order.packageValue}, " +
                "prepayId=${order.prepayId}, timeStamp=${order.timeStamp}, nonceStr=${order.nonceStr}, " +
                "signLen=${order.sign.length}",
            LogCollector.LogLevel.DEBUG
        )
        // True here only means the request reached WeChat; the payment result arrives later as a
        // PayResp via onPayResponse.
        val ok = api.sendReq(req)
        LogCollector.addLog(
            TAG,
            "调起微信支付 sendReq=$ok prepayId=${order.prepayId}",
            if (ok) LogCollector.LogLevel.INFO else LogCollector.LogLevel.ERROR
        )
        return ok
    }

    /** 跳转签约小程序 */
    fun launchPreSigningMiniProgram(preSigning: PreSigningResult): Boolean {
        val api = wxApi
        if (api == null) {
            LogCollector.addLog(TAG, "launchPreSigning 失败：SDK 未初始化", LogCollector.LogLevel.ERROR)
            return false
        }
        if (!api.isWXAppInstalled) {
            LogCollector.addLog(TAG, "launchPreSigning 失败：未安装微信", LogCollector.LogLevel.WARN)
            return false
        }

        val req = WXLaunchMiniProgram.Req().apply {
            userName = preSigning.miniprogramUsername
            path = preSigning.miniprogramPath
            // Always opens the released build of the mini-program, never a trial or development
            // build.
            miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        }
        val ok = api.sendReq(req)
        LogCollector.addLog(
            TAG,
            "跳转签约小程序 sendReq=$ok username=${preSigning.miniprogramUsername}, path=${preSigning.miniprogramPath}, preEntrustwebId=${preSigning.preEntrustwebId}",
            if (ok) LogCollector.LogLevel.INFO else LogCollector.LogLevel.ERROR
        )
        return ok
    }

    /**
     * 供 wxapi 回调 Activity 使用：把微信带回的 Intent 交给已注册的 API 解析。
     * Returns false until init has run.
     */
    fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler): Boolean {
        val api = wxApi
        // A null intent is treated like a missing SDK and is skipped without calling the handler.
        if (api == null || intent == null) {
            LogCollector.addLog(TAG, "handleIntent 跳过：SDK 未初始化或 intent 为空", LogCollector.LogLevel.WARN)
            return false
        }
        // Returns the SDK's own result; the handler receives whatever request or response the
        // intent decodes to.
        return api.handleIntent(intent, handler)
    }

    fun onPayResponse(resp: BaseResp?) {
        // Other response types, including a mini-program reply, are ignored here, so each entry
        // point only emits its own event kind.
        if (resp !is PayResp) return
        LogCollector.addLog(
            TAG,
            "支付回调 errCode=${resp.errCode}, errStr=${resp.errStr}",
            LogCollector.LogLevel.INFO
        )
        eventListener?.invoke(WeChatPayEvent.PayFinished(resp.errCode, resp.errStr))
    }

    fun onMiniProgramResponse(resp: BaseResp?) {
        // A PayResp passed here is ignored; it belongs to onPayResponse.
        if (resp !is WXLaunchMiniProgram.Resp) return
        LogCollector.addLog(
            TAG,
            "签约小程序返回 errCode=${resp.errCode}, errStr=${resp.errStr}",
            LogCollector.LogLevel.INFO
        )
        eventListener?.invoke(WeChatPayEvent.MiniProgramReturned(resp.errCode, resp.errStr))
    }
}
