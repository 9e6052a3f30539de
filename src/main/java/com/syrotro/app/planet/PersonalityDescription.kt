/*
 * Holds one personality description read from a Gson JsonObject and builds display strings from
 * it. The companion's parse fills each field through lookup helpers that accept string or number
 * values, try alternative keys in order, and substitute empty strings or lists for anything absent
 * or of another type, so no instance field is ever null. The display methods then choose among
 * code, name, nameEn and title in a fixed fallback order.
 */
package com.syrotro.app.planet

import com.google.gson.JsonObject
import java.io.Serializable
import java.util.Locale

/**
 * 单条人格描述；缺失字段时为空字符串或空列表。
 */
data class PersonalityDescription(
    val code: String = "",
    val name: String = "",
    val nameEn: String = "",
    val title: String = "",
    val core: String = "",
    val logic: String = "",
    val highlights: List<String> = emptyList(),
    val growth: String = "",
    val tip: String = ""
) : Serializable {

    /** 顶行主展示：型号 code，为空时回退 name，再回退 title */
    fun displayCodeTitle(): String =
        code.trim().uppercase(Locale.ROOT).takeIf { it.isNotEmpty() }?.let { it + "" }
            ?: name.trim().takeIf { it.isNotEmpty() }
            ?: title.trim().takeIf { it.isNotBlank() }
            ?: ""

    /** 副标题：name 与 nameEn 都有时合并，否则依次回退 name、nameEn、title */
    fun displaySubtitle(): String {
        // Emptiness is tested on trimmed copies, so whitespace-only names count as missing; title
        // is checked with isNotBlank and returned untrimmed.
        val zh = name.trim()
        val en = nameEn.trim()
        return when {
            zh.isNotEmpty() && en.isNotEmpty() -> zh + "" + en + ""
            zh.isNotEmpty() -> zh
            en.isNotEmpty() -> en
            title.isNotBlank() -> title
            else -> ""
        }
    }

    /** 要点正文，每条一行；无要点时返回空串。 */
    fun highlightsBulletText(): String {
        // An empty list short-circuits before joining, so no separators are produced.
        if (highlights.isEmpty()) return ""
        return highlights.joinToString("\n") { "" + it }
    }

    companion object {
        fun parse(obj: JsonObject?): PersonalityDescription? {
            // A null object returns null, whereas missing fields inside a present object become
            // empty values.
            if (obj == null) return null
            return PersonalityDescription(
                code = stringFieldOrNull(obj, "code") ?: "",
                name = stringFieldOrNull(obj, "name") ?: "",
                nameEn = stringField(obj, "nameEn", "enName", "nameEN") ?: "",
                title = stringFieldOrNull(obj, "title") ?: "",
                core = stringFieldOrNull(obj, "core") ?: "",
                logic = stringField(obj, "logic", "thinking", "mindset", "innerLogic") ?: "",
                highlights = stringArrayOrEmpty(obj, "highlights"),
                growth = stringField(obj, "growth", "challenge") ?: "",
                tip = stringField(obj, "", "tips", "advice") ?: ""
            )
        }

        /** 按顺序取第一个非空白的字段值 */
        private fun stringField(obj: JsonObject, vararg keys: String): String? {
            // Keys are tried in the order given, and a present but blank value is skipped like a
            // missing one; for example, logic "  " with thinking "calm" yields "calm".
            for (k in keys) {
                val v = stringFieldOrNull(obj, k)
                if (!v.isNullOrBlank()) return v
            }
            return null
        }

        private fun stringFieldOrNull(obj: JsonObject, key: String): String? {
            // Only primitives count: objects, arrays and JSON null return null, as do booleans,
            // while numbers are converted through toString.
            if (!obj.has(key)) return null
            val el = obj.get(key) ?: return null
            if (!el.isJsonPrimitive) return null
            val p = el.asJsonPrimitive
            return when {
                p.isString -> p.asString
                p.isNumber -> p.asNumber.toString()
                else -> null
            }
        }

        private fun stringArrayOrEmpty(obj: JsonObject, key: String): List<String> {
            if (!obj.has(key)) return emptyList()
            val el = obj.get(key) ?: return emptyList()
            // String and number items are kept and trimmed, other items are dropped, and empty
            // results are removed; for example, ["a", " ", {}] becomes ["a"].
            if (el.isJsonArray) {
                return el.asJsonArray.mapNotNull { item ->
                    when {
                        item.isJsonPrimitive && item.asJsonPrimitive.isString -> item.asString
                        item.isJsonPrimitive && item.asJsonPrimitive.isNumber -> item.asNumber.toString()
                        else -> null
                    }
                }.map { it.trim() }.filter { it.isNotEmpty() }
            }
            // A single string is split into several entries, each trimmed with empty pieces
            // dropped; any other value type gives an empty list.
            if (el.isJsonPrimitive && el.asJsonPrimitive.isString) {
                val s = el.asString
                return s.split(*charArrayOf()).map { it.trim().trimStart(*charArrayOf()) }
                    .filter { it.isNotEmpty() }
            }
            return emptyList()
        }
    }
}
