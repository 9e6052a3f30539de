package com.syrotro.app.network

import com.syrotro.app.utils.EncryptionManager
import com.syrotro.app.utils.LogCollector
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object ApiService {
    private val gson = Gson()

    /**
     * Makes one encrypted call with a freshly generated key and IV, and turns any thrown exception
     * into ApiResult.Error. The same key and IV are handed to sendRequest because the response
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

                val encryptionParams = EncryptionManager.generateEncryptionParams()
                val encryptedData = EncryptionManager.aesEncrypt(gson.toJson(businessData), EncryptionManager.hexToBytes(encryptionParams.symmetricKey), EncryptionManager.hexToBytes(encryptionParams.symmetricIv))
                val encryptedRequest = mapOf("data" to encryptedData)
                // The header never carries the caller's token itself. It carries the token from
                // the encryption params, and only when one was supplied.
                val resolvedAccessToken = resolveHeaderAccessToken(accessToken, businessData, encryptionParams.accessToken)

                sendRequest(endpoint = endpoint.path, jsonBody = gson.toJson(encryptedRequest), keyHex = encryptionParams.symmetricKey, ivHex = encryptionParams.symmetricIv, accessToken = resolvedAccessToken)
            }
        } catch (e: Exception) {
            LogCollector.addLog("ApiService", "加密流程失败: ${e.message}", LogCollector.LogLevel.ERROR)
            ApiResult.Error(e.message ?: "未知错误")
        }
    }

    private fun shouldAttemptTokenRefresh(
        endpoint: ApiEndpoint,
        accessToken: String?,
        businessData: Map<String, Any?>
    ): Boolean {
        // A refresh-token call never triggers a refresh, whatever tokens it carries.
        val isRefreshTokenRequest = endpoint == ApiEndpoint.REFRESH_TOKEN
        if (isRefreshTokenRequest) {
            return false
        }

        return !accessToken.isNullOrBlank() || hasAccessTokenInParams(businessData)
    }

    private fun hasAccessTokenInParams(businessData: Map<String, Any?>): Boolean {
        // Only businessData["params"]["accessToken"] is checked. Any non-null value counts, even a
        // blank string.
        val params = businessData["params"] as? Map<*, *> ?: return false
        return params["accessToken"] != null
    }

    private fun resolveHeaderAccessToken(
        accessToken: String?,
        businessData: Map<String, Any?>,
        encryptedAccessToken: String?
    ): String? {
        // Either source of a caller token gives the same result, encryptedAccessToken. Null is
        // returned only when neither source is present.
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
        // Only values that are maps are rewritten. A top-level "accessToken" key, and lists, are
        // left unchanged. Within a branch, the first map that holds the key gets the new token and
        // the search stops descending. Every other value is kept as is.
        return businessData.mapValues { (_, value) ->
            when (value) {
                is Map<*, *> -> {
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

    private fun sendRequest(endpoint: String, jsonBody: String, keyHex: String, ivHex: String, accessToken: String? = null): ApiResult {
        val url = "https://service.example$endpoint"

        return try {
            val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
            val requestBuilder = Request.Builder().url(url).post(requestBody)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "Android-App/1.0")

            // 以 `Authorization: Bearer` 和 `accessToken` 两种请求头同时携带 accessToken
            if (!accessToken.isNullOrEmpty()) {
                requestBuilder.addHeader("Authorization", "Bearer $accessToken")
                requestBuilder.addHeader("accessToken", accessToken)
                LogCollector.addLog("ApiService", "已添加鉴权头: Authorization + accessToken", LogCollector.LogLevel.DEBUG)
            }

            val request = requestBuilder.build()

            LogCollector.addLog("ApiService", "正在发送POST请求到: $url", LogCollector.LogLevel.INFO)

            val response = getClient().newCall(request).execute()
            if (!response.isSuccessful) {
                val errorBody = response.body?.string() ?: "无错误信息"
                LogCollector.addLog("ApiService", "请求失败: HTTP ${response.code} - ${response.message}", LogCollector.LogLevel.ERROR)
                LogCollector.addLog("ApiService", "错误响应: $errorBody", LogCollector.LogLevel.ERROR)
                // Non-2xx responses never reach body parsing. The caller sees only the status code
                // and message.
                return ApiResult.Error("HTTP ${response.code}: ${response.message}")
            }

            val body = response.body ?: return ApiResult.Error("响应体为空")
            // use closes the response body once it has been read.
            body.use {
                val responseBody = it.string()
                LogCollector.addLog("ApiService", "请求成功: HTTP ${response.code}", LogCollector.LogLevel.SUCCESS)
                LogCollector.addLog(
                    "ApiService",
                    "原始响应: ${summarizeForLog(responseBody)}",
                    LogCollector.LogLevel.DEBUG
                )

                return try {
                    // A missing code becomes -1. Because "message" is read before "msg", "message"
                    // wins when both exist. A body that is empty, not JSON, or holds a non-numeric
                    // code throws here and is reported as a JSON parse error.
                    val jsonResponse = gson.fromJson(responseBody, JsonObject::class.java)
                    val code = jsonResponse.get("code")?.asInt ?: -1
                    val msg = jsonResponse.get("message")?.asString ?: jsonResponse.get("msg")?.asString ?: ""
                    val requestId = jsonResponse.get("requestId")?.asString ?: ""
                    val result = jsonResponse.get("result")?.asString ?: ""

                    LogCollector.addLog("ApiService", "响应码: $code",
                        if (code == 0 || code == 1) LogCollector.LogLevel.SUCCESS else LogCollector.LogLevel.WARN)
                    if (code == 40001) LogCollector.addLog("ApiService", "会话过期", LogCollector.LogLevel.WARN)
                    LogCollector.addLog("ApiService", "消息: $msg", LogCollector.LogLevel.INFO)
                    if (requestId.isNotEmpty()) LogCollector.addLog("ApiService", "请求ID: $requestId", LogCollector.LogLevel.INFO)

                    // 处理data字段：可能是字符串、JSON对象或其他类型
                    val dataElement = jsonResponse.get("data")
                    if (dataElement != null && !dataElement.isJsonNull) {
                        LogCollector.addLog("ApiService", "data字段存在", LogCollector.LogLevel.INFO)

                        // 检查data是否是字符串类型（可能是加密数据）
                        if (dataElement.isJsonPrimitive && dataElement.asJsonPrimitive.isString) {
                            val encryptedData = dataElement.asString
                            // An empty string, or the literal text "null", skips decryption. It
                            // ends in a Success with no data object.
                            if (encryptedData.isNotEmpty() && encryptedData != "null") {

                                LogCollector.addLog("ApiService", "步骤8: 解密响应数据", LogCollector.LogLevel.INFO)
                                try {
                                    val decryptedData = EncryptionManager.aesDecrypt(
                                        encryptedData,
                                        EncryptionManager.hexToBytes(keyHex),
                                        EncryptionManager.hexToBytes(ivHex)
                                    )
                                    LogCollector.addLog("ApiService", "解密成功", LogCollector.LogLevel.SUCCESS)
                                    LogCollector.addLog("ApiService", "解密后数据: $decryptedData", LogCollector.LogLevel.DEBUG)

                                    // A decrypted object is used directly, and an array is wrapped
                                    // as {"list": [...]}. A primitive or non-JSON text gives a
                                    // null object, but the raw decrypted text is still returned.
                                    val decryptedJson = try {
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
                                    return ApiResult.Success(code, msg, requestId, result, decryptedJson, responseBody, decryptedData)
                                } catch (e: Exception) {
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
                    ApiResult.Success(code, msg, requestId, result, null, responseBody)
                } catch (e: Exception) {
                    LogCollector.addLog("ApiService", "JSON解析失败: ${e.message}", LogCollector.LogLevel.ERROR)
                    ApiResult.Error("JSON解析失败: ${e.message}")
                }
            }
        } catch (e: IOException) {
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
        // A JSON object is returned as is. Any other element, including an unencrypted string, is
        // wrapped under "value", so 5 becomes {"value": 5}.
        return try {
            when {
                dataElement.isJsonObject -> {
                    LogCollector.addLog("ApiService", "data字段是JSON对象", LogCollector.LogLevel.INFO)
                    ApiResult.Success(code, msg, requestId, result, dataElement.asJsonObject, responseBody)
                }
                else -> {
                    LogCollector.addLog("ApiService", "data字段类型: ${dataElement.javaClass.simpleName}", LogCollector.LogLevel.INFO)
                    // 将原始数据包装为对象
                    val wrapperObj = JsonObject()
                    wrapperObj.add("value", dataElement)
                    ApiResult.Success(code, msg, requestId, result, wrapperObj, responseBody)
                }
            }
        } catch (e: Exception) {
            LogCollector.addLog("ApiService", "处理data字段失败: ${e.message}", LogCollector.LogLevel.ERROR)
            // A failure here still returns Success, with no data object, because the response
            // envelope was already valid.
            ApiResult.Success(code, msg, requestId, result, null, responseBody)
        }
    }
}
