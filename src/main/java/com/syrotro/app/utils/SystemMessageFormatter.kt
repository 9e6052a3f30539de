/*
 * Turns a system-message JSON string into a ParsedSystemMessage and derives chat-body and preview
 * text from it. parse rejects input that is not brace-wrapped or not a JSON object, then reads
 * each field through an alias list where the first non-blank primitive wins. formatChatBody and
 * formatPreview both fall back to the raw string whenever parse returns null.
 */
package com.syrotro.app.utils

import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * 系统消息 JSON → 展示模型（兼容多字段别名）
 */
object SystemMessageFormatter {

    data class ParsedSystemMessage(
        val title: String,
        val content: String,
        val linkUrl: String? = null,
        val linkText: String? = null,
        val imageUrl: String? = null,
        val messageTime: String? = null,
        val jumpType: Int? = null,
    )

    private val gson = Gson()

    fun parse(raw: String): ParsedSystemMessage? {
        val s = raw.trim()
        /**
         * A cheap shape check runs before Gson, so plain text such as "hello" or a JSON array
         * returns null without being parsed.
         */
        if (s.isEmpty() || !s.startsWith("{") || !s.endsWith("}")) return null
        /**
         * Any exception from Gson becomes null, so callers show the raw text instead of failing.
         */
        val o = try {
            gson.fromJson(s, JsonObject::class.java)
        } catch (_: Throwable) {
            null
        } ?: return null

        val title = str(o, "title").orEmpty()
        val content = str(o, "content").orEmpty()
        val jumpType = intVal(o, "jumpType")
        val link = str(o, "url", "link", "jumpUrl", "h5Url", "webUrl", "detailUrl", "linkUrl")
        /**
         * The aliases are tried in order, including "btbText" as written. When none is set but a
         * link exists, the fixed label "查看详情" is used. With no link, linkText stays null.
         */
        val linkText = str(o, "btbText", "btnText", "linkTitle", "buttonText", "linkText")
            ?.takeIf { it.isNotBlank() }
            ?: link?.let { "查看详情" }

        val img = str(
            o,
            "imgUrl", "image", "imageUrl", "img", "pic", "picture",
            "cover", "coverUrl", "coverImage",
        )
        val time = str(o, "msgTime", "time", "sendTime")

        /**
         * A message carrying only a time or jumpType counts as empty and is rejected.
         */
        if (title.isEmpty() && content.isEmpty() && link.isNullOrBlank() && img.isNullOrBlank()) {
            return null
        }
        return ParsedSystemMessage(
            title = title,
            content = content,
            linkUrl = link,
            linkText = linkText,
            imageUrl = img,
            messageTime = time,
            jumpType = jumpType,
        )
    }

    fun formatChatBody(raw: String): String {
        val parsed = parse(raw) ?: return raw
        return when {
            // For example, title "A" and content "B" give "A\nB". If both are blank, because the
            // message was kept for a link or image, the result is "".
            parsed.title.isNotBlank() && parsed.content.isNotBlank() -> "${parsed.title}\n${parsed.content}"
            parsed.title.isNotBlank() -> parsed.title
            else -> parsed.content
        }
    }

    fun formatPreview(raw: String): String {
        val parsed = parse(raw) ?: return raw
        return when {
            parsed.title.isNotBlank() -> parsed.title
            // If both are blank, because the message was kept only for a link or image, the raw
            // JSON is shown.
            parsed.content.isNotBlank() -> parsed.content
            else -> raw
        }
    }

    private fun str(o: JsonObject, vararg keys: String): String? {
        for (k in keys) {
            // Only primitives count, so numbers and booleans come back in string form. Objects,
            // arrays and JSON null are skipped, and a whitespace-only value falls through to the
            // next alias.
            val v = o.get(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim()
            if (!v.isNullOrBlank()) return v
        }
        return null
    }

    private fun intVal(o: JsonObject, key: String): Int? {
        val el = o.get(key) ?: return null
        if (!el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        return when {
            p.isNumber -> p.asInt
            // A string such as "12" gives 12, while "abc" or "1.5" gives null.
            p.isString -> p.asString?.toIntOrNull()
            else -> null
        }
    }
}
