/*
 * Stand-in for the graphic captcha SDK (loaded by reflection in AliyunCaptchaBridge). Sign-in
 * services are not rebuilt here: verifyWithCaptcha answers at once as a person who solved the
 * puzzle would, with fresh tokens; the stand-in backend takes them as they come.
 */
package com.alicom.gtcaptcha4

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import java.util.UUID

class AlicomCaptcha4Config private constructor() {
    class Builder {
        fun setDebug(debug: Boolean) = this
        fun setLanguage(language: String?) = this
        fun setTimeOut(timeout: Int) = this
        fun setCanceledOnTouchOutside(cancel: Boolean) = this
        fun build() = AlicomCaptcha4Config()
    }
}

class AlicomCaptcha4Client private constructor() {
    interface OnSuccessListener { fun onSuccess(status: Boolean, response: String?) }
    interface OnFailureListener { fun onFailure(error: String?) }

    private var captchaId = ""
    private var onSuccess: OnSuccessListener? = null
    private var onFailure: OnFailureListener? = null

    fun init(captchaId: String, config: AlicomCaptcha4Config?): AlicomCaptcha4Client {
        this.captchaId = captchaId
        return this
    }

    fun addOnSuccessListener(listener: OnSuccessListener?) = apply { onSuccess = listener }
    fun addOnFailureListener(listener: OnFailureListener?) = apply { onFailure = listener }

    fun verifyWithCaptcha() {
        val lot = UUID.randomUUID().toString().replace("-", "")
        val response = """{"captcha_id":"$captchaId","lot_number":"$lot","captcha_output":"${lot.reversed()}",""" +
            """"pass_token":"${UUID.randomUUID()}","gen_time":"${System.currentTimeMillis() / 1000}"}"""
        Handler(Looper.getMainLooper()).post { onSuccess?.onSuccess(true, response) }
    }

    fun configurationChanged(config: Configuration?) = Unit
    fun destroy() = Unit

    companion object {
        @JvmStatic
        fun getClient(context: Context?) = AlicomCaptcha4Client()
    }
}
