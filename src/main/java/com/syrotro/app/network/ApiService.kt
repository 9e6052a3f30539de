/*
 * Builds, encrypts and sends the app's backend calls and turns each reply into an ApiResult. Most
 * request functions put their fields in a map under "params" and pass it to
 * performEncryptedRequest. That function has executeEncryptedRequestOnce encrypt the JSON through
 * EncryptionManager, and sendRequest POST it and decrypt the reply's data with the same key and
 * IV. A session-expired code on an authenticated call leads to one token refresh through
 * TokenRefreshManager and one retry. Upload and init/session post plain requests to API_BASE_URL
 * instead. All calls share one lazily built logging OkHttpClient and a host read from a system
 * property on each use.
 */
package com.syrotro.app.network

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.syrotro.app.auth.TokenRefreshManager
import com.syrotro.app.utils.EncryptionManager
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.LogCollector.LogLevel
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Kotlin object, so there is one instance per process and its client, gson and constants are
 * shared by every caller. The request functions are suspend functions that do not switch threads
 * themselves. The blocking network work happens inside executeEncryptedRequestOnce and
 * requestCommonUpload, which move to Dispatchers.IO. requestInitSession is the exception: it
 * blocks the calling thread.
 */
object ApiService {
    /** 系统属性：设置后全部服务地址（接口、上传、聊天）都指向这台服务器；未设置时用代码里的默认地址 */
    const val SERVER_PROPERTY = "syrotro.server"
    /**
     * This is a getter, not a stored value: it calls serverOverride on each read, so setting or
     * clearing the system property while the app runs changes the host of later requests.
     * webSocketChatUrl builds its address from this value.
     */
    private val BASE_URL: String get() = serverOverride() ?: "https://service.example"
    /**
     * Host for the plain multipart upload and for init/session. When the system property is set,
     * this and BASE_URL resolve to the same server; otherwise each falls back to its own built-in
     * default.
     */
    private val API_BASE_URL: String get() = serverOverride() ?: "https://api.example"
    /**
     * Response code that performEncryptedRequest treats as an expired session and answers with one
     * token refresh and retry; sendRequest also logs a warning when it sees it.
     */
    private const val CODE_SESSION_EXPIRED = 40001
    /**
     * Default for the type field of requestUpdateUser; the doc comment there ties type 1 to a
     * nickname update.
     */
    private const val UPDATE_TYPE_NICKNAME = 1

    /**
     * Built on first use and then reused, so every request shares one client and its connection
     * pool. The only customization is the logging interceptor below, which reads each request and
     * response body in full; timeouts stay at OkHttp's defaults.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor(HttpLoggingInterceptor()).build()
    }

    /**
     * Trims spaces, then strips trailing slashes so endpoint paths that start with a slash join
     * without a doubled separator. A value such as " X// " becomes "X". An unset, blank or
     * slash-only value gives null, which makes callers fall back to their built-in default.
     */
    private fun serverOverride(): String? =
        System.getProperty(SERVER_PROPERTY)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    /**
     * Default Gson instance, so map entries whose value is null are left out of the serialized
     * JSON rather than sent as null. Several request functions rely on this for optional fields
     * such as country or msgNo.
     */
    private val gson = Gson()
    private const val TAG = "ApiService"

    /** 超过该长度的日志内容只保留首尾摘录 */
    private const val LOG_TRUNCATE_THRESHOLD = 1400

    /** 聊天 WebSocket 地址：BASE_URL 换成 wss/ws 协议后拼接 accessToken */
    fun webSocketChatUrl(accessToken: String): String =
        BASE_URL.replace("https://", "wss://", ignoreCase = false)
            .replace("http://", "ws://", ignoreCase = false) + "/half-turn/chat/" + accessToken

    /**
     * Keeps log lines short for large bodies. Values up to 1400 characters come back unchanged. A
     * 2000-character body becomes its first 280 characters, the marker " ...(len=2000)... " and
     * its last 180 characters. Used by sendRequest and by the interceptor.
     */
    private fun summarizeForLog(value: String, head: Int = 280, tail: Int = 180): String {
        if (value.length <= LOG_TRUNCATE_THRESHOLD) return value
        return value.take(head) + " ...(len=" + value.length + ")... " + value.takeLast(tail)
    }

    /**
     * Shortens a token for logs. Blank input gives "(empty)", and input of 32 characters or fewer
     * is returned whole. A 40-character token is shown as its first 16 characters, "..." and its
     * last 16, which hides the middle 8.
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
        // No accessToken is passed, so a session-expired reply is returned as is without a refresh
        // attempt. An empty userId is still sent as an empty string, because only null values are
        // dropped during serialization.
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
            // Reached only when the caller passes a blank deviceNo; the default value, taken from
            // characters 5 to 12 of the millisecond clock string, is never blank. The replacement
            // is ANDROID_DEFAULT_ plus a random number from 1000 to 9999 inclusive, so it differs
            // from call to call.
            LogCollector.addLog(TAG, "设备码为空，使用默认值", LogCollector.LogLevel.WARN)
            "ANDROID_DEFAULT_${(1000..9999).random()}"
        } else {
            deviceNo
        }
        
        // 记录请求参数
        LogCollector.addLog(TAG, "登录接口参数:", LogCollector.LogLevel.DEBUG)
        // Each field goes into its own log line; for the SMS code only its length is written.
        LogCollector.addLog(TAG, "  mobile: $mobile", LogCollector.LogLevel.DEBUG)
        LogCollector.addLog(TAG, "  smsCode长度: ${smsCode.length}", LogCollector.LogLevel.DEBUG)
        LogCollector.addLog(TAG, "  deviceName: $deviceName", LogCollector.LogLevel.DEBUG)
        LogCollector.addLog(TAG, "  deviceNo: $validDeviceNo", LogCollector.LogLevel.DEBUG)
        LogCollector.addLog(TAG, "  deviceType: $deviceType", LogCollector.LogLevel.DEBUG)
        
        // Login is sent without an access token, so shouldAttemptTokenRefresh returns false. Any
        // reply, including the session-expired code, goes straight back to the caller.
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
        // The log shows only whether a token and captcha fields are present, never their values.
        LogCollector.addLog(
            TAG,
            "sms/send/code 请求 mobile=$mobile, type=$type, 带Token=${!accessToken.isNullOrEmpty()}, " +
                "带验证码=${(!lotNumber.isNullOrBlank() || !captchaOutput.isNullOrBlank() || !passToken.isNullOrBlank() || !genTime.isNullOrBlank())}",
            LogCollector.LogLevel.INFO
        )
        // Mutable so that optional fields can be added below; mobile and type are always sent.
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
        // The token goes into params and is also passed as accessToken. The params copy is the one
        // replaceAccessTokenInParams swaps after a refresh, and either copy lets
        // shouldAttemptTokenRefresh allow the retry.
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        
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
        // The mobile token is never logged in full: tokenDigest keeps at most its first and last
        // 16 characters. A blank deviceNo was replaced above by the same random fallback as mobile
        // login, but here without a warning log.
        LogCollector.addLog(
            TAG,
            "oneClickLogin 请求 deviceNo=$validDeviceNo, deviceType=$deviceType, deviceName=$deviceName, " +
                "mobileToken长度=${mobileToken.length}, token摘要=${tokenDigest(mobileToken)}",
            LogCollector.LogLevel.INFO
        )
        // No access token is supplied, so the reply is returned without any refresh retry.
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
        // Only the refresh token's length is logged.
        LogCollector.addLog(TAG, "refreshToken 请求 token长度=${refreshToken.length}", LogCollector.LogLevel.INFO)
        // REFRESH_TOKEN is the one endpoint shouldAttemptTokenRefresh excludes, so a
        // session-expired reply to this call is returned directly and cannot start a nested
        // refresh. No access token is passed here either.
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
        // Phone number and SMS code are always sent. The token is added only when non-empty, which
        // matches the rule resolveHeaderAccessToken uses for headers.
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
        // userId is always sent as an empty string, which the doc comment above describes as the
        // current user; callers cannot ask for another user through this function.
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
        // Even with no token, the body still has a "params" key holding an empty object, so the
        // encrypted JSON is {"params":{}}.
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
        // Same body rule as enterApp: {"params":{}} without a token, and
        // {"params":{"accessToken":...}} with one.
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
        // Every profile field is sent on each call, including blank strings; only the token is
        // optional.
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
        // All fields are put into the map. Blank strings go out as empty strings, while a null
        // country is dropped by Gson, so in that case the server sees no country key at all.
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

    /**
     * 更新邀请码
     * 
     * 参数: params字段为空对象 {}
     * 
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestUpdateInvitationCode(accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "updateInvitationCode 请求，带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）- 使用空Map
        val params = emptyMap<String, Any>()
        
        // The params map never contains accessToken here. Whether a session-expired reply leads to
        // a refresh therefore depends only on the accessToken argument being non-blank.
        return performEncryptedRequest(
            endpoint = ApiEndpoint.UPDATE_INVITATION_CODE,
            businessParams = mapOf("params" to params),  // 使用mapOf确保params字段存在（即使为空Map）
            accessToken = accessToken
        )
    }

    /**
     * 获取好友详情
     * 
     * 参数: params字段包含{ "userId": 用户ID }（userId为null时不发送）
     * 
     * @param userId 好友用户ID（可选）
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestFriendInfo(
        userId: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "friendInfo 请求 userId=$userId, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        val params = mutableMapOf<String, Any>()
        // With a null userId the body is {"params":{}}; a userId of 0 or below is still sent.
        userId?.let { params["userId"] = it }
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.FRIEND_INFO,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 获取地区列表
     * 
     * 参数: params字段包含 { "country": 国家ID, "level": 层级 }，code 非空白时一并发送
     * 
     * @param country 国家ID
     * @param level 层级
     * @param regionCode 层级对应的地区code（可选，空白时不发送）
     * @param accessToken 用户的 accessToken（可选，但如果提供会一起发送）
     * @return ApiResult
     */
    suspend fun requestRegionList(
        country: Int,
        level: Int,
        regionCode: String = "",
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "regionList 请求 country=$country, level=$level, code=$regionCode, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        val params = mutableMapOf<String, Any>(
            "country" to country,
            "level" to level
        )
        
        // code字段仅在有值时添加
        if (regionCode.isNotBlank()) {
            params["code"] = regionCode
        }
        
        // 如果提供了accessToken，添加到params中
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        
        // code is sent only when regionCode has non-whitespace text, so a blank code and an
        // omitted code produce the same body.
        return performEncryptedRequest(
            endpoint = ApiEndpoint.COMMON_REGION_LIST,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 删除好友
     * 
     * 参数: params字段包含 { "userId": 好友用户ID }
     * 
     * @param userId 好友用户ID
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestDelFriend(
        userId: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "delFriend 请求 userId=$userId, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        val params = mapOf("userId" to userId)
        
        // The token travels only as the accessToken argument. After a refresh,
        // replaceAccessTokenInParams finds nothing to replace, and the retry reuses the same
        // params.
        return performEncryptedRequest(
            endpoint = ApiEndpoint.DEL_FRIEND,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 拉黑好友
     * 
     * 参数: params字段包含 { "unumber": "用户数字ID" }
     * 
     * @param unumber 用户数字ID
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestPullBlack(
        unumber: String,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "pullBlack 请求 unumber=$unumber, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        val params = mapOf("unumber" to unumber)
        
        // As with delFriend, the token is not placed inside params; the unumber string is sent as
        // given, including when empty.
        return performEncryptedRequest(
            endpoint = ApiEndpoint.BLACKLIST_PULL_BLACK,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 从黑名单中 移除/解除拉黑关系
     * 
     * 参数: params字段包含 { "unumber": "用户数字ID" }
     * 
     * @param unumber 用户数字ID
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestRemoveFromBlacklist(
        unumber: String,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "removeFromBlacklist 请求 unumber=$unumber, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        val params = mapOf("unumber" to unumber)
        
        // Same body shape as pullBlack, sent to the removal endpoint.
        return performEncryptedRequest(
            endpoint = ApiEndpoint.BLACKLIST_REMOVE,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 查询 拉黑名单 列表
     * 
     * 参数: params字段包含 { "pageSize": 每页大小, "pageNum": 页码 }，
     *   userId 大于0时、accessToken 非空时一并发送
     * 
     * @param pageSize 每页大小（可选，默认20）
     * @param pageNum 页码（可选，默认1）
     * @param userId 用户ID（可选，仅大于0时发送）
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestBlacklist(
        pageSize: Int = 20,
        pageNum: Int = 1,
        userId: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "blackList 请求 pageSize=$pageSize, pageNum=$pageNum, userId=$userId, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        val params = mutableMapOf<String, Any>(
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        // 如果提供了userId（非null且大于0），添加到params中
        if (userId != null && userId > 0) {
            params["userId"] = userId
        }
        // 如果提供了accessToken，也添加到params中
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.BLACKLIST_LIST,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 查询共同好友
     *
     * 参数: params字段包含 { "userId": 查看用户的ID }
     */
    suspend fun requestMutualFriends(
        userId: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "mutualFriend 请求 userId=$userId, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)

        // 业务参数（params字段）
        val params = mapOf("userId" to userId)

        return performEncryptedRequest(
            endpoint = ApiEndpoint.MUTUAL_FRIENDS,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 好友关系操作（设置备注、屏蔽、免打扰、关心等）
     *
     * 说明：
     * - remark/noSee/notSee/careStatus 可以按需传入其中一个或多个
     * - 为 null 的参数不发送
     */
    suspend fun requestUpdateFriend(
        userId: Int,
        remark: String? = null,
        noSee: Int? = null,
        notSee: Int? = null,
        careStatus: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            TAG,
            "updateFriend 请求 userId=$userId, remark=$remark, noSee=$noSee, notSee=$notSee, careStatus=$careStatus, 带Token=${!accessToken.isNullOrEmpty()}",
            LogLevel.INFO
        )

        // userId is always present, and each optional field is added only when non-null. A call
        // with only userId sends just that key. Clearing a remark needs an empty string rather
        // than null, because null means leaving the field out.
        val params = mutableMapOf<String, Any>("userId" to userId)
        remark?.let { params["remark"] = it }
        noSee?.let { params["noSee"] = it }
        notSee?.let { params["notSee"] = it }
        careStatus?.let { params["careStatus"] = it }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.UPDATE_FRIEND,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 更新好友的好友绑定关系
     *
     * 参数：
     *   - userId: 好友用户 ID
     *   - remark / noSee / notSee / careStatus：与 updateFriend 保持一致，按需传入
     */
    suspend fun requestUpdateFriendsOfFriends(
        userId: Int,
        remark: String? = null,
        noSee: Int? = null,
        notSee: Int? = null,
        careStatus: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            TAG,
            "updateFriendsOfFriends 请求 userId=$userId, remark=$remark, noSee=$noSee, notSee=$notSee, careStatus=$careStatus, 带Token=${!accessToken.isNullOrEmpty()}",
            LogLevel.INFO
        )

        // Builds exactly the same params as requestUpdateFriend; only the endpoint differs.
        val params = mutableMapOf<String, Any>("userId" to userId)
        remark?.let { params["remark"] = it }
        noSee?.let { params["noSee"] = it }
        notSee?.let { params["notSee"] = it }
        careStatus?.let { params["careStatus"] = it }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.UPDATE_FRIENDS_OF_FRIENDS,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 搜索区域内的好友
     * 
     * 参数: params字段包含 { "unumber": "用户数字ID" }
     * 
     * @param unumber 用户数字ID
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestSearchRadiusFriend(
        unumber: String,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "searchRadiusFriend 请求 unumber=$unumber, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        val params = mutableMapOf<String, Any>("unumber" to unumber)
        
        // 如果提供了accessToken，也添加到params中
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        
        // Here the token is both in params and in the argument, unlike the friend calls above.
        return performEncryptedRequest(
            endpoint = ApiEndpoint.SEARCH_RADIUS_FRIEND,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 查询别人发给我的好友请求列表
     * 
     * 参数: params字段包含 { "pageSize": 每页大小, "pageNum": 页码 }
     * 
     * @param pageSize 每页大小（可选，默认20）
     * @param pageNum 页码（可选，默认1）
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestApplicaRecordList(
        pageSize: Int = 20,
        pageNum: Int = 1,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "applicaRecordList 请求，pageSize=$pageSize, pageNum=$pageNum, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        // 如果提供了accessToken，也添加到params中
        val params = mutableMapOf<String, Any>(
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        
        // Paging values are sent as given; this function does no range check on pageSize or
        // pageNum.
        return performEncryptedRequest(
            endpoint = ApiEndpoint.APPLICA_RECORD_LIST,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 确认别人发给我的好友请求
     * 
     * 参数: params字段包含 { "recordId": 请求记录ID, "status": 状态值 }
     * 
     * @param recordId 请求记录ID
     * @param status 状态值
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestApplicaConfirm(
        recordId: Int,
        status: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "applicaConfirm 请求，recordId=$recordId, status=$status, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        // 如果提供了accessToken，也添加到params中
        val params = mutableMapOf<String, Any>(
            "recordId" to recordId,
            "status" to status
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        
        // status is passed through unchanged; its allowed values are not checked here.
        return performEncryptedRequest(
            endpoint = ApiEndpoint.APPLICA_CONFIRM,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 发送好友请求
     * 
     * 参数: params字段包含 { "userId": 好友用户ID, "invitationCode": "邀请码", "content": "申请内容" }
     * 
     * @param userId 好友用户ID
     * @param invitationCode 用户邀请码
     * @param content 申请内容
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestApplicaAdd(
        userId: Int,
        invitationCode: String,
        content: String,
        accessToken: String? = null
    ): ApiResult {
        // Only the invitation code's length is logged, while userId is shown in full.
        LogCollector.addLog(TAG, "applicaAdd 请求 userId=$userId, invitationCode长度=${invitationCode.length}, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        // 如果提供了accessToken，也添加到params中
        val params = mutableMapOf<String, Any>(
            "userId" to userId,
            "invitationCode" to invitationCode,
            "content" to content
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.APPLICA_ADD,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 加入星球
     * 
     * 参数: params字段包含 { "invitationCode": "邀请码" }
     * 
     * @param invitationCode 邀请码
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestJoinPlanet(
        invitationCode: String,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "joinPlanet 请求 invitationCode长度=${invitationCode.length}, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        // 如果提供了accessToken，也添加到params中
        val params = mutableMapOf<String, Any>("invitationCode" to invitationCode)
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.APPLICA_JOIN_PLANET,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 设置申请记录忽略
     * 
     * 参数: params字段包含 { "noSee": 忽略标志 }
     * 
     * @param noSee 忽略标志
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestPlanetNoSee(
        noSee: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "planetNoSee 请求 noSee=$noSee, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        // 如果提供了accessToken，也添加到params中
        val params = mutableMapOf<String, Any>("noSee" to noSee)
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.APPLICA_PLANET_NO_SEE,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * accessToken has no default here, so callers must pass it explicitly. Null is still accepted,
     * and then only isShow is sent.
     */
    suspend fun requestPersonalityShow(isShow: Int, accessToken: String?): ApiResult {
        LogCollector.addLog(TAG, "personalityShow 请求 isShow=$isShow, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>("isShow" to isShow)
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(
            endpoint = ApiEndpoint.APPLICA_PERSONALITY_SHOW,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestQuitPlanet(accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "quitPlanet 请求（空参数），带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        // Same empty-or-token body as enterApp. friendList, unreadSum, activityUnReadListMsg and
        // the goods, planet and popup list calls use the same pattern.
        val params = if (!accessToken.isNullOrEmpty()) mapOf("accessToken" to accessToken) else emptyMap<String, Any?>()
        return performEncryptedRequest(
            endpoint = ApiEndpoint.APPLICA_QUIT_PLANET,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestFriendList(accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "friendList 请求，带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = if (!accessToken.isNullOrEmpty()) mapOf("accessToken" to accessToken) else emptyMap<String, Any?>()
        return performEncryptedRequest(
            endpoint = ApiEndpoint.FRIEND_LIST,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestUnreadSum(accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "unreadSum 请求（空参数），带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = if (!accessToken.isNullOrEmpty()) mapOf("accessToken" to accessToken) else emptyMap<String, Any?>()
        return performEncryptedRequest(
            endpoint = ApiEndpoint.TURN_CIRCLE_UNREAD_SUM,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestRemindCircleListMsg(
        pageSize: Int = 20,
        pageNum: Int = 1,
        userId: Int? = null,
        readStatus: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        // Absent optional values are logged as "(不传)" so the log shows which keys were omitted.
        LogCollector.addLog(TAG, "circleListMsg 请求 pageSize=$pageSize, pageNum=$pageNum, userId=${userId ?: "(不传)"}, readStatus=${readStatus ?: "(不传)"}, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        // userId is sent only when positive, but readStatus is sent for any non-null value, so
        // readStatus 0 is included while userId 0 is not.
        if (userId != null && userId > 0) params["userId"] = userId
        if (readStatus != null) params["readStatus"] = readStatus
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.REMIND_CIRCLE_LIST_MSG,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestRemindCircleListReadMsg(
        pageSize: Int = 20,
        pageNum: Int = 1,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "circleListReadMsg 请求 pageSize=$pageSize, pageNum=$pageNum, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.REMIND_CIRCLE_LIST_READ_MSG,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestRemindActivityUnReadListMsg(accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "activityUnReadListMsg 请求（空参数），带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = if (!accessToken.isNullOrEmpty()) mapOf("accessToken" to accessToken) else emptyMap<String, Any?>()
        return performEncryptedRequest(
            endpoint = ApiEndpoint.REMIND_ACTIVITY_UNREAD_LIST_MSG,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestRemindActivityReadListMsg(
        pageSize: Int = 20,
        pageNum: Int = 1,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "activityReadListMsg 请求 pageSize=$pageSize, pageNum=$pageNum, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.REMIND_ACTIVITY_READ_LIST_MSG,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestRemindActivityMsg(
        activityId: Long,
        pageSize: Int? = null,
        pageNum: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "activityMsg 请求 activityId=$activityId, pageSize=${pageSize ?: "(不传)"}, pageNum=${pageNum ?: "(不传)"}, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>("activityId" to activityId)
        // Paging keys are added only for positive values. Null, 0 and negatives are all omitted,
        // leaving paging to the server.
        if (pageSize != null && pageSize > 0) params["pageSize"] = pageSize
        if (pageNum != null && pageNum > 0) params["pageNum"] = pageNum
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.REMIND_ACTIVITY_MSG,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestRemindActivityReadMsg(
        activityId: Long,
        pageSize: Int? = null,
        pageNum: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "activityReadMsg 请求 activityId=$activityId, pageSize=${pageSize ?: "(不传)"}, pageNum=${pageNum ?: "(不传)"}, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>("activityId" to activityId)
        // Same positive-only paging rule as requestRemindActivityMsg.
        if (pageSize != null && pageSize > 0) params["pageSize"] = pageSize
        if (pageNum != null && pageNum > 0) params["pageNum"] = pageNum
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.REMIND_ACTIVITY_READ_MSG,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestChatConversaList(
        pageSize: Int? = null,
        pageNum: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "conversaList 请求 pageSize=${pageSize ?: "(空)"}, pageNum=${pageNum ?: "(空)"}，带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>()
        // Unlike the activity message calls, any non-null value is sent here, so pageSize 0 or a
        // negative pageNum reaches the server.
        if (pageSize != null) params["pageSize"] = pageSize
        if (pageNum != null) params["pageNum"] = pageNum
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.CHAT_CONVERSA_LIST,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestChatConversaChatRecord(
        msgNo: String?,
        pageSize: Int = 20,
        pageNum: Int = 1,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "conversaChatRecord 请求 msgNo=$msgNo, pageSize=$pageSize, pageNum=$pageNum, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        // msgNo is placed in the map even when null. Gson then leaves the key out, so a null msgNo
        // yields a body with only paging and token.
        val params = mutableMapOf<String, Any?>(
            "msgNo" to msgNo,
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.CHAT_CONVERSA_CHAT_RECORD,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestChatGroupChatRecord(
        msgNo: String?,
        pageSize: Int = 20,
        pageNum: Int = 1,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "groupChatRecord 请求 msgNo=$msgNo, pageSize=$pageSize, pageNum=$pageNum, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        // Same body as the one-to-one record call, sent to the group endpoint.
        val params = mutableMapOf<String, Any?>(
            "msgNo" to msgNo,
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.CHAT_GROUP_CHAT_RECORD,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestChatDeleteConversa(
        msgNo: String?,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "deleteConversa 请求 msgNo=$msgNo, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>("msgNo" to msgNo)
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.CHAT_DELETE_CONVERSA,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestChatCreateConversa(
        targetId: Int,
        isGroup: Int = 0,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "createConversa 请求 targetId=$targetId, isGroup=$isGroup, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        // isGroup defaults to 0 and is always sent; targetId is not checked.
        val params = mutableMapOf<String, Any?>(
            "targetId" to targetId,
            "isGroup" to isGroup
        )
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.CHAT_CREATE_CONVERSA,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 发起群聊
     */
    suspend fun requestInitiateGroup(
        type: Int,
        userIdList: List<Int>,
        activityId: Long? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "initiateGroup 请求 type=$type, activityId=${activityId ?: "(不传)"}, userIdList=$userIdList, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        // This map is the inner params object and is wrapped under "params" below. userIdList is
        // serialized as a JSON array, and an empty list as []. activityId is sent only when above
        // zero.
        val businessParams = mutableMapOf<String, Any?>(
            "type" to type,
            "userIdList" to userIdList
        )
        // activityId 仅在大于 0 时传
        if (activityId != null && activityId > 0) {
            businessParams["activityId"] = activityId
        }
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_INITIATE_GROUP,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 获取群详情
     */
    suspend fun requestGetGroupDetail(
        groupId: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "getGroupDetail 请求 groupId=$groupId, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_GET_GROUP_DETAIL,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 更新群公告
     */
    suspend fun requestUpdateGroupNotice(
        groupId: Int,
        groupNotice: String,
        accessToken: String? = null
    ): ApiResult {
        // Only the notice length is logged, not its text.
        LogCollector.addLog(TAG, "updateGroupNotice 请求 groupId=$groupId, noticeLen=${groupNotice.length}, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId,
            "groupNotice" to groupNotice
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_UPDATE_GROUP_NOTICE,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 更新群名称
     */
    suspend fun requestUpdateGroupName(
        groupId: Int,
        groupName: String,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "updateGroupName 请求 groupId=$groupId, nameLen=${groupName.length}, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId,
            "groupName" to groupName
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_UPDATE_GROUP_NAME,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 退出群聊
     */
    suspend fun requestQuitGroup(
        groupId: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "quitGroup 请求 groupId=$groupId, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_QUIT_GROUP,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 解散群聊
     */
    suspend fun requestDismissGroup(
        groupId: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "dismissGroup 请求 groupId=$groupId, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_DISMISS_GROUP,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 拉人入群
     */
    suspend fun requestInviteGroupMember(
        groupId: Int,
        userIdList: List<Int>,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "inviteGroupMember 请求 groupId=$groupId, userIdList=$userIdList, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        // userIdList goes out as a JSON array; the list is not checked here for emptiness or
        // duplicates.
        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId,
            "userIdList" to userIdList
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_INVITE_GROUP_MEMBER,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 踢人出群
     */
    suspend fun requestKickGroupMember(
        groupId: Int,
        userIdList: List<Int>,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "kickGroupMember 请求 groupId=$groupId, userIdList=$userIdList, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId,
            "userIdList" to userIdList
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_KICK_GROUP_MEMBER,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 取消管理员
     */
    suspend fun requestRemoveAdmin(
        groupId: Int,
        userId: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "removeAdmin 请求 groupId=$groupId, userId=$userId, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId,
            "userId" to userId
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_REMOVE_ADMIN,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 任命管理员
     */
    suspend fun requestAppointAdmin(
        groupId: Int,
        userId: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "appointAdmin 请求 groupId=$groupId, userId=$userId, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId,
            "userId" to userId
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_APPOINT_ADMIN,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 设备列表
     */
    suspend fun requestDeviceList(
        pageSize: Int = 20,
        pageNum: Int = 1,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "deviceList 请求 pageSize=$pageSize, pageNum=$pageNum, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.DEVICE_LIST,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 举报选项列表
     */
    suspend fun requestComplaintOptionsList(
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "complaintOptionsList 请求（空参数），带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        // Despite its name this is the inner params map; with no token the body is {"params":{}}.
        val businessParams = if (!accessToken.isNullOrEmpty()) {
            mapOf("accessToken" to accessToken)
        } else {
            emptyMap<String, Any?>()
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.FEEDBACK_COMPLAINT_OPTIONS_LIST,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 提交反馈/举报
     */
    suspend fun requestSubmitFeedback(
        optionsId: Int,
        reportedUserId: Int,
        type: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "submitFeedback 请求 optionsId=$optionsId, reportedUserId=$reportedUserId, type=$type, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        // All three identifiers are always sent; their values are not checked here.
        val businessParams = mutableMapOf<String, Any?>(
            "optionsId" to optionsId,
            "reportedUserId" to reportedUserId,
            "type" to type
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.FEEDBACK_SUBMIT_FEEDBACK,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 我的反馈记录
     */
    suspend fun requestMyFeedback(
        pageSize: Int = 20,
        page: Int = 1,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "myFeedback 请求 pageSize=$pageSize, page=$page, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        // The paging key is "page", not the "pageNum" used by most list calls above; the star and
        // exchange record calls use the same key.
        val businessParams = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "page" to page
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.FEEDBACK_MY_FEEDBACK,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 兑换星星
     */
    suspend fun requestStarExchange(
        star: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "starExchange 请求，star=$star, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        // star is sent unchanged, with zero or negative values included.
        val businessParams = mutableMapOf<String, Any?>(
            "star" to star
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.STAR_EXCHANGE,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 星星流水/记录
     */
    suspend fun requestStarRecord(
        pageSize: Int = 0,
        page: Int = 0,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "starRecord 请求，pageSize=$pageSize, page=$page, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        // Both paging values default to 0 and are sent unchanged, so a call with no arguments
        // sends pageSize 0 and page 0.
        val businessParams = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "page" to page
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.STAR_RECORD,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    // Request builders for exchange records and rules, circles, activities, replies, sign-ups,
    // cancellations and comments. Each one logs its inputs and sends its parameters through the
    // encrypted request path.
    
    /**
     * 请求交易记录（exchangeRecords 接口）
     */
    suspend fun requestExchangeRecords(
        pageSize: Int,
        page: Int,
        accessToken: String?
    ): ApiResult {
        // The tag is the literal "ApiService", the same string as TAG.
        LogCollector.addLog("ApiService", "exchangeRecords 请求，pageSize=$pageSize, page=$page, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "page" to page
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        // Positional arguments map to endpoint, businessParams and accessToken, in that order.
        return performEncryptedRequest(ApiEndpoint.EXCHANGE_RECORDS, mapOf("params" to params), accessToken)
    }

    
    /**
     * 请求交易规则（exchangeRules 接口）
     */
    suspend fun requestExchangeRules(accessToken: String?=null): ApiResult {
        LogCollector.addLog("ApiService", "exchangeRules 请求，带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        // Sends a fixed structure on every call: "empty" set to true, an innerMap holding three
        // empty objects, and the same three empty objects at the top level. Only accessToken
        // varies between calls.
        val params= mutableMapOf<String, Any?>(
            "empty" to true,
            "innerMap" to mapOf(
                "additionalProp1" to mapOf<String, Any>(),
                "additionalProp2" to mapOf<String, Any>(),
                "additionalProp3" to mapOf<String, Any>()
            ),
            "additionalProp1" to mapOf<String, Any>(),
            "additionalProp2" to mapOf<String, Any>(),
            "additionalProp3" to mapOf<String, Any>()
        )

        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }

        return performEncryptedRequest(ApiEndpoint.EXCHANGE_RULES, mapOf("params" to params), accessToken)
    }
    
    /**
     * 请求圈子列表（circleList 接口）
     *
     * 必填：pageSize（每页长度）、pageNum（页码，默认1）
     * 非必填：range、userId，为空时不传
     */
    suspend fun requestCircleList(
        pageSize: Int = 10,
        pageNum: Int = 1,
        range: Int? = null,
        userId: String? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "circleList 请求，pageSize=$pageSize, pageNum=$pageNum, " +
                "range=${range ?: "(不传)"}, userId=${userId ?: "(不传)"}, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        // Any non-null range or userId is sent, including 0 and an empty userId string.
        range?.let { params["range"] = it }
        userId?.let { params["userId"] = it }
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.CIRCLE_LIST, mapOf("params" to params), accessToken)
    }


    /**
     * 请求活动列表（activityList 接口）
     *
     * 必填：pageSize（每页长度）、pageNum（页码，默认1）
     * 非必填：range、type、userId，为空时不传
     */
    suspend fun requestActivityList(
        pageSize: Int = 10,
        pageNum: Int = 1,
        range: Int? = null,
        type: Int? = null,
        userId: String? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "activityList 请求，pageSize=$pageSize, pageNum=$pageNum, " +
                "range=${range ?: "(不传)"}, type=$type, userId=${userId ?: "(不传)"}, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        range?.let { params["range"] = it }
        // type follows the same non-null rule. In the log, a missing type prints as null instead
        // of "(不传)".
        type?.let { params["type"] = it }
        userId?.let { params["userId"] = it }
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.ACTIVITY_LIST, mapOf("params" to params), accessToken)
    }

    /**
     * 请求活动详情（activityInfo 接口）
     *
     * @param activityId 活动 ID，必填
     */
    suspend fun requestActivityInfo(
        activityId: Long,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "activityInfo 请求 activityId=$activityId, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>("activityId" to activityId)
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.ACTIVITY_INFO, mapOf("params" to params), accessToken)
    }

    /**
     * 发布活动（activity/release 接口）
     *
     * @param title      标题
     * @param context    描述
     * @param activityImg 图片
     * @param statrTime  开始时间
     * @param endTime    结束时间
     * @param address    地址
     * @param lng        经度，默认空串
     * @param lat        纬度，默认空串
     * @param perCapita  人均
     * @param peopleNum  名额上限
     * @param upToTime   报名截止时间
     * @param range      可见范围，默认2
     */
    suspend fun requestReleaseActivity(
        title: String,
        context: String,
        activityImg: String,
        statrTime: String,
        endTime: String,
        address: String,
        lng: String = "",
        lat: String = "",
        perCapita: String,
        peopleNum: Int,
        upToTime: String,
        range: Int = 2,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "activity/release 请求，title=$title, peopleNum=$peopleNum, range=$range, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        // Every field is always sent, and keys match the parameter names. lng and lat default to
        // empty strings and go out as "" when not given.
        val params = mutableMapOf<String, Any?>(
            "title" to title,
            "context" to context,
            "activityImg" to activityImg,
            "statrTime" to statrTime,
            "endTime" to endTime,
            "address" to address,
            "lng" to lng,
            "lat" to lat,
            "perCapita" to perCapita,
            "peopleNum" to peopleNum,
            "upToTime" to upToTime,
            "range" to range
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.ACTIVITY_RELEASE, mapOf("params" to params), accessToken)
    }

    suspend fun requestActivityReply(
        activityId: Long,
        context: String,
        replyId: Long? = null,
        targetId: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "activity/reply 请求 activityId=$activityId, context长度=${context.length}, " +
                "replyId=$replyId, targetId=$targetId, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>(
            "activityId" to activityId,
            "context" to context
        )
        // replyId is sent only when above 0. targetId is sent for any value except 0, so a
        // negative targetId still goes out.
        replyId?.takeIf { it > 0 }?.let { params["replyId"] = it }
        targetId?.takeIf { it != 0 }?.let { params["targetId"] = it }
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.ACTIVITY_REPLY, mapOf("params" to params), accessToken)
    }

    suspend fun requestActivityDelReply(
        commentId: Long,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "delReply 请求 commentId=$commentId, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>("commentId" to commentId)
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.ACTIVITY_DEL_REPLY, mapOf("params" to params), accessToken)
    }

    suspend fun requestActivitySignUp(
        activityId: Long,
        accessToken: String?
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "registra/activity 请求 activityId=$activityId, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>("activityId" to activityId)
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.REGISTRA, mapOf("params" to params), accessToken)
    }

    /**
     * 查询活动剩余回复（activity/remainingReply 接口）
     * 参数: activityId, replyId, userId, accessToken
     */
    suspend fun requestActivityRemainingReply(
        activityId: Long,
        replyId: Long,
        userId: String = "",
        accessToken: String? = null
    ): ApiResult {
        // This log line leaves out the token flag that most other calls include.
        LogCollector.addLog(
            "ApiService",
            "remainingReply 请求 activityId=$activityId, replyId=$replyId, userId=$userId",
            LogCollector.LogLevel.INFO
        )
        // userId is always sent, as an empty string by default.
        val params = mutableMapOf<String, Any?>(
            "activityId" to activityId,
            "replyId" to replyId,
            "userId" to userId
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.ACTIVITY_REMAINING_REPLY, mapOf("params" to params), accessToken)
    }

    suspend fun requestActivityCancel(
        activityId: Long,
        cancelMsg: String,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "activity/cancel 请求 activityId=$activityId, cancelMsg=$cancelMsg, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        // The cancel message goes into the log in full as well as into the body.
        val params = mutableMapOf<String, Any?>(
            "activityId" to activityId,
            "cancelMsg" to cancelMsg
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.ACTIVITY_CANCEL, mapOf("params" to params), accessToken)
    }

    suspend fun requestActivityCancelSignUp(
        activityId: Long,
        reason: String,
        accessToken: String?
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "registra/cancelRegistra 请求 activityId=$activityId, reason=$reason, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>(
            "activityId" to activityId,
            "reason" to reason
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.REGISTRA_CANCEL, mapOf("params" to params), accessToken)
    }

    /**
     * 请求圈子详情（circleInfo 接口）
     *
     * accessToken 为空时不传。
     *
     * @param circleId 圈子 ID，必填
     */
    suspend fun requestCircleInfo(
        circleId: Long,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "circleInfo 请求 circleId=$circleId, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>(
            "circleId" to circleId
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.CIRCLE_INFO, mapOf("params" to params), accessToken)
    }

    suspend fun requestComment(
        context: String,
        circleId: Int,
        activityImg: String? = null,
        commentId: Int? = null,
        targetId: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "comment 请求 circleId=$circleId, context长度=${context.length}, " +
                "commentId=$commentId, targetId=$targetId, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>(
            "context" to context,
            "circleId" to circleId
        )
        // activityImg is sent only when non-empty, but commentId and targetId are sent for any
        // non-null value, 0 included.
        activityImg?.takeIf { it.isNotEmpty() }?.let { params["activityImg"] = it }
        commentId?.let { params["commentId"] = it }
        targetId?.let { params["targetId"] = it }
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.COMMENT, mapOf("params" to params), accessToken)
    }

    // Request functions for comments, circles, goods, popups and payments, plus the shared
    // encrypted request flow that retries after a token refresh.
    suspend fun requestDelComment(commentId: Long, accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "delComment 请求 commentId=$commentId, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>("commentId" to commentId)
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(ApiEndpoint.DEL_COMMENT, mapOf("params" to params), accessToken)
    }

    suspend fun requestDelHalfTurn(circleId: Long, accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "delHalfTurn 请求 circleId=$circleId, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>("circleId" to circleId)
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(ApiEndpoint.DEL_HALF_TURN, mapOf("params" to params), accessToken)
    }

    suspend fun requestThumbsUp(circleId: Long, accessToken: String? = null): ApiResult {
        // Logs only circleId, without the token flag.
        LogCollector.addLog(TAG, "thumbsUp 请求 circleId=$circleId", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>("circleId" to circleId)
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(ApiEndpoint.THUMBS_UP, mapOf("params" to params), accessToken)
    }

    suspend fun requestCancelThumbsUp(circleId: Long, accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "cancelThumbsUp 请求 circleId=$circleId", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>("circleId" to circleId)
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(ApiEndpoint.CANCEL_THUMBS_UP, mapOf("params" to params), accessToken)
    }

    suspend fun requestRemainingComment(commentId: Long, circleId: Long, parentId: Long, userId: String, accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "remainingComment 请求 commentId=$commentId, circleId=$circleId, parentId=$parentId, userId=$userId", LogCollector.LogLevel.INFO)
        // All four identifiers are always sent; userId may be an empty string.
        val params = mutableMapOf<String, Any?>("commentId" to commentId, "circleId" to circleId, "parentId" to parentId, "userId" to userId)
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(ApiEndpoint.REMAINING_COMMENT, mapOf("params" to params), accessToken)
    }

    suspend fun requestReleaseCircle(context: String, activityImg: String, range: Int = 2, lng: String = "", lat: String = "", accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "release 请求，context长度=${context.length}, activityImg长度=${activityImg.length}, range=$range, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        // lng and lat default to empty strings and are always included.
        val params = mutableMapOf<String, Any?>("context" to context, "activityImg" to activityImg, "range" to range, "lng" to lng, "lat" to lat)
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(ApiEndpoint.RELEASE_CIRCLE, mapOf("params" to params), accessToken)
    }

    /**
     * Uploads raw bytes as a multipart form, outside the encrypted flow. The loop runs at most
     * twice. A first HTTP 401 triggers one mini-program login through TokenRefreshManager, and if
     * that returns a non-empty value the upload is repeated. Every other outcome returns from
     * withContext. The reply is parsed as plain JSON, and its whole object becomes ApiResult.data.
     */
    suspend fun requestCommonUpload(fileBytes: ByteArray, filename: String = "image.jpg", mimeType: String = "image/jpeg", accessToken: String? = null): ApiResult = withContext(Dispatchers.IO) {
        // This is a literal path on API_BASE_URL rather than an ApiEndpoint value, so the upload
        // host follows API_BASE_URL's override rule.
        val endpoint = "/api/file/common-upload"
        // Set on the first 401 so that a second 401 after the retry is returned as a failure
        // instead of looping.
        var attempted = false
        while (true) {
            try {
                // Resolved inside the loop, so a retry after re-login reads the key again. When it
                // is empty the call fails at once, with no network request; the message asks the
                // user to re-enter the app so that init/session can run.
                val resolvedSharedKey = ApiSecurityConfig.resolveSharedKeyUtf8OrEmpty()
                if (resolvedSharedKey.isEmpty()) {
                    LogCollector.addLog(TAG, "common-upload 缺少 init/session 已下发密钥", LogCollector.LogLevel.ERROR)
                    return@withContext ApiResult.Error("缺少服务端密钥，请重新进入应用完成会话同步")
                }
                // The media type is parsed leniently: an unparsable mimeType gives null, and the
                // file part is then sent without a content type.
                val bodyBytes = fileBytes.toRequestBody(mimeType.toMediaTypeOrNull())
                val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", filename, bodyBytes).build()
                // Headers are sharedKey, appId and, only when non-empty, accessToken. The
                // accessToken header comes from the function argument on every pass, so the retry
                // sends the same value as the first attempt.
                val request = Request.Builder().url("$API_BASE_URL$endpoint").post(requestBody).addHeader("sharedKey", resolvedSharedKey).addHeader("appId", ApiSecurityConfig.APP_ID_DEFAULT).apply { if (!accessToken.isNullOrEmpty()) addHeader("accessToken", accessToken) }.build()
                // use closes the response on every exit. The block yields null only in the retry
                // case, and the elvis operator after it turns that null into continue, which
                // starts the next loop pass. Every other path inside returns from withContext
                // directly.
                client.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    LogCollector.addLog(TAG, "common-upload 响应: code=${response.code}, success=${response.isSuccessful}", LogCollector.LogLevel.INFO)
                    if (!response.isSuccessful) {
                        // On the first 401 only, this runs a mini-program re-login. A null or
                        // empty return falls through to the failure result below.
                        if (response.code == 401 && !attempted) {
                            attempted = true
                            LogCollector.addLog(TAG, "common-upload 401，尝试自动重新认证", LogCollector.LogLevel.WARN)
                            val refreshed = TokenRefreshManager.doMiniProgramLoginForUpload()
                            if (!refreshed.isNullOrEmpty()) {
                                LogCollector.addLog(TAG, "common-upload 已重新获取凭证，将重试上传", LogCollector.LogLevel.INFO)
                                return@use null
                            }
                        }
                        // Non-2xx replies, including a 401 after a failed or repeated re-login,
                        // become an ApiResult whose code is the HTTP status and whose result is
                        // "error". Because the code is not -1, isTransportError is false for them.
                        return@withContext ApiResult(response.code, "请求失败: ${response.code}", "", "error", null)
                    }
                    return@withContext try {
                        // code defaults to 0 and msg to "unknown" when absent. Codes 20000 and 0
                        // count as success. data is the whole parsed reply, which is why
                        // getUploadedUrl looks for URL-like keys at its top level.
                        val jsonObj = gson.fromJson(responseBody, JsonObject::class.java)
                        val code = jsonObj?.get("code")?.asInt ?: 0
                        val msg = jsonObj?.get("msg")?.asString ?: "unknown"
                        ApiResult(code, msg, "", if (code == 20000 || code == 0) "success" else "error", jsonObj)
                    } catch (e: Exception) {
                        LogCollector.addLog(TAG, "common-upload 解析异常: ${e.message}", LogCollector.LogLevel.WARN)
                        // A 2xx body that is not a JSON object is still reported as success, with
                        // code 0, the raw body as message and no data; getUploadedUrl then returns
                        // null for it.
                        ApiResult(0, responseBody, "", "success", null)
                    }
                } ?: continue
            } catch (e: IOException) {
                // Connection and read failures end the upload with no retry.
                LogCollector.addLog(TAG, "common-upload IO 异常: ${e.message}", LogCollector.LogLevel.ERROR)
                return@withContext ApiResult.Error("上传异常: ${e.message}")
            } catch (e: Exception) {
                LogCollector.addLog(TAG, "common-upload 异常: ${e.message}", LogCollector.LogLevel.ERROR)
                return@withContext ApiResult.Error("上传异常: ${e.message}")
            }
        }
        // Not reached: the loop above ends only through return@withContext.
        @Suppress("UNREACHABLE_CODE")
        ApiResult.Error("上传异常")
    }

    /**
     * init/session：领取共享密钥（见 ApiSecurityConfig）。此时还没有密钥，所以是明文请求。
     * 返回 sharedKey，失败为 null。调用会阻塞，须在 IO 线程上。
     */
    fun requestInitSession(): String? {
        // Plain POST with the body {} and only the appId header. No shared key or token is sent,
        // because the shared key is what this call returns.
        val request = Request.Builder().url("$API_BASE_URL/api/init/session")
            .post("{}".toRequestBody("application/json".toMediaType()))
            .addHeader("appId", ApiSecurityConfig.APP_ID_DEFAULT)
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                LogCollector.addLog(TAG, "init/session 响应: code=${response.code}", LogCollector.LogLevel.INFO)
                // A non-2xx status gives null without parsing the JSON.
                if (!response.isSuccessful) return null
                // An empty body makes Gson return null, and a missing, non-primitive or blank
                // sharedKey also ends in null, so callers only need a null check.
                gson.fromJson(body, JsonObject::class.java)?.get("sharedKey")
                    ?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
            }
        } catch (e: Exception) {
            // Any exception, including a JSON syntax error, is logged and turned into null.
            LogCollector.addLog(TAG, "init/session 失败: ${e.message}", LogCollector.LogLevel.ERROR)
            null
        }
    }

    /**
     * Returns the first of url, path, filePath and data that is a JSON primitive, in that order.
     * For a reply {"url":{...},"path":"a.jpg"}, the object under url is skipped and "a.jpg" is
     * returned. A numeric primitive comes back as its text. With no data, or none of the keys, the
     * result is null.
     */
    fun getUploadedUrl(uploadResult: ApiResult): String? {
        val data = uploadResult.data ?: return null
        return data.get("url")?.takeIf { it.isJsonPrimitive }?.asString
            ?: data.get("path")?.takeIf { it.isJsonPrimitive }?.asString
            ?: data.get("filePath")?.takeIf { it.isJsonPrimitive }?.asString
            ?: data.get("data")?.takeIf { it.isJsonPrimitive }?.asString
    }

    suspend fun requestGoodsList(accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "goods/list 请求（空参数），带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = if (!accessToken.isNullOrEmpty()) mapOf("accessToken" to accessToken) else emptyMap()
        return performEncryptedRequest(ApiEndpoint.GOODS_LIST, mapOf("params" to params), accessToken)
    }

    suspend fun requestMyPlanet(accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "myPlanet 请求（空参数），带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = if (!accessToken.isNullOrEmpty()) mapOf("accessToken" to accessToken) else emptyMap()
        return performEncryptedRequest(ApiEndpoint.MY_PLANET, mapOf("params" to params), accessToken)
    }

    suspend fun requestPopupList(accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "popup/list 请求（空参数），带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = if (!accessToken.isNullOrEmpty()) mapOf("accessToken" to accessToken) else emptyMap()
        return performEncryptedRequest(ApiEndpoint.POPUP_LIST, mapOf("params" to params), accessToken)
    }

    suspend fun requestPopupShow(popupId: Long, accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "popup/show 请求 popupId=$popupId, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>("popupId" to popupId)
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(ApiEndpoint.POPUP_SHOW, mapOf("params" to params), accessToken)
    }

    /**
     * The client parameter is an Int and shadows the OkHttpClient field inside this function and
     * requestPayPlaceOrder.
     */
    suspend fun requestPayPreSigning(goodsId: Int, client: Int = 2, accessToken: String? = null): ApiResult {
        val params = buildPayRequestParams(goodsId, client)
        // The whole params map is logged, so goodsId and client appear in full.
        LogCollector.addLog(TAG, "preSigning 请求 params=$params, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        return performEncryptedRequest(ApiEndpoint.PAY_PRE_SIGNING, mapOf("params" to params), accessToken)
    }

    suspend fun requestPayPlaceOrder(goodsId: Int, client: Int = 2, accessToken: String? = null): ApiResult {
        val params = buildPayRequestParams(goodsId, client)
        LogCollector.addLog(TAG, "placeOrder 请求 params=$params, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        return performEncryptedRequest(ApiEndpoint.PAY_PLACE_ORDER, mapOf("params" to params), accessToken)
    }

    /**
     * Both fields are always sent, and no accessToken is put into params. The refresh retry for
     * payment calls therefore depends only on the accessToken argument.
     */
    private fun buildPayRequestParams(goodsId: Int, client: Int): Map<String, Any?> {
        return mapOf("goodsId" to goodsId, "client" to client)
    }

    // On code 40001 refreshes the access token once and repeats the request with the new token.
    private suspend fun performEncryptedRequest(endpoint: ApiEndpoint, businessParams: Map<String, Any?>, accessToken: String? = null): ApiResult {
        // First attempt. The result goes back unchanged unless its code is the session-expired
        // code and shouldAttemptTokenRefresh agrees. That needs a token in the argument or in
        // params, and an endpoint other than REFRESH_TOKEN.
        val firstResult = executeEncryptedRequestOnce(endpoint, businessParams, accessToken)
        if (firstResult.code != CODE_SESSION_EXPIRED || !shouldAttemptTokenRefresh(endpoint, accessToken, businessParams)) {
            return firstResult
        }

        LogCollector.addLog(TAG, "会话过期，尝试 refreshToken 后重试", LogCollector.LogLevel.WARN)
        // If the refresh yields null, the caller gets the original session-expired result.
        val newAccessToken = TokenRefreshManager.refreshAndGetAccessToken() ?: return firstResult
        // Returns a new map with the token replaced; businessParams itself is left as it was.
        val newParams = replaceAccessTokenInParams(businessParams, newAccessToken)
        // Non-null whenever the first attempt had a token, so the second attempt sends token
        // headers too.
        val headerToken = resolveHeaderAccessToken(accessToken, businessParams, newAccessToken)
        // The retry's result is returned as is; a second session-expired code is not retried.
        return executeEncryptedRequestOnce(endpoint, newParams, headerToken)
    }

    /**
     * Makes one encrypted call with the session's shared key and IV (see ApiSecurityConfig), and
     * turns any thrown exception into ApiResult.Error. The same key and IV are handed to sendRequest because the response
     * data is decrypted with them.
     */
    private suspend fun executeEncryptedRequestOnce(
        endpoint: ApiEndpoint,
        businessData: Map<String, Any?>,
        accessToken: String? = null
    ): ApiResult {
        return try {
            withContext(Dispatchers.IO) {
                LogCollector.addLog("ApiService", "开始执行加密请求流程", LogCollector.LogLevel.INFO)

                // Called on each attempt, so the retry after a refresh gets whatever key, IV and
                // token EncryptionManager returns at that moment.
                val encryptionParams = EncryptionManager.generateEncryptionParams()
                // The whole business map is serialized, for example {"params":{"userId":1}}, and
                // encrypted with the key and IV decoded from hex.
                val encryptedData = EncryptionManager.aesEncrypt(gson.toJson(businessData), EncryptionManager.hexToBytes(encryptionParams.symmetricKey), EncryptionManager.hexToBytes(encryptionParams.symmetricIv))
                // The body sent over the wire holds only the ciphertext under "data". All business
                // fields, including any token in params, are inside it.
                val encryptedRequest = mapOf("data" to encryptedData)
                // Decides which token goes into the headers; resolveHeaderAccessToken holds the
                // rule.
                val resolvedAccessToken = resolveHeaderAccessToken(accessToken, businessData, encryptionParams.accessToken)

                // Key and IV go along because sendRequest decrypts the reply's data with the same
                // pair.
                sendRequest(endpoint = endpoint.path, jsonBody = gson.toJson(encryptedRequest), keyHex = encryptionParams.symmetricKey, ivHex = encryptionParams.symmetricIv, accessToken = resolvedAccessToken)
            }
        } catch (e: Exception) {
            LogCollector.addLog("ApiService", "加密流程失败: ${e.message}", LogCollector.LogLevel.ERROR)
            // Exceptions raised in the block, such as a failed encryption, become a transport
            // error; a null exception message becomes "未知错误".
            ApiResult.Error(e.message ?: "未知错误")
        }
    }

    private fun shouldAttemptTokenRefresh(
        endpoint: ApiEndpoint,
        accessToken: String?,
        businessData: Map<String, Any?>
    ): Boolean {
        // Never refresh for the refresh call itself, so a session-expired reply there cannot lead
        // to another refresh.
        val isRefreshTokenRequest = endpoint == ApiEndpoint.REFRESH_TOKEN
        if (isRefreshTokenRequest) {
            return false
        }

        // Otherwise a refresh is worth trying only if the call was authenticated, meaning a
        // non-blank token argument or a non-null accessToken inside params.
        return !accessToken.isNullOrBlank() || hasAccessTokenInParams(businessData)
    }

    private fun hasAccessTokenInParams(businessData: Map<String, Any?>): Boolean {
        // Looks only at the map under "params". A missing or non-map params, or a null accessToken
        // inside it, counts as no token.
        val params = businessData["params"] as? Map<*, *> ?: return false
        return params["accessToken"] != null
    }

    /**
     * The value returned is always the third argument or null; the first two arguments only decide
     * whether token headers are sent. With accessToken "a" and encryptedAccessToken "b", the
     * result is "b"; with no token in either place, it is null. executeEncryptedRequestOnce passes
     * the token from EncryptionManager as the third argument, and performEncryptedRequest passes
     * the refreshed token.
     */
    private fun resolveHeaderAccessToken(
        accessToken: String?,
        businessData: Map<String, Any?>,
        encryptedAccessToken: String?
    ): String? {
        if (!accessToken.isNullOrBlank()) {
            return encryptedAccessToken
        }
        return if (hasAccessTokenInParams(businessData)) encryptedAccessToken else null
    }

    @Suppress("UNCHECKED_CAST")
    private fun replaceAccessTokenInParams(
        businessData: Map<String, Any?>,
        accessToken: String
    ): Map<String, Any?> {
        // Walks the map recursively and rebuilds it. A nested map that contains accessToken gets
        // the value replaced and is not searched deeper, while other maps are searched further.
        // For example, {"params":{"userId":1,"accessToken":"old"}} becomes the same map with
        // "new". Lists and non-map values are copied as they are, and an accessToken key at the
        // top level is not touched.
        return businessData.mapValues { (_, value) ->
            when (value) {
                is Map<*, *> -> {
                    // Unchecked cast; the maps built in this file all use String keys.
                    val nestedMap = value as Map<String, Any>
                    if (nestedMap.containsKey("accessToken")) {
                        nestedMap.toMutableMap().apply { put("accessToken", accessToken) }
                    } else {
                        replaceAccessTokenInParams(nestedMap, accessToken)
                    }
                }
                else -> value
            }
        }
    }

    /**
     * Performs one blocking POST and maps every outcome to an ApiResult. HTTP failures and
     * exceptions become ApiResult.Error, and a readable JSON reply becomes Success, with data
     * decrypted and parsed where possible. It must run off the main thread;
     * executeEncryptedRequestOnce calls it inside Dispatchers.IO.
     */
    private fun sendRequest(endpoint: String, jsonBody: String, keyHex: String, ivHex: String, accessToken: String? = null): ApiResult {
        // The host is chosen the same way as BASE_URL, the override if set and otherwise the
        // built-in default, and the endpoint path is appended directly.
        val url = "${serverOverride() ?: "https://service.example"}$endpoint"

        return try {
            val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
            val requestBuilder = Request.Builder().url(url).post(requestBody)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "Android-App/1.0")

            // 以 `Authorization: Bearer` 和 `accessToken` 两种请求头同时携带 accessToken
            if (!accessToken.isNullOrEmpty()) {
                // Both headers carry the same token value. When accessToken is null or empty, no
                // token headers are sent at all.
                requestBuilder.addHeader("Authorization", "Bearer $accessToken")
                requestBuilder.addHeader("accessToken", accessToken)
                LogCollector.addLog("ApiService", "已添加鉴权头: Authorization + accessToken", LogCollector.LogLevel.DEBUG)
            }

            val request = requestBuilder.build()

            LogCollector.addLog("ApiService", "正在发送POST请求到: $url", LogCollector.LogLevel.INFO)

            // execute blocks the thread until the reply headers arrive.
            val response = client.newCall(request).execute()
            // For a non-2xx status, the error body is read and logged, and ApiResult.Error carries
            // code -1 with result "error", so isTransportError is true. The decrypt step is never
            // reached.
            if (!response.isSuccessful) {
                val errorBody = response.body?.string() ?: "无错误信息"
                LogCollector.addLog("ApiService", "请求失败: HTTP ${response.code} - ${response.message}", LogCollector.LogLevel.ERROR)
                LogCollector.addLog("ApiService", "错误响应: $errorBody", LogCollector.LogLevel.ERROR)
                return ApiResult.Error("HTTP ${response.code}: ${response.message}")
            }

            // A successful reply without a body also becomes an error result.
            val body = response.body ?: return ApiResult.Error("响应体为空")
            body.use {
                // string() reads the whole body into memory, and use closes it afterwards.
                val responseBody = it.string()
                LogCollector.addLog("ApiService", "请求成功: HTTP ${response.code}", LogCollector.LogLevel.SUCCESS)
                LogCollector.addLog(
                    "ApiService",
                    "原始响应: ${summarizeForLog(responseBody)}",
                    LogCollector.LogLevel.DEBUG
                )

                return try {
                    val jsonResponse = gson.fromJson(responseBody, JsonObject::class.java)
                    // A missing code becomes -1. A reply that is not a JSON object, or an empty
                    // one for which Gson returns null, throws here and ends in the JSON parse
                    // error below.
                    val code = jsonResponse.get("code")?.asInt ?: -1
                    // "message" wins over "msg"; with neither, the message is empty.
                    val msg = jsonResponse.get("message")?.asString ?: jsonResponse.get("msg")?.asString ?: ""
                    val requestId = jsonResponse.get("requestId")?.asString ?: ""
                    val result = jsonResponse.get("result")?.asString ?: ""

                    // Only codes 0 and 1 are logged at success level. This affects the log only,
                    // not the result.
                    LogCollector.addLog("ApiService", "响应码: $code",
                        if (code == 0 || code == 1) LogCollector.LogLevel.SUCCESS else LogCollector.LogLevel.WARN)
                    if (code == CODE_SESSION_EXPIRED) LogCollector.addLog("ApiService", "会话过期", LogCollector.LogLevel.WARN)
                    LogCollector.addLog("ApiService", "消息: $msg", LogCollector.LogLevel.INFO)
                    if (requestId.isNotEmpty()) LogCollector.addLog("ApiService", "请求ID: $requestId", LogCollector.LogLevel.INFO)

                    // 处理data字段：可能是字符串、JSON对象或其他类型
                    val dataElement = jsonResponse.get("data")
                    // Branches on data. A non-empty string is treated as ciphertext and decrypted.
                    // An object, array, number or boolean goes to handleDataElement. A missing or
                    // JSON null data falls through to a result with null data.
                    if (dataElement != null && !dataElement.isJsonNull) {
                        LogCollector.addLog("ApiService", "data字段存在", LogCollector.LogLevel.INFO)

                        // 检查data是否是字符串类型（可能是加密数据）
                        if (dataElement.isJsonPrimitive && dataElement.asJsonPrimitive.isString) {
                            val encryptedData = dataElement.asString
                            // An empty string, or the literal text null, is not decrypted and
                            // falls through to the final result with null data.
                            if (encryptedData.isNotEmpty() && encryptedData != "null") {

                                LogCollector.addLog("ApiService", "步骤8: 解密响应数据", LogCollector.LogLevel.INFO)
                                try {
                                    // Uses the key and IV that encrypted the request, so a reply
                                    // can only be read by the attempt that sent it.
                                    val decryptedData = EncryptionManager.aesDecrypt(
                                        encryptedData,
                                        EncryptionManager.hexToBytes(keyHex),
                                        EncryptionManager.hexToBytes(ivHex)
                                    )
                                    LogCollector.addLog("ApiService", "解密成功", LogCollector.LogLevel.SUCCESS)
                                    LogCollector.addLog("ApiService", "解密后数据长度: ${decryptedData.length}", LogCollector.LogLevel.DEBUG)

                                    val decryptedJson = try {
                                        // The decrypted text is parsed into data: an object as is,
                                        // an array wrapped as {"list":[...]}, and a bare primitive
                                        // or non-JSON text as null. decryptedData keeps the plain
                                        // text in every case.
                                        val jsonElement = JsonParser.parseString(decryptedData)
                                        when {
                                            jsonElement.isJsonObject -> jsonElement.asJsonObject
                                            jsonElement.isJsonArray -> {
                                                // 对于数组类型，创建包含数组的JSON对象
                                                val objWrapper = JsonObject()
                                                objWrapper.add("list", jsonElement.asJsonArray)
                                                objWrapper
                                            }
                                            else -> null // 基本类型，返回null
                                        }
                                    } catch (_: Exception) {
                                        LogCollector.addLog("ApiService", "解密数据不是JSON格式", LogCollector.LogLevel.WARN)
                                        null
                                    }
                                    // Returns both the parsed object, which may be null, and the
                                    // decrypted text, so callers can read primitives from
                                    // decryptedData.
                                    return ApiResult.Success(code, msg, requestId, result, decryptedJson, responseBody, decryptedData)
                                } catch (e: Exception) {
                                    // On decryption failure, the still-encrypted string goes to
                                    // handleDataElement, which wraps it as {"value":"..."}. The
                                    // result is still a Success with the server's code.
                                    LogCollector.addLog("ApiService", "解密失败: ${e.message}", LogCollector.LogLevel.ERROR)
                                    // 解密失败，按原始data处理
                                    return handleDataElement(dataElement, code, msg, requestId, result, responseBody)
                                }
                            }
                        } else {
                            // 不是加密字符串，按正常方式处理
                            return handleDataElement(dataElement, code, msg, requestId, result, responseBody)
                        }
                    } else {
                        LogCollector.addLog("ApiService", "data字段为空", LogCollector.LogLevel.WARN)
                    }
                    // Reached for missing, null, empty or "null" data: a Success with the server's
                    // code and message but no data.
                    ApiResult.Success(code, msg, requestId, result, null, responseBody)
                } catch (e: Exception) {
                    // Any error while reading the fields becomes an error result with code -1.
                    LogCollector.addLog("ApiService", "JSON解析失败: ${e.message}", LogCollector.LogLevel.ERROR)
                    ApiResult.Error("JSON解析失败: ${e.message}")
                }
            }
        } catch (e: IOException) {
            // Network failures while sending the request or reading the body.
            LogCollector.addLog("ApiService", "网络连接失败: ${e.message}", LogCollector.LogLevel.ERROR)
            ApiResult.Error("网络连接失败: ${e.message}")
        } catch (e: Exception) {
            LogCollector.addLog("ApiService", "请求异常: ${e.message}", LogCollector.LogLevel.ERROR)
            ApiResult.Error("请求异常: ${e.message}")
        }
    }

    /**
     * data可能为对象、数组或基础类型，这里统一兜底成 JsonObject。
     */
    private fun handleDataElement(
        dataElement: JsonElement,
        code: Int,
        msg: String,
        requestId: String,
        result: String,
        responseBody: String
    ): ApiResult {
        // An object is returned as data directly. Anything else is wrapped under "value": an array
        // [1,2] becomes {"value":[1,2]}, and a number 5 becomes {"value":5}. Arrays decrypted in
        // sendRequest are wrapped under "list" instead, so callers read different keys depending
        // on whether the data was encrypted.
        return try {
            when {
                dataElement.isJsonObject -> {
                    LogCollector.addLog("ApiService", "data字段是JSON对象", LogCollector.LogLevel.INFO)
                    ApiResult.Success(code, msg, requestId, result, dataElement.asJsonObject, responseBody)
                }
                else -> {
                    // The log names the Gson element class, such as JsonArray or JsonPrimitive.
                    LogCollector.addLog("ApiService", "data字段类型: ${dataElement.javaClass.simpleName}", LogCollector.LogLevel.INFO)
                    // 将原始数据包装为对象
                    val wrapperObj = JsonObject()
                    wrapperObj.add("value", dataElement)
                    ApiResult.Success(code, msg, requestId, result, wrapperObj, responseBody)
                }
            }
        } catch (e: Exception) {
            LogCollector.addLog("ApiService", "处理data字段失败: ${e.message}", LogCollector.LogLevel.ERROR)
            // If wrapping fails, the reply is still a Success, just without data.
            ApiResult.Success(code, msg, requestId, result, null, responseBody)
        }
    }

    
    // API端点
    enum class ApiEndpoint(val path: String) {

        /**
         * sendRequest appends these paths to the host, so each starts with a slash; serverOverride
         * strips trailing slashes from the host to keep a single separator.
         */
        CONFIG("/half-turn/common/config"),
        LOGIN("/half-turn/login/mobileLogin"),
        /**
         * Compared by identity in shouldAttemptTokenRefresh, which never refreshes for this
         * endpoint.
         */
        REFRESH_TOKEN("/half-turn/login/refreshToken"),
        ONE_CLICK_LOGIN("/half-turn/login/oneClickLogin"),
        SMS_SEND_CODE("/half-turn/sms/send/code"),
        LOG_OFF("/half-turn/users/logOff"),
        IMPROVE_PERSONAL_INFORMATION("/half-turn/users/improvePersonalInformation"),
        GET_USER_INFO("/half-turn/users/getUserInfo"),
        OPEN_MINOR_MODE("/half-turn/users/openMinorMode"),
        CLOSE_MINOR_MODE("/half-turn/users/closeMinorMode"),
        ENTER_APP("/half-turn/users/enterApp"),
        EXIT_APP("/half-turn/users/exitApp"),
        UPDATE_USER("/half-turn/users/updateUser"),
        FRIEND_LIST("/half-turn/friend/friendList"),
        STAR_EXCHANGE("/half-turn/star/exchange"),
        STAR_RECORD("/half-turn/star/starRecord"),
        EXCHANGE_RECORDS("/half-turn/star/exchangeRecords"),
        EXCHANGE_RULES("/half-turn/star/exchangeRules"),
        CIRCLE_LIST("/half-turn/turnCircle/circleList"),
        CIRCLE_INFO("/half-turn/turnCircle/circleInfo"),
        COMMENT("/half-turn/turnCircle/comment"),
        DEL_COMMENT("/half-turn/turnCircle/delComment"),
        DEL_HALF_TURN("/half-turn/turnCircle/delHalfTurn"),
        THUMBS_UP("/half-turn/turnCircle/thumbsUp"),
        CANCEL_THUMBS_UP("/half-turn/turnCircle/cancelThumbsUp"),
        REMAINING_COMMENT("/half-turn/turnCircle/remainingComment"),
        TURN_CIRCLE_UNREAD_SUM("/half-turn/turnCircle/unreadSum"),
        RELEASE_CIRCLE("/half-turn/turnCircle/release"),
        FILE_UPLOAD("/half-turn/file/common/upload"),
        UPDATE_INVITATION_CODE("/half-turn/users/updateInvitationCode"),
        COMMON_REGION_LIST("/half-turn/common/regionList"),
        FRIEND_INFO("/half-turn/friend/friendInfo"),
        DEL_FRIEND("/half-turn/friend/delFriend"),
        MUTUAL_FRIENDS("/half-turn/friend/mutualFriend"),
        UPDATE_FRIEND("/half-turn/friend/updateFriend"),
        UPDATE_FRIENDS_OF_FRIENDS("/half-turn/friend/updateFriendsOfFriends"),
        SEARCH_RADIUS_FRIEND("/half-turn/applicaRecord/search"),
        APPLICA_ADD("/half-turn/applicaRecord/applicaAdd"),
        APPLICA_RECORD_LIST("/half-turn/applicaRecord/list"),
        APPLICA_CONFIRM("/half-turn/applicaRecord/confirm"),
        APPLICA_JOIN_PLANET("/half-turn/applicaRecord/joinPlanet"),
        APPLICA_PLANET_NO_SEE("/half-turn/applicaRecord/planetNoSee"),
        APPLICA_PERSONALITY_SHOW("/half-turn/applicaRecord/personalityShow"),
        APPLICA_QUIT_PLANET("/half-turn/applicaRecord/quitPlanet"),
        POPUP_LIST("/half-turn/popup/list"),
        POPUP_SHOW("/half-turn/popup/show"),
        ACTIVITY_LIST("/half-turn/activity/activityList"),
        ACTIVITY_INFO("/half-turn/activity/activityInfo"),
        ACTIVITY_RELEASE("/half-turn/activity/release"),
        ACTIVITY_REPLY("/half-turn/activity/reply"),
        ACTIVITY_DEL_REPLY("/half-turn/activity/delReply"),
        ACTIVITY_REMAINING_REPLY("/half-turn/activity/remainingReply"),
        ACTIVITY_CANCEL("/half-turn/activity/cancel"),
        REGISTRA("/half-turn/registra/activity"),
        REGISTRA_CANCEL("/half-turn/registra/cancelRegistra"),
        REMIND_CIRCLE_LIST_MSG("/half-turn/remind/circleListMsg"),
        REMIND_CIRCLE_LIST_READ_MSG("/half-turn/remind/circleListReadMsg"),
        REMIND_ACTIVITY_UNREAD_LIST_MSG("/half-turn/remind/activityUnReadListMsg"),
        REMIND_ACTIVITY_READ_LIST_MSG("/half-turn/remind/activityReadListMsg"),
        REMIND_ACTIVITY_MSG("/half-turn/remind/activityMsg"),
        REMIND_ACTIVITY_READ_MSG("/half-turn/remind/activityReadMsg"),
        CHAT_CONVERSA_LIST("/half-turn/chat/conversaList"),
        CHAT_CONVERSA_CHAT_RECORD("/half-turn/chat/conversaChatRecord"),
        CHAT_GROUP_CHAT_RECORD("/half-turn/chat/groupChatRecord"),
        CHAT_DELETE_CONVERSA("/half-turn/chat/deleteConversa"),
        CHAT_CREATE_CONVERSA("/half-turn/chat/createConversa"),
        GROUP_INITIATE_GROUP("/half-turn/group/initiateGroup"),
        GROUP_GET_GROUP_DETAIL("/half-turn/group/getGroupDetail"),
        GROUP_UPDATE_GROUP_NOTICE("/half-turn/group/updateGroupNotice"),
        GROUP_UPDATE_GROUP_NAME("/half-turn/group/updateGroupName"),
        GROUP_QUIT_GROUP("/half-turn/group/quitGroup"),
        GROUP_DISMISS_GROUP("/half-turn/group/dismissGroup"),
        GROUP_INVITE_GROUP_MEMBER("/half-turn/group/inviteGroupMember"),
        GROUP_KICK_GROUP_MEMBER("/half-turn/group/kickGroupMember"),
        GROUP_REMOVE_ADMIN("/half-turn/group/removeAdmin"),
        GROUP_APPOINT_ADMIN("/half-turn/group/appointAdmin"),
        DEVICE_LIST("/half-turn/device/deviceList"),
        FEEDBACK_COMPLAINT_OPTIONS_LIST("/half-turn/feedback/complaintOptionsList"),
        FEEDBACK_SUBMIT_FEEDBACK("/half-turn/feedback/submitFeedback"),
        FEEDBACK_MY_FEEDBACK("/half-turn/feedback/myFeedback"),
        BLACKLIST_PULL_BLACK("/half-turn/blacklist/pullBlack"),
        BLACKLIST_REMOVE("/half-turn/blacklist/removeFromBlacklist"),
        BLACKLIST_LIST("/half-turn/blacklist/blackList"),
        PAY_PRE_SIGNING("/half-turn/pay/preSigning"),
        PAY_PLACE_ORDER("/half-turn/pay/placeOrder"),
        GOODS_LIST("/half-turn/goods/list"),
        MY_PLANET("/half-turn/answer/myPlanet"),

    }
    
    /**
     * API响应结果
     */
    data class ApiResult(
        val code: Int,
        val message: String,
        val requestId: String,
        val result: String,
        val data: JsonObject?,
        val rawResponse: String = "",
        val decryptedData: String = ""
    ) {
        /**
         * True for results built by ApiResult.Error and for sendRequest's HTTP failures. Upload
         * failures carrying an HTTP status, and server replies with their own codes, give false
         * unless they hold code -1 with result "error".
         */
        val isTransportError: Boolean
            get() = code == -1 && result == "error"

        companion object {
            /**
             * A factory function, not a subclass. Success and Error both return a plain ApiResult,
             * so callers tell them apart by code, result or isTransportError rather than with is
             * checks.
             */
            fun Success(
                code: Int,
                message: String,
                requestId: String,
                result: String,
                data: JsonObject?,
                rawResponse: String = "",
                decryptedData: String = ""
            ) = ApiResult(code, message, requestId, result, data, rawResponse, decryptedData)

            /**
             * Fixed shape: code -1, empty requestId, result "error" and no data, which is exactly
             * what isTransportError tests.
             */
            fun Error(message: String) = ApiResult(-1, message, "", "error", null)
        }
    }
    
    /**
     * HTTP日志拦截器（自定义日志记录到LogCollector）
     */
    private class HttpLoggingInterceptor : Interceptor {
        
        /**
         * Runs for every call on the shared client: encrypted calls, upload and init/session
         * alike. It logs the URL, the method and both bodies shortened by summarizeForLog, then
         * the status with the elapsed time.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            
            val startTime = System.nanoTime()
            LogCollector.addLog("Network", "发送请求: ${request.url}", LogCollector.LogLevel.DEBUG)
            LogCollector.addLog("Network", "请求方法: ${request.method}", LogCollector.LogLevel.DEBUG)
            
            // 记录请求体
            val requestBody = request.body
            if (requestBody != null) {
                // The request body is written into a buffer and decoded as UTF-8 just for the log,
                // so an upload's file bytes are copied into memory once more. The body is written
                // again when the request is actually sent.
                val buffer = okio.Buffer()
                requestBody.writeTo(buffer)
                val bodyString = buffer.readUtf8()
                LogCollector.addLog(
                    "Network",
                    "请求体: ${summarizeForLog(bodyString)}",
                    LogCollector.LogLevel.DEBUG
                )
            }
            
            val response = chain.proceed(request)
            val endTime = System.nanoTime()
            // Elapsed nanoseconds divided by one million; 12,345,678 ns logs as 12.345678ms.
            val duration = (endTime - startTime) / 1_000_000.0 // 转换为毫秒
            
            LogCollector.addLog(
                "Network",
                "收到响应: ${response.code} (${duration}ms)",
                if (response.isSuccessful) LogCollector.LogLevel.SUCCESS else LogCollector.LogLevel.WARN
            )
            
            // 记录响应体
            val responseBody = response.body
            // Reading the body consumes it, so the interceptor keeps the text and returns a
            // rebuilt response with a new body of the same content type; callers then read that
            // copy. A null body is treated as empty text.
            val responseBodyString = responseBody?.string() ?: ""
            LogCollector.addLog(
                "Network",
                "响应体: ${summarizeForLog(responseBodyString)}",
                LogCollector.LogLevel.DEBUG
            )
            
            // 重新构建响应（因为responseBody已经被读取）
            return response.newBuilder()
                .body(okhttp3.ResponseBody.create(responseBody?.contentType(), responseBodyString))
                .build()
        }
    }
}
