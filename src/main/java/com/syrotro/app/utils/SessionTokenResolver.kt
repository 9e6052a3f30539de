package com.syrotro.app.utils

import android.app.Activity
import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject

/** 取 access token：session → Intent extra。 */
object SessionTokenResolver {

    /**
     * Session token wins over the Intent extra, and a blank value counts as missing. The extra is
     * read only when context is an Activity. Missing everywhere gives "".
     */
    fun resolve(context: Context, intentExtraKey: String = "access_token"): String {
        SessionStore.getAccessToken(context)?.takeIf { it.isNotBlank() }?.let { return it }
        (context as? Activity)?.intent?.getStringExtra(intentExtraKey)?.takeIf { it.isNotBlank() }?.let { return it }
        return ""
    }

    /** session 中没有 token 时，从 loginData JSON 的 `accessToken` 字段取；都没有时为 ""。 */
    fun resolveFromLoginDataJson(
        context: Context,
        loginDataJson: String?
    ): String {
        SessionStore.getAccessToken(context)?.takeIf { it.isNotBlank() }?.let { return it }
        if (loginDataJson.isNullOrBlank()) return ""
        // Malformed JSON or a non-primitive accessToken gives "".
        return runCatching {
            val obj = Gson().fromJson(loginDataJson, JsonObject::class.java)
            obj.get("accessToken")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
        }.getOrNull()?.takeIf { it.isNotBlank() }.orEmpty()
    }
}
