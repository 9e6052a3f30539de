package com.syrotro.app.network

import com.syrotro.app.auth.TokenRefreshManager
import com.syrotro.app.utils.LogCollector
import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Request functions for comments, circles, goods, popups and payments, plus the shared
// encrypted request flow that retries after a token refresh.
object ApiService {
    private const val TAG = "ApiService"
    private const val BASE_URL = "https://api.example"

    suspend fun requestDelComment(commentId: Long, accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "delComment 请求 commentId=$commentId, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>("commentId" to commentId)
        // The token travels both in params and, through the last argument, to the request flow. It
        // is left out of params when null or empty.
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
        val params = mutableMapOf<String, Any?>("commentId" to commentId, "circleId" to circleId, "parentId" to parentId, "userId" to userId)
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(ApiEndpoint.REMAINING_COMMENT, mapOf("params" to params), accessToken)
    }

    /**
     * range defaults to 2, and lng and lat default to empty strings when the caller has no
     * position.
     */
    suspend fun requestReleaseCircle(context: String, activityImg: String, range: Int = 2, lng: String = "", lat: String = "", accessToken: String? = null): ApiResult {
        // Only the lengths of the text and image are logged, not their content.
        LogCollector.addLog(TAG, "release 请求，context长度=${context.length}, activityImg长度=${activityImg.length}, range=$range, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>("context" to context, "activityImg" to activityImg, "range" to range, "lng" to lng, "lat" to lat)
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(ApiEndpoint.RELEASE_CIRCLE, mapOf("params" to params), accessToken)
    }

    /**
     * This runs on Dispatchers.IO because execute() blocks the thread until the response arrives.
     */
    suspend fun requestCommonUpload(fileBytes: ByteArray, filename: String = "image.jpg", mimeType: String = "image/jpeg", accessToken: String? = null): ApiResult = withContext(Dispatchers.IO) {
        val endpoint = "/api/file/common-upload"
        var attempted = false
        // The loop runs at most twice: attempted permits one retry, and only after a 401 whose
        // re-login returned a non-empty credential.
        while (true) {
            try {
                // The key is read again on each pass of the loop. An empty key ends the call
                // before any network I/O.
                val resolvedSharedKey = ApiSecurityConfig.resolveSharedKeyUtf8OrEmpty()
                if (resolvedSharedKey.isEmpty()) {
                    LogCollector.addLog(TAG, "common-upload 缺少 init/session 已下发密钥", LogCollector.LogLevel.ERROR)
                    return@withContext ApiResult(success = false, message = "缺少服务端密钥，请重新进入应用完成会话同步")
                }
                val bodyBytes = fileBytes.toRequestBody(mimeType.toMediaTypeOrNull())
                val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", filename, bodyBytes).build()
                val request = Request.Builder().url("$BASE_URL$endpoint").post(requestBody).addHeader("sharedKey", resolvedSharedKey).addHeader("appId", ApiSecurityConfig.APP_ID_DEFAULT).apply { if (!accessToken.isNullOrEmpty()) addHeader("accessToken", accessToken) }.build()
                okHttpClient.newCall(request).execute().use { response ->
                    val responseBody = response.body.string()
                    LogCollector.addLog(TAG, "common-upload 响应: code=${response.code}, success=${response.isSuccessful}", LogCollector.LogLevel.INFO)
                    if (!response.isSuccessful) {
                        // A second 401, or a 401 where re-login gave nothing usable, falls through
                        // to the failure result below.
                        if (response.code == 401 && !attempted) {
                            attempted = true
                            LogCollector.addLog(TAG, "common-upload 401，尝试自动重新认证", LogCollector.LogLevel.WARN)
                            val refreshed = TokenRefreshManager.doMiniProgramLoginForUpload()
                            if (!refreshed.isNullOrEmpty()) {
                                LogCollector.addLog(TAG, "common-upload 已重新获取凭证，将重试上传", LogCollector.LogLevel.INFO)
                                // Yielding null from use closes this response, and the elvis below
                                // then continues the loop with a freshly built request.
                                return@use null
                            }
                        }
                        return@withContext ApiResult(false, "请求失败: ${response.code}", response.code)
                    }
                    return@withContext try {
                        val jsonObj = gson.fromJson(responseBody, JsonObject::class.java)
                        // A body with no "code" field reads as 0, so it counts as success just as
                        // 20000 does.
                        val code = jsonObj?.get("code")?.asInt ?: 0
                        val msg = jsonObj?.get("msg")?.asString ?: "unknown"
                        ApiResult(code == 20000 || code == 0, msg, code, jsonObj)
                    } catch (e: Exception) {
                        LogCollector.addLog(TAG, "common-upload 解析异常: ${e.message}", LogCollector.LogLevel.WARN)
                        // A body that cannot be parsed as a JSON object still returns success,
                        // with the raw text as message and no data.
                        ApiResult(true, responseBody, 0, null)
                    }
                } ?: continue
            } catch (e: IOException) {
                LogCollector.addLog(TAG, "common-upload IO 异常: ${e.message}", LogCollector.LogLevel.ERROR)
                return@withContext ApiResult(false, "上传异常: ${e.message}", -1)
            } catch (e: Exception) {
                LogCollector.addLog(TAG, "common-upload 异常: ${e.message}", LogCollector.LogLevel.ERROR)
                return@withContext ApiResult(false, "上传异常: ${e.message}", -1)
            }
        }
    }

    /**
     * Returns the first primitive value among url, path, filePath and data, in that order, as a
     * string. Objects, arrays, JSON null and absent fields are skipped, and null comes back when
     * none match or there is no data.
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
        // With no token, the request still sends an empty map under "params".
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

    suspend fun requestPayPreSigning(goodsId: Int, client: Int = 2, accessToken: String? = null): ApiResult {
        // Pay params carry only goodsId and client. The token is passed on separately and never
        // added to this map, so the log below does not print it.
        val params = buildPayRequestParams(goodsId, client)
        LogCollector.addLog(TAG, "preSigning 请求 params=$params, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        return performEncryptedRequest(ApiEndpoint.PAY_PRE_SIGNING, mapOf("params" to params), accessToken)
    }

    suspend fun requestPayPlaceOrder(goodsId: Int, client: Int = 2, accessToken: String? = null): ApiResult {
        val params = buildPayRequestParams(goodsId, client)
        LogCollector.addLog(TAG, "placeOrder 请求 params=$params, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        return performEncryptedRequest(ApiEndpoint.PAY_PLACE_ORDER, mapOf("params" to params), accessToken)
    }

    private fun buildPayRequestParams(goodsId: Int, client: Int): Map<String, Any?> {
        return mapOf("goodsId" to goodsId, "client" to client)
    }

    // On code 40001 refreshes the access token once and repeats the request with the new token.
    private suspend fun performEncryptedRequest(endpoint: ApiEndpoint, businessParams: Map<String, Any?>, accessToken: String? = null): ApiResult {
        val firstResult = executeEncryptedRequestOnce(endpoint, businessParams, accessToken)
        // Refresh is tried only for code 40001, and only when shouldAttemptTokenRefresh agrees.
        if (firstResult.code != 40001 || !shouldAttemptTokenRefresh(endpoint, accessToken, businessParams)) {
            return firstResult
        }

        LogCollector.addLog(TAG, "会话过期，尝试 refreshToken 后重试", LogCollector.LogLevel.WARN)
        // If refresh yields no token, the original 40001 result is returned unchanged.
        val newAccessToken = TokenRefreshManager.refreshAndGetAccessToken() ?: return firstResult
        val newParams = replaceAccessTokenInParams(businessParams, newAccessToken)
        val headerToken = resolveHeaderAccessToken(accessToken, businessParams, newAccessToken)
        // The second attempt calls executeEncryptedRequestOnce directly, so a repeated 40001 is
        // returned rather than refreshed again.
        return executeEncryptedRequestOnce(endpoint, newParams, headerToken)
    }

}
