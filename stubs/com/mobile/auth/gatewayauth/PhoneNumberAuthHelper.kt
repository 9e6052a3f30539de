/*
 * Stand-in for the carrier one-click sign-in SDK (loaded by reflection in AliyunOneClickBridge).
 * Sign-in services are not rebuilt here: this host has no SIM card and no carrier network, so a
 * token request always ends in onTokenFailed, and the app goes on with SMS-code login.
 */
package com.mobile.auth.gatewayauth

import android.content.Context
import android.os.Handler
import android.os.Looper

interface TokenResultListener {
    fun onTokenSuccess(ret: String?)
    fun onTokenFailed(ret: String?)
}

interface PreLoginResultListener {
    fun onTokenSuccess(vendor: String?)
    fun onTokenFailed(vendor: String?, ret: String?)
}

interface AuthUIControlClickListener {
    fun onClick(code: String?, context: Context?, jsonString: String?)
}

class AuthUIConfig private constructor() {
    class Builder {
        fun setNavHidden(hidden: Boolean) = this
        fun setSwitchAccHidden(hidden: Boolean) = this
        fun setLogBtnToastHidden(hidden: Boolean) = this
        fun create() = AuthUIConfig()
    }
}

class PhoneNumberAuthHelper private constructor(private var listener: TokenResultListener?) {
    private val main = Handler(Looper.getMainLooper())

    fun setAuthSDKInfo(secretInfo: String?) = Unit
    fun setAuthListener(listener: TokenResultListener?) { this.listener = listener }
    fun setAuthUIConfig(config: AuthUIConfig?) = Unit
    fun setUIClickListener(listener: AuthUIControlClickListener?) = Unit

    fun accelerateLoginPage(timeout: Int, listener: PreLoginResultListener?) {
        main.post { listener?.onTokenFailed("", NO_CARRIER) }
    }

    fun getLoginToken(context: Context?, timeout: Int) {
        main.post { listener?.onTokenFailed(NO_CARRIER) }
    }

    fun quitLoginPage() = Unit

    companion object {
        private const val NO_CARRIER = """{"code":"600008","msg":"移动网络未开启或无 SIM 卡"}"""

        @JvmStatic
        fun getInstance(context: Context?, listener: TokenResultListener?) = PhoneNumberAuthHelper(listener)
    }
}
