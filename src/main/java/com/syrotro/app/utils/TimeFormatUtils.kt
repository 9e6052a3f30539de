/*
 * Turns JSON time fields and time strings into epoch millis, then into display text.
 * timeRawFromJson picks the first usable value from a key list. parseTimeToMillis accepts
 * digit-only timestamps or three date patterns, read in the device default time zone and locale.
 * Each format method goes through parseTimeToDate and falls back to formatRawTimeFallback when
 * parsing fails. "Now" and calendar days come from the system clock at call time, so the same
 * input yields different text as time passes.
 */
package com.syrotro.app.utils

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 时间字符串按设备默认时区解析后再算相对时间。
 */
object TimeFormatUtils {

    /**
     * Order is priority: when several keys are present, commentTime beats createTime, and so on
     * down the list.
     */
    private val commentTimeKeys = arrayOf(
        "commentTime", "createTime", "updateTime",
        "msgTime", "time", "gmtCreate",
    )

    fun commentTimeFromJson(obj: JsonObject): String? =
        timeRawFromJson(obj, *commentTimeKeys)

    /** 从 JSON 时间字段中取第一个非空值。 */
    fun timeRawFromJson(obj: JsonObject, vararg keys: String): String? {
        for (k in keys) {
            val raw = timeRawFromElement(obj.get(k))
            if (!raw.isNullOrEmpty()) return raw
        }
        return null
    }

    /** 字符串去空白后返回；正数时间戳转数字串。 */
    fun timeRawFromElement(el: JsonElement?): String? {
        if (el == null || !el.isJsonPrimitive) return null
        val v = el.asJsonPrimitive
        return when {
            v.isString -> v.asString.trim().takeIf { it.isNotEmpty() }
            // Zero and negative numbers count as missing, so timeRawFromJson moves on to the next
            // key.
            v.isNumber -> v.asLong.takeIf { it > 0L }?.toString()
            else -> null
        }
    }

    fun parseTimeToDate(timeStr: String): Date? {
        val ms = parseTimeToMillis(timeStr)
        // Because 0 is the "unparseable" result of parseTimeToMillis, it maps to null here.
        return if (ms > 0) Date(ms) else null
    }

    /** 解析 `2026-07-02T01:22:01` / `yyyy-MM-dd HH:mm` / 毫秒 / 秒时间戳，无法解析返回 0。 */
    fun parseTimeToMillis(timeStr: String): Long {
        val s = timeStr.trim()
        if (s.isEmpty()) return 0L

        // For example, "1700000000" is read as seconds and "1700000000000" as millis. A digit
        // string too long for Long gives 0.
        if (s.all { it.isDigit() }) {
            val n = s.toLongOrNull() ?: return 0L
            return normalizeEpochMillis(n)
        }

        // This drops fractional seconds and a trailing Z, so "2024-05-01T10:00:00.123Z" becomes
        // "2024-05-01T10:00:00". That value is then read in the default zone, not UTC.
        val clean = s
            .substringBefore(".")
            .substringBefore("Z")
            .trim()

        // SimpleDateFormat.parse(String) ignores trailing text, so the patterns with seconds come
        // before the minutes-only one to keep the seconds.
        val formats = arrayOf(
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
        )
        for (f in formats) {
            try {
                val d = SimpleDateFormat(f, Locale.getDefault()).parse(clean)
                if (d != null) return d.time
            } catch (_: Exception) {
            }
        }
        return 0L
    }

    /** 展示用相对/日历时间。 */
    fun formatCommentTimeDisplay(timeStr: String?): String {
        // Blank input shows "刚刚" here, while the other formatters return "".
        if (timeStr.isNullOrBlank()) return "刚刚"
        val date = parseTimeToDate(timeStr) ?: return formatRawTimeFallback(timeStr)
        return formatRelativeOrCalendar(date)
    }

    /** 相对时间（天/小时/分钟前）。 */
    fun formatTimeAgo(timeStr: String?): String {
        if (timeStr.isNullOrBlank()) return ""
        val date = parseTimeToDate(timeStr) ?: return ""
        val diff = System.currentTimeMillis() - date.time
        // Future times show a date rather than a negative count.
        if (diff < 0L) return SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(date)
        // Integer division truncates: 47 hours gives 1 day, and 59 minutes gives 0 hours, so the
        // result is "59分钟前".
        val days = diff / (1000 * 60 * 60 * 24)
        val hours = diff / (1000 * 60 * 60)
        val minutes = diff / (1000 * 60)
        return when {
            days > 0 -> "${days}天前"
            hours > 0 -> "${hours}小时前"
            minutes > 0 -> "${minutes}分钟前"
            else -> "刚刚"
        }
    }

    /**
     * 私信气泡：`今天 HH:mm` / `昨天 HH:mm` / 同年 `MM-dd HH:mm` / 其它 `yyyy-MM-dd HH:mm`。
     */
    fun formatChatBubbleTime(timeStr: String?): String {
        if (timeStr.isNullOrBlank()) return ""
        val date = parseTimeToDate(timeStr) ?: return formatRawTimeFallback(timeStr)
        return formatChatBubbleTimeFromDate(date)
    }

    fun formatChatBubbleTimeFromDate(date: Date): String {
        val now = Calendar.getInstance()
        val target = Calendar.getInstance().apply { time = date }
        val hm = SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)

        if (now.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)
        ) {
            return "今天 $hm"
        }
        // Yesterday is found by subtracting one day from now, so on Jan 1 it correctly matches Dec
        // 31 of the previous year.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        if (yesterday.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
            yesterday.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)
        ) {
            return "昨天 $hm"
        }
        val datePart = if (now.get(Calendar.YEAR) == target.get(Calendar.YEAR)) {
            SimpleDateFormat("MM-dd", Locale.getDefault()).format(date)
        } else {
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)
        }
        return "$datePart $hm"
    }

    /** 系统通知绝对时间 */
    fun formatSystemNoticeTime(timeStr: String?): String {
        if (timeStr.isNullOrBlank()) return ""
        val date = parseTimeToDate(timeStr) ?: return formatRawTimeFallback(timeStr)
        return formatSystemNoticeTimeFromDate(date)
    }

    fun formatSystemNoticeTimeFromDate(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date)

    private fun formatRelativeOrCalendar(date: Date): String {
        val now = Calendar.getInstance()
        val target = Calendar.getInstance().apply { time = date }
        val diffMs = System.currentTimeMillis() - date.time
        if (diffMs < 0L) return SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(date)

        if (now.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)
        ) {
            return SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
        }
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        if (yesterday.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
            yesterday.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)
        ) {
            return "昨天"
        }
        // At this point the target is in the past and at least two calendar days back, so days is
        // at least 1. For example, 25 hours ago across two midnights gives days = 1, which falls
        // to the else branch and shows "25小时前".
        val days = diffMs / (1000 * 60 * 60 * 24)
        return when {
            days in 2..6 -> "${days}天前"
            // From seven days on, only MM-dd is shown, even for a different year.
            days >= 7 -> SimpleDateFormat("MM-dd", Locale.getDefault()).format(date)
            else -> {
                val hours = diffMs / (1000 * 60 * 60)
                val minutes = diffMs / (1000 * 60)
                when {
                    hours > 0 -> "${hours}小时前"
                    minutes > 0 -> "${minutes}分钟前"
                    else -> "刚刚"
                }
            }
        }
    }

    private fun formatRawTimeFallback(raw: String): String {
        val trimmed = raw.trim()
        // Any capital T triggers this branch. When the ISO pattern fails, the T is replaced and
        // the text is cut to 16 chars, e.g. "yyyy-MM-dd HH:mm".
        if (trimmed.contains("T")) {
            val base = trimmed.substringBefore(".").substringBefore("Z")
            return try {
                val d = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(base)
                if (d != null) {
                    SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(d)
                } else {
                    base.replace('T', ' ').take(16)
                }
            } catch (_: Exception) {
                base.replace('T', ' ').take(16)
            }
        }
        // Text containing a space loses its fraction and is cut to 16 chars. Any other text is
        // returned trimmed, as is.
        return if (trimmed.contains(" ")) {
            trimmed.substringBefore(".").take(16)
        } else {
            trimmed
        }
    }

    /** 秒级时间戳 ×1000；毫秒原样。 */
    fun normalizeEpochMillis(n: Long): Long = when {
        n <= 0L -> 0L
        // Any value below 10^12 is treated as seconds, e.g. 1_700_000_000 becomes
        // 1_700_000_000_000. Multiplying such a value by 1000 stays well within Long.
        n < 1_000_000_000_000L -> n * 1000L
        else -> n
    }
}
