/*
 * Parses the user identity from login or user-info JSON and stores the user id and uNumber in
 * static fields on DynamicDetailActivity, which serve as shared global state. ensureLoaded checks
 * those fields. When either one is missing, it fetches user info on the IO dispatcher and passes
 * the decrypted JSON through applyFromUserInfoJson. Both parse paths return the parsed id, or null
 * on blank, unparseable or id-less input, and they log failures instead of throwing.
 */
package com.syrotro.app.utils

import com.syrotro.app.DynamicDetailActivity
import com.syrotro.app.network.ApiService
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 当前登录用户上下文（userId + uNumber）。
 */
object CurrentUserContext {

    /** 从登录返回的 data 对象设置 userId + uNumber */
    fun applyFromLoginDataJson(loginDataJson: String): Int? {
        if (loginDataJson.isBlank()) return null
        return try {
            val obj = Gson().fromJson(loginDataJson, JsonObject::class.java)
            // Falls back to id when userId is absent or unparseable, so {"id":"42"} yields 42.
            val userId = parseUserId(obj.get("userId")) ?: parseUserId(obj.get("id")) ?: return null
            applyUserId(userId)
            applyUnumber(obj.get("uNumber"))
            userId
        } catch (e: Exception) {
            LogCollector.addLog("CurrentUser", "解析登录数据 userId 异常: ${e.message}", LogCollector.LogLevel.WARN)
            null
        }
    }

    /** 从 getUserInfo 解密后的 JSON 解析并设置 currentUserId + uNumber */
    fun applyFromUserInfoJson(decryptedJson: String): Int? {
        if (decryptedJson.isBlank()) return null
        return try {
            var obj = Gson().fromJson(decryptedJson, JsonObject::class.java)
            // Accepts both a wrapped {"data":{...}} response and a bare user object.
            if (obj.has("data") && obj.get("data").isJsonObject) {
                obj = obj.getAsJsonObject("data")
            }
            val userId = parseUserId(obj.get("userId")) ?: return null
            applyUserId(userId)
            obj.get("nickname")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                ?.let { DynamicDetailActivity.currentUserNicknameForLike = it }
            applyUnumber(obj.get("uNumber"))
            // Receives the full original JSON, not the unwrapped data object.
            MinorModeStore.syncFromUserInfoJson(decryptedJson)
            LogCollector.addLog(
                "CurrentUser",
                "已设置 currentUserId=$userId, uNumber=${DynamicDetailActivity.currentUserUnumberForChat}",
                LogCollector.LogLevel.INFO
            )
            userId
        } catch (e: Exception) {
            LogCollector.addLog("CurrentUser", "解析 getUserInfo 异常: ${e.message}", LogCollector.LogLevel.ERROR)
            null
        }
    }

    /** 若尚未加载用户身份（含 uNumber），请求 getUserInfo 并写入全局变量 */
    suspend fun ensureLoaded(accessToken: String): Boolean {
        val hasUserId = DynamicDetailActivity.currentUserIdForDelete != null
        val hasUnumber = !DynamicDetailActivity.currentUserUnumberForChat.isNullOrBlank()
        // Returns false when the user is already loaded, so true only means that this call parsed
        // a user id.
        if (hasUserId && hasUnumber) return false
        val result = withContext(Dispatchers.IO) {
            ApiService.requestGetUserInfo(accessToken)
        }
        if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
            return applyFromUserInfoJson(result.decryptedData) != null
        }
        LogCollector.addLog("CurrentUser", "ensureLoaded 失败: code=${result.code}", LogCollector.LogLevel.WARN)
        return false
    }

    private fun parseUserId(el: JsonElement?): Int? {
        if (el == null || !el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        // Numbers are read with asInt and strings with toIntOrNull, so "abc" gives null.
        return if (p.isNumber) p.asInt else p.asString?.toIntOrNull()
    }

    private fun applyUserId(userId: Int) {
        // Zero or negative ids are not stored, but the callers still return them.
        if (userId > 0) DynamicDetailActivity.currentUserIdForDelete = userId
    }

    private fun applyUnumber(el: JsonElement?) {
        if (el == null || !el.isJsonPrimitive) return
        // A blank or whitespace-only value leaves the previous uNumber in place.
        el.asJsonPrimitive.asString?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { DynamicDetailActivity.currentUserUnumberForChat = it }
    }
}
