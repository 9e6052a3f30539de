/*
 * Holds the user's planet and personality profile, built from a decrypted JSON string and
 * formatted into titles and an intro text for display. parseFromDecrypted reads fields through
 * small lenient helpers that return null on missing or mistyped values, and the constructor
 * defaults fill those gaps. The display methods only read the stored fields, so they can be called
 * in any order once an instance exists.
 */
package com.syrotro.app.planet

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.Serializable

/**
 * 我的星球信息，由解密后的 JSON 解析得到（字段可位于顶层或 data 对象中）。
 */
data class MyPlanetInfo(
    val status: Int,
    val planetName: String = "",
    val planetNumber: String = "",
    val planetImg: String = "",
    val planetDescription: String = "",
    val residenceDuration: String = "",
    val planetChangeCard: Int = 0,
    val residentNo: Int = 0,
    val personality: String = "",
    val personalityName: String = "",
    val personalityImg: String = "",
    /** 性格详情嵌套对象，可为 null */
    val personalityDescription: PersonalityDescription? = null,
    val noSee: Int = 1,
    val isShowPersonality: Int = 1
) : Serializable {

    /**
     * True only when isShowPersonality is exactly 1; any other number, including 0 or 2, reads as
     * unchecked.
     */
    val showPersonalityChecked: Boolean get() = isShowPersonality == 1
    /**
     * Inverse sense: checked only when noSee is 0, so the default of 1 leaves it unchecked.
     */
    val hideSamePlanetChecked: Boolean get() = noSee == 0

    /** 星球标题：名称与编号依次拼接 */
    fun displayPlanetTitle(): String {
        val n = planetName.trim()
        val no = planetNumber.trim()
        if (n.isEmpty() && no.isEmpty()) return ""
        return buildString {
            if (n.isNotEmpty()) {
                append(n)
                if (!n.endsWith("")) append("")
            }
            if (no.isNotEmpty()) {
                append(no)
                if (!no.endsWith("")) append("")
            }
        }
    }

    /**
     * 星球简介卡片标题：用下划线分隔名称与编号
     */
    fun displayPlanetIntroTitle(): String {
        // Names and numbers are trimmed first, so values that are only spaces count as absent.
        val n = planetName.trim()
        val no = planetNumber.trim()
        if (n.isEmpty() && no.isEmpty()) return ""
        return buildString {
            if (n.isNotEmpty()) append(n)
            // The underscore appears only when both parts are present, e.g. "Mars" and "12" give
            // "Mars_12", while "Mars" alone stays "Mars".
            if (n.isNotEmpty() && no.isNotEmpty()) append("_")
            if (no.isNotEmpty()) append(no)
            append("")
        }
    }

    /**
     * 简介卡片正文：星球名称 + 编号 + 号星球，再接居民序号与星球描述
     */
    fun buildPlanetIntroBody(): String {
        val name = planetName.trim().ifBlank { "" }
        val num = planetNumber.trim().ifBlank { "" }
        // takeIf keeps only positive resident numbers, e.g. 7 becomes "7"; 0 or a negative value
        // takes the fallback.
        val n = residentNo.takeIf { it > 0 }?.toString() ?: ""
        val desc = planetDescription.trim()
        val head = "${name}${num}号星球，你是这个星球上的第${n}"
        if (desc.isEmpty()) return "$head"
        return "$head$desc"
    }

    companion object {
        /**
         * Returns null for blank input, for a missing or unreadable status, and for any parse
         * exception caught by runCatching.
         */
        fun parseFromDecrypted(decryptedJson: String): MyPlanetInfo? {
            if (decryptedJson.isBlank()) return null
            return runCatching {
                val gson = Gson()
                val root = gson.fromJson(decryptedJson, JsonObject::class.java)
                val obj = when {
                    // The data wrapper is unwrapped only when it is a JSON object; otherwise
                    // fields are read from the top level.
                    root.has("data") && root["data"].isJsonObject -> root["data"].asJsonObject
                    else -> root
                }
                // Because runCatching is inline, this return leaves parseFromDecrypted itself, so
                // status is the one required field.
                val status = intValue(obj, "status") ?: return null
                // Absent optional fields fall back to empty text or 0, except noSee and
                // isShowPersonality, which default to 1.
                MyPlanetInfo(
                    status = status,
                    planetName = stringValue(obj, "planetName").orEmpty(),
                    planetNumber = stringValue(obj, "planetNumber").orEmpty(),
                    planetImg = stringValue(obj, "planetImg").orEmpty(),
                    planetDescription = firstString(
                        obj,
                        "planetDes", "planetDescription", "description", "planetIntro", "intro"
                    ).orEmpty(),
                    residenceDuration = stringOrNumber(obj, "residenceDuration").orEmpty(),
                    planetChangeCard = intValue(obj, "planetChangeCard") ?: 0,
                    residentNo = intValue(obj, "residentNo") ?: 0,
                    personality = stringValue(obj, "personality").orEmpty(),
                    personalityName = stringValue(obj, "personalityName").orEmpty(),
                    personalityImg = stringValue(obj, "personalityImg").orEmpty(),
                    personalityDescription = PersonalityDescription.parse(getAsJsonObjectOrNull(obj, "personalityDescription")),
                    noSee = intValue(obj, "noSee") ?: 1,
                    isShowPersonality = intValue(obj, "isShowPersonality") ?: 1
                )
            }.getOrNull()
        }

        private fun getAsJsonObjectOrNull(obj: JsonObject, key: String): JsonObject? {
            // A key present with a non-object value, such as a string or JSON null, also yields
            // null.
            val e = obj.get(key) ?: return null
            return if (e.isJsonObject) e.asJsonObject else null
        }

        private fun intValue(obj: JsonObject, key: String): Int? {
            val e = obj.get(key) ?: return null
            return when {
                !e.isJsonPrimitive -> null
                // Numeric strings are accepted as well, so "12" and 12 both give 12, while "abc",
                // booleans, arrays and objects give null.
                e.asJsonPrimitive.isNumber -> e.asJsonPrimitive.asInt
                e.asJsonPrimitive.isString -> e.asJsonPrimitive.asString.toIntOrNull()
                else -> null
            }
        }

        private fun stringValue(obj: JsonObject, key: String): String? {
            val e = obj.get(key) ?: return null
            if (!e.isJsonPrimitive) return null
            val p = e.asJsonPrimitive
            return when {
                p.isString -> p.asString
                // Numbers are kept as their text, so 42 becomes "42" and planetNumber works
                // whether the server sends it as a string or a number.
                p.isNumber -> p.asNumber.toString()
                else -> null
            }
        }

        private fun firstString(obj: JsonObject, vararg keys: String): String? {
            for (k in keys) {
                val v = stringValue(obj, k)
                // Blank values are skipped, so with planetDes "" and description "Hi" the result
                // is "Hi".
                if (!v.isNullOrBlank()) return v
            }
            return null
        }

        /**
         * Delegates to stringValue, so residenceDuration follows the same string-or-number rules.
         */
        private fun stringOrNumber(obj: JsonObject, key: String): String? = stringValue(obj, key)
    }
}
