/*
 * Reaches an optional captcha SDK purely through reflection, so the app builds and runs whether or
 * not that SDK is present. isSdkAvailable picks the first loadable client and config-builder class
 * names. preInit builds a config, initialises a client and stores it with its captchaId. verify
 * reuses or recreates that client, wraps the two callbacks in dynamic proxies and starts the
 * challenge. On success the JSON reply is parsed into CaptchaTokens. destroy clears the shared
 * state, so the next verify initialises again.
 */
package com.syrotro.app.captcha

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import com.syrotro.app.utils.LogCollector
import java.lang.reflect.Proxy
import org.json.JSONObject

object AliyunCaptchaBridge {
    private const val TAG = "AliyunCaptcha"

    /**
     * Tried in order; the first name that Class.forName can load is used, and the matching builder
     * list is resolved the same way.
     */
    private val clientClassCandidates = listOf(
        "com.alicom.gtcaptcha4.AlicomCaptcha4Client",
        "com.geetest.gtcaptcha4.alicom.AlicomCaptchaClient"
    )

    private val configBuilderCandidates = listOf(
        "com.alicom.gtcaptcha4.AlicomCaptcha4Config\$Builder",
        "com.geetest.gtcaptcha4.alicom.AlicomCaptchaConfig\$Builder"
    )

    /**
     * Holds the object returned by init, not the one from getClient; every later reflective call
     * targets it.
     */
    private var client: Any? = null
    /**
     * Paired with client so that ensureClient reuses the client only while the requested captchaId
     * matches.
     */
    private var initializedCaptchaId: String? = null
    private var clientClassName: String? = null
    private var configBuilderClassName: String? = null

    /**
     * Each token is null when the reply lacks it or it is blank; rawResponse always keeps the
     * unparsed text.
     */
    data class CaptchaTokens(
        val captchaId: String? = null,
        val lotNumber: String? = null,
        val captchaOutput: String? = null,
        val passToken: String? = null,
        val genTime: String? = null,
        val rawResponse: String = ""
    )

    /**
     * Re-resolves and overwrites both class names on every call, so they stay set only while this
     * returns true.
     */
    fun isSdkAvailable(): Boolean {
        clientClassName = firstExists(clientClassCandidates)
        configBuilderClassName = firstExists(configBuilderCandidates)
        return !clientClassName.isNullOrBlank() && !configBuilderClassName.isNullOrBlank()
    }

    /**
     * A blank id or a missing SDK only logs and returns, leaving any earlier client untouched.
     * Reflective errors are logged rather than thrown, which is why ensureClient checks client
     * afterwards.
     */
    fun preInit(activity: Activity, captchaId: String, debug: Boolean = captchaDebugEnabled()) {
        if (captchaId.isBlank()) {
            LogCollector.addLog(TAG, "captchaId 未配置，跳过预加载", LogCollector.LogLevel.WARN)
            return
        }
        if (!isSdkAvailable()) {
            LogCollector.addLog(TAG, "未检测到 Alicom SDK，跳过预加载", LogCollector.LogLevel.WARN)
            return
        }

        runCatching {
            val builder = buildConfig(debug)
            val captchaClient = getClient(activity)
            client = captchaClient.javaClass
                .getMethod("init", String::class.java, builder.javaClass)
                .invoke(captchaClient, captchaId, builder)
            initializedCaptchaId = captchaId
            LogCollector.addLog(TAG, "验证码 SDK 预加载完成", LogCollector.LogLevel.INFO)
        }.onFailure { e ->
            LogCollector.addLog(TAG, "验证码 SDK 预加载失败: ${e.message}", LogCollector.LogLevel.ERROR)
        }
    }

    fun verify(
        activity: Activity,
        captchaId: String,
        onSuccess: (CaptchaTokens) -> Unit,
        onFailure: (String) -> Unit
    ) {
        if (captchaId.isBlank()) {
            onFailure("验证码配置缺失：captchaId 为空")
            return
        }
        if (!isSdkAvailable()) {
            onFailure("未检测到阿里云图形验证SDK，请先导入 AAR")
            return
        }

        runCatching {
            ensureClient(activity, captchaId)
            val captchaClient = client ?: error("Captcha client is null")
            val className = clientClassName ?: error("未识别到验证码客户端类")
            // The listener interfaces are looked up as nested types of whichever client class was
            // resolved.
            val successListenerClass = Class.forName("${className}\$OnSuccessListener")
            val failureListenerClass = Class.forName("${className}\$OnFailureListener")

            val successListener = Proxy.newProxyInstance(
                successListenerClass.classLoader,
                arrayOf(successListenerClass)
            ) { _, _, args ->
                val status = (args?.getOrNull(0) as? Boolean) ?: false
                val result = (args?.getOrNull(1) as? String) ?: ""
                LogCollector.addLog(TAG, "onSuccess status=$status, response=$result", LogCollector.LogLevel.INFO)
                if (status) {
                    onSuccess(parseTokens(result))
                } else {
                    onFailure("图形验证未通过")
                }
                // The handler returns null, so the proxy's methods give back nothing to the SDK.
                null
            }

            val failureListener = Proxy.newProxyInstance(
                failureListenerClass.classLoader,
                arrayOf(failureListenerClass)
            ) { _, _, args ->
                val error = args?.getOrNull(0)?.toString() ?: ""
                LogCollector.addLog(TAG, "onFailure error=$error", LogCollector.LogLevel.ERROR)
                onFailure(if (error.isBlank()) "图形验证失败" else error)
                null
            }

            // The calls form a chain. addOnSuccessListener returns the object that takes
            // addOnFailureListener, and that call's result runs verifyWithCaptcha. Calling on the
            // wrong object would throw NoSuchMethodException.
            val success = captchaClient.javaClass
                .getMethod("addOnSuccessListener", successListenerClass)
                .invoke(captchaClient, successListener)
            val failure = success.javaClass
                .getMethod("addOnFailureListener", failureListenerClass)
                .invoke(success, failureListener)
            failure.javaClass.getMethod("verifyWithCaptcha").invoke(failure)
        }.onFailure { e ->
            onFailure("启动图形验证失败: ${e.message}")
        }
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        // Does nothing until a client has been initialised. Any reflective error is dropped.
        runCatching {
            val captchaClient = client ?: return
            captchaClient.javaClass.getMethod("configurationChanged", Configuration::class.java)
                .invoke(captchaClient, newConfig)
        }
    }

    fun destroy() {
        runCatching {
            val captchaClient = client ?: return
            captchaClient.javaClass.getMethod("destroy").invoke(captchaClient)
        }
        // Runs after runCatching, so the state is cleared even when the SDK's destroy throws.
        client = null
        initializedCaptchaId = null
    }

    private fun ensureClient(activity: Activity, captchaId: String) {
        // A different captchaId forces a fresh preInit, which replaces client.
        if (client != null && initializedCaptchaId == captchaId) return
        preInit(activity, captchaId, captchaDebugEnabled())
        // preInit can fail silently. This check turns that into an exception, which verify reports
        // through onFailure.
        if (client == null) {
            error("验证码 SDK 初始化失败")
        }
    }

    private fun getClient(activity: Activity): Any {
        val clientClass = Class.forName(
            clientClassName ?: error("未识别到验证码客户端类")
        )
        val method = clientClass.getMethod("getClient", Context::class.java)
        // getClient is called as a static method, hence the null receiver.
        return method.invoke(null, activity) ?: error("getClient return null")
    }

    private fun buildConfig(debug: Boolean): Any {
        val builderClass = Class.forName(
            configBuilderClassName ?: error("未识别到验证码配置类")
        )
        // A no-arg constructor is required. Debug is set from the caller, with a fixed language,
        // the integer timeout 10_000 and dismissal on outside touch.
        val builder = builderClass.getConstructor().newInstance()
        builderClass.getMethod("setDebug", Boolean::class.javaPrimitiveType).invoke(builder, debug)
        builderClass.getMethod("setLanguage", String::class.java).invoke(builder, "zh")
        builderClass.getMethod("setTimeOut", Int::class.javaPrimitiveType).invoke(builder, 10_000)
        builderClass.getMethod("setCanceledOnTouchOutside", Boolean::class.javaPrimitiveType)
            .invoke(builder, true)
        return builderClass.getMethod("build").invoke(builder) ?: error("captcha config build return null")
    }

    private fun firstExists(candidates: List<String>): String? {
        for (name in candidates) {
            // A ClassNotFoundException is caught, so an absent SDK just moves on to the next
            // candidate.
            if (runCatching { Class.forName(name) }.isSuccess) return name
        }
        return null
    }

    private fun parseTokens(response: String): CaptchaTokens {
        // A blank reply, or one that is not a JSON object, yields tokens that carry only
        // rawResponse.
        if (response.isBlank()) return CaptchaTokens(rawResponse = response)
        return runCatching {
            val json = JSONObject(response)
            CaptchaTokens(
                captchaId = pick(json, "captcha_id", "captchaId", "appId"),
                lotNumber = pick(json, "lotNumber", "lot_number"),
                captchaOutput = pick(json, "captchaOutput", "captcha_output"),
                passToken = pick(json, "passToken", "pass_token"),
                genTime = pick(json, "genTime", "gen_time"),
                rawResponse = response
            )
        }.getOrElse {
            CaptchaTokens(rawResponse = response)
        }
    }

    /**
     * Returns the first listed key that is present with a non-blank value. For example, with
     * "lotNumber":"" and "lot_number":"abc", it returns "abc".
     */
    private fun pick(json: JSONObject, vararg keys: String): String? {
        for (key in keys) {
            if (json.has(key)) {
                val value = json.optString(key, "")
                if (value.isNotBlank()) return value
            }
        }
        return null
    }

    /**
     * Always false, so preInit's default and ensureClient both build configs with debug off.
     */
    private fun captchaDebugEnabled(): Boolean {
        return false
    }
}
