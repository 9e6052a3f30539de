/*
 * Turns the backend's ApiResult for pre-signing and order placement into PreSigningResult and
 * PlaceOrderResult, and also provides success and error-message helpers. Both parsers first pick a
 * JSON root with resolveDataRoot, which prefers the data object and falls back to parsing
 * decryptedData. They then read fields through stringValue, which tries several key spellings in
 * order. Pre-signing needs all three of its fields or yields null. Order placement needs only the
 * prepay id; it fills the rest with defaults or empty strings, and launchAppPay checks those empty
 * strings later.
 */
package com.syrotro.app.pay

import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object WeChatPayResponseParser {

    /**
     * Both conditions must hold, with the result text compared ignoring case; e.g. code 1 with
     * "SUCCESS" passes, while code 0 with "success" fails.
     */
    fun isSuccess(result: ApiService.ApiResult): Boolean =
        result.code == 1 && result.result.equals("success", ignoreCase = true)

    fun parsePreSigning(result: ApiService.ApiResult): PreSigningResult? {
        // Any missing or blank field returns null rather than a partial result.
        val data = resolveDataRoot(result) ?: return null
        val preEntrustwebId = data.stringValue(
            "preEntrustwebId"
        ) ?: return null
        val miniprogramPath = data.stringValue(
            "miniprogramPath"
        ) ?: return null
        val miniprogramUsername = data.stringValue(
            "miniprogramUsername"
        ) ?: return null

        return PreSigningResult(
            preEntrustwebId = preEntrustwebId,
            miniprogramPath = miniprogramPath,
            miniprogramUsername = miniprogramUsername
        )
    }

    fun parsePlaceOrder(result: ApiService.ApiResult): PlaceOrderResult? {
        val data = resolveDataRoot(result) ?: return null
        // The only required field; camelCase and snake_case are both accepted, and without it no
        // order is produced.
        val outTradeNo = data.stringValue("prepayId", "prepay_id") ?: return null
        // Missing app and merchant ids fall back to fixed values, so these two are never null.
        val appId = data.stringValue("appId", "appid") ?: "YOUR_WECHAT_APP_ID"
        val partnerId = data.stringValue("partnerId", "partnerid", "mchId", "mchid")
            ?: "YOUR_WECHAT_MCH_ID"
        // Empty strings here are what launchAppPay treats as missing and refuses to send.
        val nonceStr = data.stringValue("nonceStr", "noncestr", "nonce_str") ?: ""
        val timeStamp = data.stringValue("timeStamp", "timestamp", "time_stamp") ?: ""
        val sign = data.stringValue("sign", "paySign", "pay_sign") ?: ""
        // signType only appears in the warning text written by resolveAppPackageValue.
        val signType = data.stringValue("signType", "sign_type")
        // APP 调起固定使用 Sign=WXPay；后端 packageStr 多为 JSAPI（prepay_id=…），不可用于 App 支付
        val packageValue = resolveAppPackageValue(data, signType)

        return PlaceOrderResult(
            tradeType = data.stringValue("tradeType", "trade_type"),
            prepayId = outTradeNo,
            appId = appId,
            partnerId = partnerId,
            nonceStr = nonceStr,
            timeStamp = timeStamp,
            sign = sign,
            packageValue = packageValue
        )
    }

    fun failureMessage(result: ApiService.ApiResult): String {
        // Example: a message of "  " with code 500 and requestId "abc" gives
        // 请求失败(code=500)（requestId=abc）.
        val base = result.message.trim().ifBlank { "请求失败(code=${result.code})" }
        return if (result.requestId.isNotBlank()) {
            "$base（requestId=${result.requestId}）"
        } else {
            base
        }
    }

    /** App 支付的 package 固定为 Sign=WXPay；后端给出其他 packageStr 时仅记录警告 */
    private fun resolveAppPackageValue(root: JsonObject, signType: String?): String {
        val explicit = root.stringValue("packageValue", "package", "package_value")
        // equals on a null String? is false, so a missing field falls through to the packageStr
        // check.
        if (explicit.equals("Sign=WXPay", ignoreCase = true)) {
            return "Sign=WXPay"
        }

        // Only packageStr triggers the warning; any other explicit package value is dropped
        // without a log.
        val rawPackageStr = root.stringValue("packageStr")
        if (!rawPackageStr.isNullOrBlank() &&
            !rawPackageStr.equals("Sign=WXPay", ignoreCase = true)
        ) {
            LogCollector.addLog(
                "WeChatPay",
                "后端 packageStr=$rawPackageStr（多为 JSAPI 格式），" +
                    "App 调起将固定使用 Sign=WXPay；" +
                    "paySign 须按 App 规则用 package=Sign=WXPay 生成（signType=${signType.orEmpty()}）",
                LogCollector.LogLevel.WARN
            )
        }
        // Every path returns the same value, so the inputs affect only logging.
        return "Sign=WXPay"
    }

    private fun resolveDataRoot(result: ApiService.ApiResult): JsonObject? {
        // A present data object wins even when decryptedData is also set.
        result.data?.let { return it }
        val decrypted = result.decryptedData
        if (decrypted.isBlank()) return null
        // Malformed JSON, or a non-object such as an array, yields null instead of throwing.
        return try {
            val element: JsonElement = JsonParser.parseString(decrypted)
            if (element.isJsonObject) element.asJsonObject else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Tries the keys in the order given and returns the first usable value, trimmed; e.g.
     * {"appid":" x "} with keys ("appId", "appid") gives "x".
     */
    private fun JsonObject.stringValue(vararg keys: String): String? {
        for (key in keys) {
            // Absent keys and JSON null both skip to the next key.
            val value = get(key)?.takeIf { !it.isJsonNull } ?: continue
            val text = when {
                value.isJsonPrimitive && value.asJsonPrimitive.isString ->
                    value.asJsonPrimitive.asString
                // Numbers are accepted as text, so a numeric value like 42 becomes "42".
                value.isJsonPrimitive && value.asJsonPrimitive.isNumber ->
                    value.asJsonPrimitive.asNumber.toString()
                else -> null
            }
            // Blank strings, booleans, objects and arrays all fall through to the next key.
            if (!text.isNullOrBlank()) return text.trim()
        }
        return null
    }
}
