/*
 * Reads an experience duration from a user-info JSON object and turns it into Chinese day, hour
 * and minute text. Numeric seconds are tried first. If none parse, the raw text is returned.
 */
package com.syrotro.app.utils

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * 从用户信息 JSON 根节点解析体验时长，并格式化为展示文本。
 */
object UserExperienceDurationFormatter {

    fun formatFromUserInfoRoot(root: JsonObject): String? {
        // Keys are tried in a fixed order: numeric values of experienceDuration, duration and
        // experienceTime first, then digit strings under experienceDuration and duration only. The
        // first hit wins.
        val seconds: Long? = primitiveOf(root.get("experienceDuration"))?.takeIf { it.isNumber }?.asLong
            ?: primitiveOf(root.get("duration"))?.takeIf { it.isNumber }?.asLong
            ?: primitiveOf(root.get("experienceTime"))?.takeIf { it.isNumber }?.asLong
            ?: primitiveOf(root.get("experienceDuration"))?.asString?.toLongOrNull()
            ?: primitiveOf(root.get("duration"))?.asString?.toLongOrNull()

        if (seconds != null) {
            // Example: 90061 seconds gives 1 day, (90061 % 86400) / 3600 = 1 hour and (90061 %
            // 3600) / 60 = 1 minute. Leftover seconds are dropped.
            val days = seconds / 86400
            val hours = (seconds % 86400) / 3600
            val minutes = (seconds % 3600) / 60
            return when {
                days > 0 -> "${days}天${hours}小时${minutes}分钟"
                hours > 0 -> "${hours}小时${minutes}分钟"
                else -> "${minutes}分钟"
            }
        }

        // 无法解析为秒数时，直接使用接口返回的原始文本
        val text = primitiveOf(root.get("experienceDuration"))?.asString
            ?: primitiveOf(root.get("duration"))?.asString
            ?: primitiveOf(root.get("experienceTime"))?.asString
        // A blank or absent raw value yields null.
        return text?.takeIf { it.isNotBlank() }
    }

    private fun primitiveOf(element: JsonElement?): JsonPrimitive? {
        if (element == null || !element.isJsonPrimitive) return null
        return element.asJsonPrimitive
    }
}
