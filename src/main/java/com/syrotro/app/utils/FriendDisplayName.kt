/*
 * Derives a contact's display name, index letter and user id from loosely typed server JSON,
 * trimming each value and falling back field by field. displayNameFromJson feeds resolve, while
 * the other two functions stand alone.
 */
package com.syrotro.app.utils

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * 好友/联系人列表展示名：备注 remark 优先，否则 nickname。
 * 服务端常见字段：remark、nickname；联系人扩展字段：registraRemark、userName、name。
 */
object FriendDisplayName {

    /** 备注优先，否则昵称（均去除首尾空白） */
    fun resolve(remark: String?, nickname: String?): String {
        val r = remark?.trim().orEmpty()
        // A remark made only of whitespace counts as absent; two nulls give "".
        if (r.isNotEmpty()) return r
        return nickname?.trim().orEmpty()
    }

    /** 从通讯录接口 JsonObject 解析（remark / friendRemark / registraRemark / nickname / userName / name） */
    fun displayNameFromJson(obj: JsonObject): String {
        fun str(key: String): String =
            obj.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim().orEmpty()
        val remark = str("remark").ifEmpty { str("friendRemark") }.ifEmpty { str("registraRemark") }
        val nick = str("nickname").ifEmpty { str("userName") }.ifEmpty { str("name") }
        return resolve(remark, nick)
    }

    /**
     * 通讯录索引字母：取第一个为单个 A–Z 字母的候选；否则归入「#」。
     */
    fun normalizeContactLetterIndex(groupIndex: String?, nickNameInitial: String?): String {
        consider@ for (raw in listOf(groupIndex, nickNameInitial)) {
            val t = raw?.trim()?.uppercase().orEmpty()
            // Candidates such as "AB" or "" are skipped, so groupIndex "AB" with initial " z"
            // returns "Z".
            if (t.length != 1) continue@consider
            val c = t[0]
            if (c in 'A'..'Z') return t
        }
        return "#"
    }

    /** 联系人项 id 可能为数字、数字字符串或空；仅返回正数 */
    fun parseUserId(element: JsonElement?): Int? {
        if (element == null || !element.isJsonPrimitive) return null
        val p = element.asJsonPrimitive
        val n = when {
            // asInt truncates a fraction, so 3.7 becomes 3; the string "12.0" fails toIntOrNull,
            // and zero and negative ids become null.
            p.isNumber -> p.asInt
            p.isString -> p.asString?.trim()?.toIntOrNull()
            else -> null
        }
        return n?.takeIf { it > 0 }
    }
}
