/*
 * Turns a decrypted JSON string into a list of popup records, accepting several payload shapes.
 * parseList parses the root and finds the array: it uses the root itself if it is an array, or
 * asks extractArray to search a wrapper object. Each array element goes through toPopupItem, which
 * reads fields with the lenient typed helpers below. Unusable input gives an empty list rather
 * than an exception.
 */
package com.syrotro.app.popup

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * 弹窗模块：解密后 content 的 JSON 中单条弹窗数据模型。
 */
data class PopupItem(
    val popupId: Long,
    val type: Int,
    val title: String = "",
    val content: String = "",
    val btnText: String = "",
    val btnImage: String = "",
    val popupImage: String = "",
    val jumpUrl: String = ""
) {
    companion object {
        /**
         * 从解密后的消息 content（String）中解析为弹窗列表。
         * 兼容 JSON 数组或 JSON 对象中的 records / data / list / rows；单条对象时包装为列表。
         * 解析失败返回空列表。
         */
        fun parseList(decryptedJson: String): List<PopupItem> {
            // Blank input returns early without reaching Gson.
            if (decryptedJson.isBlank()) return emptyList()
            // runCatching turns malformed JSON into an empty list; the inner `return emptyList()`
            // exits parseList itself, because runCatching is inline.
            return runCatching {
                val root = Gson().fromJson(decryptedJson, JsonElement::class.java) ?: return emptyList()
                // A primitive root such as `42` matches neither branch and yields an empty list.
                val arr = when {
                    root.isJsonArray -> root.asJsonArray
                    root.isJsonObject -> root.asJsonObject.extractArray()
                    else -> null
                } ?: return emptyList()
                arr.mapNotNull { el ->
                    if (!el.isJsonObject) return@mapNotNull null
                    el.asJsonObject.toPopupItem()
                }
            }.getOrElse { emptyList() }
        }

        private fun JsonObject.extractArray(): JsonArray? {
            val keys = listOf("records", "data", "list", "rows")
            // Keys are tried in this order and the first array found wins. For example,
            // `{"data":{"rows":[...]}}` recurses into data and returns rows. A nested object with
            // no array falls through to the next key.
            for (k in keys) {
                val v = get(k) ?: continue
                when {
                    v.isJsonArray -> return v.asJsonArray
                    v.isJsonObject -> v.asJsonObject.extractArray()?.let { return it }
                }
            }
            // 当前对象本身可能即为单条（含 popupId）
            if (has("popupId")) {
                // This point is reached only when no key held an array. For example,
                // `{"popupId":5,"data":"x"}` becomes a one-element array containing the object
                // itself.
                return JsonArray().apply { add(this@extractArray) }
            }
            return null
        }

        private fun JsonObject.toPopupItem(): PopupItem? {
            // popupId is mandatory; type falls back to 1 when it is missing or unparseable.
            val popupId = longValue("popupId") ?: return null
            val type = intValue("type") ?: 1
            return PopupItem(
                popupId = popupId,
                type = type,
                title = stringValue("title").orEmpty(),
                content = stringValue("content").orEmpty(),
                btnText = stringValue("btnText").orEmpty(),
                btnImage = stringValue("btnImage").orEmpty(),
                popupImage = stringValue("popupImage").orEmpty(),
                jumpUrl = stringValue("jumpUrl").orEmpty()
            )
        }

        private fun JsonObject.stringValue(key: String): String? {
            val el = get(key) ?: return null
            if (!el.isJsonPrimitive) return null
            val p = el.asJsonPrimitive
            return when {
                p.isString -> p.asString
                // Numbers are rendered as text. Booleans and nulls give null, which the caller
                // turns into "".
                p.isNumber -> p.asNumber.toString()
                else -> null
            }
        }

        private fun JsonObject.intValue(key: String): Int? {
            val el = get(key) ?: return null
            if (!el.isJsonPrimitive) return null
            val p = el.asJsonPrimitive
            return when {
                p.isNumber -> p.asInt
                // String-encoded numbers are trimmed first, so " 3 " gives 3, while "abc" gives
                // null.
                p.isString -> p.asString.trim().toIntOrNull()
                else -> null
            }
        }

        private fun JsonObject.longValue(key: String): Long? {
            val el = get(key) ?: return null
            if (!el.isJsonPrimitive) return null
            val p = el.asJsonPrimitive
            return when {
                p.isNumber -> p.asLong
                // Accepts ids sent either as JSON numbers or as numeric strings, e.g. "1024".
                p.isString -> p.asString.trim().toLongOrNull()
                else -> null
            }
        }
    }
}
