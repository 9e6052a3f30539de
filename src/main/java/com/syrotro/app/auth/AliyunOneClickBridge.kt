/*
 * Wraps a one-click phone-number login SDK that is reached only through reflection, so the app
 * builds and runs without the SDK on the classpath. init must run first: it builds a listener
 * proxy, finds a working getInstance overload, stores the helper, then applies UI config and a
 * click listener. accelerate, startLogin and quitLoginPage all read that stored helper and do
 * nothing (or report an error) while it is null. Token results flow from the SDK into the proxy,
 * through parseResult, and out to the onToken or onError callbacks passed to init.
 */
package com.syrotro.app.auth

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.syrotro.app.utils.LogCollector
import java.lang.reflect.Proxy
import org.json.JSONObject

object AliyunOneClickBridge {
    private const val TAG = "AliyunOneClick"
    private const val HELPER_CLASS = "com.mobile.auth.gatewayauth.PhoneNumberAuthHelper"
    private const val TOKEN_LISTENER_CLASS = "com.mobile.auth.gatewayauth.TokenResultListener"
    private const val AUTH_UI_CONFIG_BUILDER_CLASS = "com.mobile.auth.gatewayauth.AuthUIConfig\$Builder"
    private const val AUTH_UI_CLICK_LISTENER_CLASS = "com.mobile.auth.gatewayauth.AuthUIControlClickListener"
    private const val CODE_ERROR_USER_LOGIN_BTN = "700002"
    private const val AGREEMENT_TOAST = "请先勾选并同意相关协议"

    /**
     * Shared singleton state set by init and read by every other public call; it stays null until
     * a getInstance call returns an instance.
     */
    private var helper: Any? = null
    /**
     * Used to post Toasts onto the main looper whatever thread an SDK callback arrives on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * token is null when neither "token" nor "accessToken" holds text; rawJson always keeps the
     * unparsed input.
     */
    data class OneClickTokenResult(
        val code: String,
        val message: String,
        val token: String?,
        val rawJson: String
    )

    /**
     * True only when both the helper and token-listener classes can be loaded; the listener check
     * is skipped once the helper is missing.
     */
    fun isSdkAvailable(): Boolean {
        val helperReady = runCatching { Class.forName(HELPER_CLASS) }.isSuccess
        if (!helperReady) return false
        val listenerReady = runCatching { Class.forName(TOKEN_LISTENER_CLASS) }.isSuccess
        return listenerReady
    }

    fun init(
        context: Context,
        secretInfo: String,
        onToken: (OneClickTokenResult) -> Unit,
        onError: (String) -> Unit
    ) {
        // Blank covers whitespace-only keys as well as the empty string.
        if (secretInfo.isBlank()) {
            onError("一键登录密钥为空，请先配置方案密钥")
            return
        }
        if (!isSdkAvailable()) {
            onError("未检测到阿里云一键登录 SDK，请检查三个 AAR 是否都已导入")
            return
        }

        // Every reflective step sits in one runCatching, so any exception ends up as a single
        // onError call below instead of escaping.
        val initResult = runCatching {
            val helperClass = Class.forName(HELPER_CLASS)
            val tokenListenerClass = Class.forName(TOKEN_LISTENER_CLASS)

            // The proxy handles only the two token callbacks; every other interface method falls
            // through and returns null.
            val callbackProxy = Proxy.newProxyInstance(
                tokenListenerClass.classLoader,
                arrayOf(tokenListenerClass)
            ) { _, method, args ->
                when (method.name) {
                    "onTokenSuccess" -> {
                        // A missing argument becomes "", which parseResult turns into a result
                        // with empty code and message.
                        val parsed = parseResult(args?.getOrNull(0)?.toString().orEmpty())
                        LogCollector.addLog(TAG, "onTokenSuccess code=${parsed.code}, msg=${parsed.message}", LogCollector.LogLevel.INFO)
                        onToken(parsed)
                    }
                    "onTokenFailed" -> {
                        val parsed = parseResult(args?.getOrNull(0)?.toString().orEmpty())
                        // Long payloads are shortened for the log: for a 2000-char raw, the
                        // preview is the first 700 chars, " ...(len=2000)... ", then the last 260.
                        val rawPreview = if (parsed.rawJson.length > 1200) {
                            parsed.rawJson.take(700) + " ...(len=" + parsed.rawJson.length + ")... " + parsed.rawJson.takeLast(260)
                        } else {
                            parsed.rawJson
                        }
                        val failMsg = "onTokenFailed code=${parsed.code}, msg=${parsed.message}, raw=$rawPreview"
                        LogCollector.addLog(TAG, failMsg, LogCollector.LogLevel.ERROR)
                        onError(failMsg)
                    }
                }
                null
            }

            // The same proxy is handed to getInstance here and to setAuthListener below.
            val instance = obtainHelperInstance(helperClass, tokenListenerClass, context, callbackProxy)
                ?: throw IllegalStateException("PhoneNumberAuthHelper.getInstance 返回空。请优先在真机（插 SIM 卡、移动网络可用）上测试一键登录。")
            // Assigned before the remaining setup, so the helper stays set even if a later step
            // throws.
            helper = instance

            helperClass.getMethod("setAuthSDKInfo", String::class.java)
                .invoke(instance, secretInfo)
            helperClass.getMethod("setAuthListener", tokenListenerClass)
                .invoke(instance, callbackProxy)

            // Both of these catch and log their own failures, so a UI problem never makes init
            // report an error.
            applyBasicUiConfig(instance)
            setupUiClickListener(instance, context)

            LogCollector.addLog(TAG, "一键登录 SDK 初始化完成", LogCollector.LogLevel.INFO)
        }

        initResult.exceptionOrNull()?.let { ex ->
            onError("初始化一键登录失败: ${ex.message}")
        }
    }

    /**
     * Returns the first non-null instance, trying each getInstance overload in reflection order
     * with the given context and then the application context.
     */
    private fun obtainHelperInstance(
        helperClass: Class<*>,
        tokenListenerClass: Class<*>,
        context: Context,
        callbackProxy: Any
    ): Any? {
        val contextCandidates = listOf(
            context,
            context.applicationContext
        )

        // Only public methods are searched, since Class.methods lists public members.
        val getInstanceMethods = helperClass.methods.filter { it.name == "getInstance" }
        if (getInstanceMethods.isEmpty()) {
            LogCollector.addLog(TAG, "未找到 getInstance 方法", LogCollector.LogLevel.ERROR)
            return null
        }

        LogCollector.addLog(TAG, "检测到 getInstance 重载数=${getInstanceMethods.size}", LogCollector.LogLevel.DEBUG)

        getInstanceMethods.forEach { method ->
            val params = method.parameterTypes
            val paramDesc = params.joinToString(",") { it.simpleName }
            LogCollector.addLog(TAG, "尝试 getInstance($paramDesc)", LogCollector.LogLevel.DEBUG)
            // Candidates whose parameters can't all be filled are skipped rather than ending the
            // search.
            contextCandidates.forEach { ctx ->
                val args = buildArgsForGetInstance(params, tokenListenerClass, ctx, callbackProxy) ?: return@forEach
                // A throwing overload counts the same as one returning null, and the loop moves
                // on.
                val instance = runCatching { method.invoke(null, *args) }.getOrNull()
                if (instance != null) {
                    LogCollector.addLog(TAG, "getInstance 成功，context=${ctx.javaClass.simpleName}", LogCollector.LogLevel.INFO)
                    return instance
                }
            }
        }
        return null
    }

    /**
     * Fills each parameter by type, or returns null when any type is not one of the supported
     * kinds.
     */
    private fun buildArgsForGetInstance(
        paramTypes: Array<Class<*>>,
        tokenListenerClass: Class<*>,
        context: Context,
        callbackProxy: Any
    ): Array<Any?>? {
        // A no-argument overload is never called.
        if (paramTypes.isEmpty()) return null
        val args = arrayOfNulls<Any>(paramTypes.size)

        repeat(paramTypes.size) { index ->
            val type = paramTypes[index]
            args[index] = when {
                Context::class.java.isAssignableFrom(type) -> context
                // Reversed check: the parameter type must accept the listener interface, so a
                // parameter of that interface or any supertype gets the proxy.
                type.isAssignableFrom(tokenListenerClass) -> callbackProxy
                // Flags get true and ints get 0; for example (Context, TokenResultListener) yields
                // [context, proxy].
                type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> true
                type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> 0
                else -> return null
            }
        }

        return args
    }

    /**
     * Silently skipped before init; any reflection failure is swallowed and not logged.
     */
    fun accelerate(timeoutMs: Int = 3000) {
        val current = helper ?: return
        if (!isSdkAvailable()) return

        runCatching {
            val helperClass = current.javaClass
            val preListenerClass = Class.forName("com.mobile.auth.gatewayauth.PreLoginResultListener")
            // This listener only logs whatever callback arrives, with its arguments joined by
            // commas.
            val listener = Proxy.newProxyInstance(
                preListenerClass.classLoader,
                arrayOf(preListenerClass)
            ) { _, method, args ->
                val detail = args?.joinToString(",") { it?.toString().orEmpty() }.orEmpty()
                LogCollector.addLog(TAG, "accelerate ${method.name}: $detail", LogCollector.LogLevel.DEBUG)
                null
            }

            helperClass.getMethod("accelerateLoginPage", Int::class.javaPrimitiveType, preListenerClass)
                .invoke(current, timeoutMs, listener)
        }
    }

    /**
     * Only requests the login page; this onError covers a missing helper or a reflection failure,
     * while token outcomes come back through the listener set up in init.
     */
    fun startLogin(
        activity: Activity,
        timeoutMs: Int = 5000,
        onError: (String) -> Unit
    ) {
        val current = helper ?: run {
            onError("一键登录尚未初始化")
            return
        }

        runCatching {
            val helperClass = current.javaClass
            // The activity is passed as the Context parameter, and timeoutMs is forwarded
            // unchanged.
            helperClass.getMethod("getLoginToken", Context::class.java, Int::class.javaPrimitiveType)
                .invoke(current, activity, timeoutMs)
            LogCollector.addLog(TAG, "已请求拉起一键登录授权页", LogCollector.LogLevel.INFO)
        }.exceptionOrNull()?.let { ex ->
            onError("拉起一键登录失败: ${ex.message}")
        }
    }

    /**
     * No-op before init; failures are logged, not thrown.
     */
    fun quitLoginPage() {
        val current = helper ?: return
        runCatching {
            current.javaClass.getMethod("quitLoginPage")
                .invoke(current)
            LogCollector.addLog(TAG, "已调用 quitLoginPage", LogCollector.LogLevel.WARN)
        }.exceptionOrNull()?.let { ex ->
            LogCollector.addLog(TAG, "quitLoginPage 调用失败: ${ex.message}", LogCollector.LogLevel.ERROR)
        }
    }

    /**
     * Builds the config with the builder's no-arg constructor, sets three flags, and installs the
     * result on the helper.
     */
    private fun applyBasicUiConfig(helperObj: Any) {
        val uiConfigApplied = runCatching {
            val builderClass = Class.forName(AUTH_UI_CONFIG_BUILDER_CLASS)
            val builder = builderClass.getConstructor().newInstance()

            // 显示导航栏与切换账号入口，隐藏登录按钮的默认 Toast。
            builderClass.getMethod("setNavHidden", Boolean::class.javaPrimitiveType)
                .invoke(builder, false)
            builderClass.getMethod("setSwitchAccHidden", Boolean::class.javaPrimitiveType)
                .invoke(builder, false)
            builderClass.getMethod("setLogBtnToastHidden", Boolean::class.javaPrimitiveType)
                .invoke(builder, true)

            val authUiConfig = builderClass.getMethod("create")
                .invoke(builder)
            // The setter is looked up by the exact runtime class of the created config, not by a
            // declared type.
            helperObj.javaClass.getMethod("setAuthUIConfig", authUiConfig.javaClass)
                .invoke(helperObj, authUiConfig)
            LogCollector.addLog(TAG, "授权页 UI 配置已应用（导航可见，可切换账号）", LogCollector.LogLevel.INFO)
        }.exceptionOrNull()

        if (uiConfigApplied != null) {
            LogCollector.addLog(
                TAG,
                "授权页 UI 配置失败: ${uiConfigApplied.message}",
                LogCollector.LogLevel.ERROR
            )
        }
    }

    /**
     * Registers a click proxy that reacts only to onClick events carrying
     * CODE_ERROR_USER_LOGIN_BTN.
     */
    private fun setupUiClickListener(helperObj: Any, context: Context) {
        val listenerSetupResult = runCatching {
            val clickListenerClass = Class.forName(AUTH_UI_CLICK_LISTENER_CLASS)
            // The application context is captured so the Toast does not hold on to the context
            // passed to init.
            val appContext = context.applicationContext
            val clickListener = Proxy.newProxyInstance(
                clickListenerClass.classLoader,
                arrayOf(clickListenerClass)
            ) { _, method, args ->
                if (method.name != "onClick") return@newProxyInstance null

                // The first argument is compared as a string, so any other code, or a missing one,
                // is ignored.
                val code = args?.getOrNull(0)?.toString().orEmpty()
                if (code != CODE_ERROR_USER_LOGIN_BTN) return@newProxyInstance null

                // The third argument is read as JSON; malformed or missing JSON yields null here.
                val jsonObj = runCatching { JSONObject(args?.getOrNull(2)?.toString().orEmpty()) }.getOrNull()
                // A missing object or a missing "isChecked" key counts as unchecked, so the
                // agreement Toast is shown.
                val checkBox = jsonObj?.optBoolean("isChecked") ?: false
                if (!checkBox) {
                    mainHandler.post {
                        Toast.makeText(appContext, AGREEMENT_TOAST, Toast.LENGTH_SHORT).show()
                    }
                }

                null
            }

            helperObj.javaClass.getMethod("setUIClickListener", clickListenerClass)
                .invoke(helperObj, clickListener)
            LogCollector.addLog(TAG, "授权页点击监听已注册", LogCollector.LogLevel.INFO)
        }.exceptionOrNull()

        if (listenerSetupResult != null) {
            LogCollector.addLog(
                TAG,
                "授权页点击监听注册失败: ${listenerSetupResult.message}",
                LogCollector.LogLevel.ERROR
            )
        }
    }

    /**
     * Never throws: invalid or empty JSON gives empty code and message, a null token, and the
     * original text in rawJson.
     */
    private fun parseResult(json: String): OneClickTokenResult {
        return runCatching {
            val obj = JSONObject(json)
            val code = obj.optString("code")
            // "msg" wins; "message" is used only when "msg" is blank or absent.
            val msg = obj.optString("msg").ifBlank { obj.optString("message") }
            // Likewise "token" wins over "accessToken", and blank in both becomes null.
            val token = obj.optString("token").ifBlank { obj.optString("accessToken").ifBlank { null } }
            OneClickTokenResult(code = code, message = msg, token = token, rawJson = json)
        }.getOrElse {
            OneClickTokenResult(code = "", message = "", token = null, rawJson = json)
        }
    }
}
