package com.syrotro.app.network

import com.syrotro.app.utils.LogCollector
import com.google.gson.Gson
import okhttp3.OkHttpClient

object ApiService {
    private const val BASE_URL = "https://service.example"
    private const val CODE_SESSION_EXPIRED = 40001
    /**
     * This is the default type for requestUpdateUser.
     */
    private const val UPDATE_TYPE_NICKNAME = 1

    /**
     * The client is built on first use rather than when this object is initialized, and every
     * request shares it afterwards.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient()
    }

    private val gson = Gson()
    private const val TAG = "ApiService"

    /** 超过该长度的日志内容只保留首尾摘录 */
    private const val LOG_TRUNCATE_THRESHOLD = 1400

    /** 聊天 WebSocket 地址：BASE_URL 换成 wss/ws 协议后拼接 accessToken */
    fun webSocketChatUrl(accessToken: String): String =
        BASE_URL.replace("https://", "wss://", ignoreCase = false)
            .replace("http://", "ws://", ignoreCase = false) + "/half-turn/chat/" + accessToken

    /**
     * Text up to 1400 characters is returned unchanged. Longer text keeps the first 280 and last
     * 180 characters around a length marker. For example, a 2000-character body becomes its first
     * 280 characters, then " ...(len=2000)... ", then its last 180.
     */
    private fun summarizeForLog(value: String, head: Int = 280, tail: Int = 180): String {
        // This uses <=, so text of exactly 1400 characters is kept whole.
        if (value.length <= LOG_TRUNCATE_THRESHOLD) return value
        return value.take(head) + " ...(len=" + value.length + ")... " + value.takeLast(tail)
    }

    /**
     * A blank token logs as "(empty)". A token of 32 characters or fewer is returned whole. A
     * 100-character token becomes its first 16 characters, "...", and its last 16, which is 35
     * characters in total.
     */
    private fun tokenDigest(token: String, head: Int = 16, tail: Int = 16): String {
        if (token.isBlank()) return "(empty)"
        if (token.length <= head + tail) return token
        return token.take(head) + "..." + token.takeLast(tail)
    }

    /**
     * 配置接口
     * @param userId 用户ID（可选）
     */
    suspend fun requestConfig(userId: String = ""): ApiResult {
        return performEncryptedRequest(
            endpoint = ApiEndpoint.CONFIG,
            businessParams = mapOf("params" to mapOf("userId" to userId))
        )
    }

    /**
     * 移动端登录接口
     * @param mobile 手机号
     * @param smsCode 短信验证码
     * @param deviceName 设备名称
     * @param deviceNo 设备号
     * @param deviceType 设备类型
     */
    suspend fun requestMobileLogin(
        mobile: String = "13000000000",
        smsCode: String = "202305",
        deviceName: String = "Android Phone",
        deviceNo: String = "ANDROID_" + System.currentTimeMillis().toString().substring(5, 13),
        deviceType: String = "ANDROID"
    ): ApiResult {
        // 验证参数
        val validDeviceNo = if (deviceNo.isBlank()) {
            // A blank deviceNo is never sent. It is replaced by a random four-digit suffix, so
            // each such call sends a different device number.
            LogCollector.addLog(TAG, "设备码为空，使用默认值", LogCollector.LogLevel.WARN)
            "ANDROID_DEFAULT_${(1000..9999).random()}"
        } else {
            // This keeps the last eight digits of the 13-digit millisecond timestamp from the
            // default value. For example, 1712345678901 gives "ANDROID_45678901".
            deviceNo
        }
        
        // 记录请求参数
        LogCollector.addLog(TAG, "登录接口参数:", LogCollector.LogLevel.DEBUG)
        LogCollector.addLog(TAG, "  mobile: $mobile", LogCollector.LogLevel.DEBUG)
        // Only the length of the SMS code is logged, not the code itself.
        LogCollector.addLog(TAG, "  smsCode长度: ${smsCode.length}", LogCollector.LogLevel.DEBUG)
        LogCollector.addLog(TAG, "  deviceName: $deviceName", LogCollector.LogLevel.DEBUG)
        LogCollector.addLog(TAG, "  deviceNo: $validDeviceNo", LogCollector.LogLevel.DEBUG)
        LogCollector.addLog(TAG, "  deviceType: $deviceType", LogCollector.LogLevel.DEBUG)
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.LOGIN,
            businessParams = mapOf(
                "params" to mapOf(
                    "deviceName" to deviceName,
                    "deviceNo" to validDeviceNo,
                    "deviceType" to deviceType,
                    "mobile" to mobile,
                    "smsCode" to smsCode
                )
            )
        )
    }

    /**
     * 发送短信验证码接口
     * @param mobile 手机号
     * @param type 类型，默认1
     * @param lotNumber 验证码LotNumber
     * @param captchaOutput 验证码CaptchaOutput
     * @param passToken 验证码PassToken
     * @param genTime 验证码GenTime
     */
    suspend fun requestSmsSendCode(
        mobile: String,
        type: Int = 1,
        lotNumber: String? = null,
        captchaOutput: String? = null,
        passToken: String? = null,
        genTime: String? = null,
        accessToken: String? = null
    ): ApiResult {
        // This log records only whether a token or any captcha field is present, never their
        // values.
        LogCollector.addLog(
            TAG,
            "sms/send/code 请求 mobile=$mobile, type=$type, 带Token=${!accessToken.isNullOrEmpty()}, " +
                "带验证码=${(!lotNumber.isNullOrBlank() || !captchaOutput.isNullOrBlank() || !passToken.isNullOrBlank() || !genTime.isNullOrBlank())}",
            LogCollector.LogLevel.INFO
        )
        // The map is mutable so that captcha fields can be added only when they are non-blank.
        // Null or blank ones are left out of params instead of being sent empty.
        val params = mutableMapOf<String, Any?>(
            "mobile" to mobile,
            "type" to type
        )
        // 添加验证码信息（如果有）
        if (!lotNumber.isNullOrBlank()) {
            params["lotNumber"] = lotNumber
        }
        if (!captchaOutput.isNullOrBlank()) {
            params["captchaOutput"] = captchaOutput
        }
        if (!passToken.isNullOrBlank()) {
            params["passToken"] = passToken
        }
        if (!genTime.isNullOrBlank()) {
            params["genTime"] = genTime
        }
        // This check uses isNullOrEmpty rather than isNullOrBlank, so a whitespace-only token is
        // still added here and also passed to the request.
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        
        // The token goes both inside params and as the separate accessToken argument.
        return performEncryptedRequest(
            endpoint = ApiEndpoint.SMS_SEND_CODE,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 一键登录接口
     * @param mobileToken 手机Token
     * @param deviceNo 设备号
     * @param deviceType 设备类型
     * @param deviceName 设备名称
     */
    suspend fun requestOneClickLogin(
        mobileToken: String,
        deviceNo: String,
        deviceType: String = "ANDROID",
        deviceName: String = "Android Phone"
    ): ApiResult {
        // 验证参数
        val validDeviceNo = if (deviceNo.isBlank()) {
            "ANDROID_DEFAULT_${(1000..9999).random()}"
        } else {
            deviceNo
        }
        // Only the length and a head/tail digest of mobileToken are logged, so a long token never
        // appears in full.
        LogCollector.addLog(
            TAG,
            "oneClickLogin 请求 deviceNo=$validDeviceNo, deviceType=$deviceType, deviceName=$deviceName, " +
                "mobileToken长度=${mobileToken.length}, token摘要=${tokenDigest(mobileToken)}",
            LogCollector.LogLevel.INFO
        )
        return performEncryptedRequest(
            endpoint = ApiEndpoint.ONE_CLICK_LOGIN,
            businessParams = mapOf(
                "params" to mapOf(
                    "mobileToken" to mobileToken,
                    "deviceNo" to validDeviceNo,
                    "deviceType" to deviceType,
                    "deviceName" to deviceName
                )
            )
        )
    }

    /**
     * Token刷新接口
     * @param refreshToken 刷新Token
     */
    suspend fun requestRefreshToken(refreshToken: String): ApiResult {
        // Only the token length is logged.
        LogCollector.addLog(TAG, "refreshToken 请求 token长度=${refreshToken.length}", LogCollector.LogLevel.INFO)
        return performEncryptedRequest(
            endpoint = ApiEndpoint.REFRESH_TOKEN,
            businessParams = mapOf("params" to mapOf("refreshToken" to refreshToken))
        )
    }

    /**
     * 注销登出接口
     * @param mobile 手机号
     * @param smsCode 短信验证码
     * @param accessToken 访问Token
     */
    suspend fun requestLogOff(
        mobile: String,
        smsCode: String,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            TAG,
            "logOff 请求 mobile=$mobile, smsCode长度=${smsCode.length}, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        // mobile and smsCode are always sent. accessToken is added only when it is non-empty.
        val params = mutableMapOf<String, Any?>(
            "mobile" to mobile,
            "smsCode" to smsCode
        )
        // 在 params 中携带 accessToken（如果有）
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.LOG_OFF,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 获取用户信息接口
     * params 的 userId 为空，表示当前用户；可传 accessToken 参与请求
     * @param accessToken 访问Token
     */
    suspend fun requestGetUserInfo(accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "getUserInfo 请求 userId=空(当前用户), 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>("userId" to "")
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(
            endpoint = ApiEndpoint.GET_USER_INFO,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 开启未成年人模式接口 openMinorMode
     */
    suspend fun requestOpenMinorMode(
        password: String,
        accessToken: String? = null
    ): ApiResult {
        // Only the password length is logged.
        LogCollector.addLog(
            TAG,
            "openMinorMode 请求 password长度=${password.length}, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>("password" to password)
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(
            endpoint = ApiEndpoint.OPEN_MINOR_MODE,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /** 进入APP接口 enterApp，params 可为空 */
    suspend fun requestEnterApp(accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "准备调用 enterApp（空参数），带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        // A null or empty token gives an empty map, but it is still wrapped under "params", so
        // that key is always present in the request.
        val enterParams: Map<String, Any?> = if (!accessToken.isNullOrEmpty()) {
            mapOf("accessToken" to accessToken)
        } else {
            emptyMap()
        }
        return performEncryptedRequest(
            endpoint = ApiEndpoint.ENTER_APP,
            businessParams = mapOf("params" to enterParams),
            accessToken = accessToken
        )
    }

    /** 退出APP接口 exitApp，params 可为空；与 enterApp 对称 */
    suspend fun requestExitApp(accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "准备调用 exitApp（空参数），带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        // This matches enterApp: the token is included only when it is non-empty, and "params" is
        // always sent.
        val exitParams: Map<String, Any?> = if (!accessToken.isNullOrEmpty()) {
            mapOf("accessToken" to accessToken)
        } else {
            emptyMap()
        }
        return performEncryptedRequest(
            endpoint = ApiEndpoint.EXIT_APP,
            businessParams = mapOf("params" to exitParams),
            accessToken = accessToken
        )
    }

    /**
     * 关闭未成年人模式接口 closeMinorMode
     */
    suspend fun requestCloseMinorMode(
        password: String,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            TAG,
            "closeMinorMode 请求 password长度=${password.length}, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>("password" to password)
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(
            endpoint = ApiEndpoint.CLOSE_MINOR_MODE,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /** 完善信息 improvePersonalInformation */
    suspend fun requestImprovePersonalInformation(
        nickname: String,
        personalitySign: String,
        country: Int,
        province: String,
        area: String,
        countryCode: String,
        profilePicture: String,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            TAG,
            "improvePersonalInformation 请求 nickname=$nickname, country=$country, province=$province, area=$area, " +
                "countryCode=$countryCode, avatarSet=${profilePicture.isNotBlank()}, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        // All seven fields are sent every time, including empty strings. An unset avatar therefore
        // goes out as an empty profilePicture rather than being left out.
        val params = mutableMapOf<String, Any?>(
            "nickname" to nickname,
            "personalitySign" to personalitySign,
            "country" to country,
            "province" to province,
            "area" to area,
            "countryCode" to countryCode,
            "profilePicture" to profilePicture
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(
            endpoint = ApiEndpoint.IMPROVE_PERSONAL_INFORMATION,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /** 更新用户信息 updateUser（type=1 为更新昵称） */
    suspend fun requestUpdateUser(
        type: Int = UPDATE_TYPE_NICKNAME,
        nickname: String = "",
        personalitySign: String = "",
        country: Int? = null,
        province: String = "",
        area: String = "",
        countryCode: String = "",
        profilePicture: String = "",
        unumber: String = "",
        accessToken: String? = null
    ): ApiResult {
        // Every field is sent whatever the type, with empty strings for unused ones. A call that
        // changes only the nickname still includes empty values for all the other fields.
        val params = mutableMapOf<String, Any?>(
            "type" to type,
            "nickname" to nickname,
            "personalitySign" to personalitySign,
            "country" to country,
            "province" to province,
            "area" to area,
            "countryCode" to countryCode,
            "profilePicture" to profilePicture,
            "unumber" to unumber
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(
            endpoint = ApiEndpoint.UPDATE_USER,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }
}
