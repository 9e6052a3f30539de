/*
 * Results sent to WeChatPayManager's listener, carrying the SDK errCode and errStr.
 */
package com.syrotro.app.pay

sealed class WeChatPayEvent {
    data class PayFinished(val errCode: Int, val errStr: String?) : WeChatPayEvent()
    data class MiniProgramReturned(val errCode: Int, val errStr: String?) : WeChatPayEvent()
}
