package com.syrotro.app

import androidx.appcompat.app.AppCompatActivity
import com.syrotro.app.utils.TimeFormatUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PersonalHomeActivity : AppCompatActivity() {

    companion object {
    }

    private fun trimmedStringFromJson(element: com.google.gson.JsonElement?): String {
        val s = element?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString ?: return ""
        return s.trim()
    }

    private fun intFromJson(element: com.google.gson.JsonElement?, fallback: Int = 0): Int {
        if (element == null || !element.isJsonPrimitive) return fallback
        val p = element.asJsonPrimitive
        return when {
            p.isNumber -> p.asInt
            else -> p.asString?.toIntOrNull() ?: fallback
        }
    }

    private fun longFromJson(element: com.google.gson.JsonElement?): Long? {
        if (element == null || !element.isJsonPrimitive) return null
        val p = element.asJsonPrimitive
        return when {
            p.isNumber -> p.asLong
            p.isString -> p.asString.toLongOrNull()
            else -> null
        }
    }

    /**
     * 支持数字时间戳、日期字符串、10位/13位秒/毫秒时间戳字符串，输出 yyyy-MM-dd HH:mm；无法解析的字符串原样返回。
     */
    private fun formatActivityTimeFromJson(element: com.google.gson.JsonElement?): String {
        if (element == null || !element.isJsonPrimitive) return ""
        val p = element.asJsonPrimitive
        return when {
            p.isNumber -> {
                val n = p.asLong
                // Values from 1 to 9999999999 are taken as seconds and scaled to milliseconds, so
                // 1700000000 becomes 1700000000000. Zero, negatives and anything larger are used
                // as milliseconds unchanged.
                val ms = if (n in 1L..9999999999L) n * 1000 else n
                try {
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ms))
                } catch (_: Exception) {
                    ""
                }
            }
            p.isString -> {
                val s = p.asString?.trim() ?: return ""
                if (s.isEmpty()) return ""
                try {
                    val date = when {
                        // The "T" check runs first, so an ISO-style string never reaches the
                        // space-separated pattern.
                        s.contains("T") -> SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(s)
                        s.contains(":") && s.contains(" ") -> SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(s)
                        // Only all-digit strings of exactly 10 (seconds) or 13 (milliseconds)
                        // characters count as timestamps. Other lengths fall through and are
                        // returned as written.
                        s.length == 10 && s.all { it.isDigit() } -> Date(s.toLong() * 1000)
                        s.length == 13 && s.all { it.isDigit() } -> Date(s.toLong())
                        else -> null
                    }
                    // Text that matches no rule is shown as received rather than blanked.
                    if (date != null) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date) else s
                } catch (_: Exception) {
                    s
                }
            }
            else -> ""
        }
    }

    private fun formatActivityCostFromJson(element: com.google.gson.JsonElement?): String {
        if (element == null || !element.isJsonPrimitive) return ""
        val p = element.asJsonPrimitive
        return when {
            p.isNumber -> {
                val d = p.asDouble
                // Whole numbers drop the decimals and others keep two places, so 12.0 gives "12"
                // and 12.5 gives "12.50".
                if (d == d.toLong().toDouble()) d.toLong().toString() else String.format(Locale.getDefault(), "%.2f", d)
            }
            p.isString -> p.asString?.trim()?.takeIf { it.isNotEmpty() } ?: ""
            else -> ""
        }
    }

    private fun regNamesFromJson(obj: com.google.gson.JsonObject): List<String> {
        // The first key holding an array wins. An empty array there still stops the lookup, so the
        // later keys are never read.
        val arr = obj.get("registraList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: obj.get("registraStr")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: obj.get("signUpUserList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return emptyList()
        val list = mutableListOf<String>()
        for (el in arr) {
            when {
                el.isJsonObject -> {
                    val o = el.asJsonObject
                    // Falls back from nickname to userName to name. Entries with none of them are
                    // skipped.
                    val n = trimmedStringFromJson(o.get("nickname")).ifEmpty {
                        trimmedStringFromJson(o.get("userName"))
                    }.ifEmpty { trimmedStringFromJson(o.get("name")) }
                    if (n.isNotEmpty()) list.add(n)
                }
                el.isJsonPrimitive && el.asJsonPrimitive.isString -> {
                    val n = el.asJsonPrimitive.asString?.trim()
                    if (!n.isNullOrEmpty()) list.add(n)
                }
            }
        }
        return list
    }

    private fun parseCommentItem(obj: com.google.gson.JsonObject, parentIdArg: Long? = null): ProfileActivityCommentItem {
        // An explicit parentIdArg always overrides the JSON value.
        val parentId =
            parentIdArg
                ?: longFromJson(obj.get("parentId"))
                ?: intFromJson(obj.get("parentId"), 0).toLong().takeIf { it != 0L }
        val id = longFromJson(obj.get("id"))
            ?: intFromJson(obj.get("id"), 0).toLong().takeIf { it != 0L }
        val nickname = trimmedStringFromJson(obj.get("nickname")).ifEmpty { "用户" }
        val profilePic = trimmedStringFromJson(obj.get("profilePicture")).takeIf { it.isNotEmpty() }
        val contentRaw = trimmedStringFromJson(obj.get("context"))
        // "context" is preferred, and "content" is read only when it is blank.
        val content = if (contentRaw.isNotEmpty()) contentRaw else trimmedStringFromJson(obj.get("content"))
        val time = TimeFormatUtils.commentTimeFromJson(obj)
        val area = trimmedStringFromJson(obj.get("area")).takeIf { it.isNotEmpty() }
        return ProfileActivityCommentItem(id, parentId, nickname, profilePic, content, time, area)
    }
}
