package com.syrotro.app.ui

import androidx.fragment.app.Fragment
import com.syrotro.app.utils.FriendDisplayName
import com.syrotro.app.utils.TimeFormatUtils
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class HomeFragment : Fragment() {

    private fun parseActivityCommentFromReplyJson(decryptedData: String): ActivityCommentItem? {
        if (decryptedData.isBlank()) return null
        return try {
            val gson = Gson()
            val obj = gson.fromJson(decryptedData, JsonObject::class.java) ?: return null
            // If longFromJson gives null, the value is re-read as an Int and 0 counts as absent; a
            // non-numeric string makes asInt throw, so the whole item becomes null.
            val parentId = longFromJson(obj.get("parentId"))
                ?: obj.get("parentId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt?.toLong()?.takeIf { it != 0L }
            val id = longFromJson(obj.get("id"))
                ?: obj.get("id")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt?.toLong()?.takeIf { it != 0L }
            val userId = obj.get("userId")?.let { el -> when {
                el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asJsonPrimitive.asInt.toString()
                el.isJsonPrimitive && el.asJsonPrimitive.isString -> el.asJsonPrimitive.asString?.trim()?.takeIf { it.isNotEmpty() }
                else -> null
            } }
            val nickname = parseActivityCommentFromReplyJsonStr(obj.get("nickname")).ifEmpty { "用户" }
            var remark = parseActivityCommentFromReplyJsonStr(obj.get("remark"))
            // friendRemark is used only when remark is missing or blank.
            if (remark.isEmpty()) remark = parseActivityCommentFromReplyJsonStr(obj.get("friendRemark"))
            val remarkOrNull = remark.ifEmpty { null }
            val profilePicture = parseActivityCommentFromReplyJsonStr(obj.get("profilePicture")).ifEmpty { null }
            // "context" takes priority; "content" is read only when "context" is missing or blank.
            val content = parseActivityCommentFromReplyJsonStr(obj.get("context")).ifEmpty { parseActivityCommentFromReplyJsonStr(obj.get("content")) }
            val time = TimeFormatUtils.commentTimeFromJson(obj)
            val area = parseActivityCommentFromReplyJsonStr(obj.get("area")).ifEmpty { null }
            ActivityCommentItem(
                id,
                parentId,
                nickname,
                remarkOrNull,
                profilePicture,
                content,
                time,
                area,
                userId
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * JsonNull, objects and arrays all yield "".
     */
    private fun parseActivityCommentFromReplyJsonStr(element: JsonElement?): String {
        return element?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim() ?: ""
    }

    /** 解析已报名用户名称列表（数组元素为字符串或对象） */
    private fun parseActivityRegisteredNames(json: JsonObject): List<String> {
        // The first of these keys that holds an array wins, even an empty one; later keys are not
        // consulted.
        val arr = json.get("registraList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: json.get("registraStr")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: json.get("signUpUserList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: json.get("signUpUserVoList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: json.get("registeredUserList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return emptyList()
        val list = mutableListOf<String>()
        arr.forEach { el ->
            when {
                el.isJsonObject -> {
                    val obj = el.asJsonObject
                    val name = FriendDisplayName.displayNameFromJson(obj)
                    if (name.isNotEmpty()) list.add(name)
                }
                el.isJsonPrimitive && el.asJsonPrimitive.isString ->
                    el.asJsonPrimitive.asString?.trim()?.takeIf { it.isNotEmpty() }?.let { list.add(it) }
            }
        }
        return list
    }

    /** 取 JSON 基本类型元素去除首尾空白后的字符串，否则为空串 */
    private fun parseActivityRegisteredNamesStr(element: JsonElement?): String {
        return element?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim() ?: ""
    }

    /** 解析已报名用户的 userId 列表（缺少 userId 时取 id） */
    private fun parseActivityRegisteredUserIds(json: JsonObject): List<String> {
        // Same key order as parseActivityRegisteredNames, so both read the same array, but each
        // drops entries on its own rules, so positions may not line up.
        val arr = json.get("registraList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: json.get("registraStr")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: json.get("signUpUserList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: json.get("signUpUserVoList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: json.get("registeredUserList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return emptyList()
        val list = mutableListOf<String>()
        arr.forEach { el ->
            if (el.isJsonObject) {
                val obj = el.asJsonObject
                // A userId that is an empty string stays "" and does not fall back to id, so that
                // entry is skipped; numbers keep their JSON text via asNumber.
                val uid = (obj.get("userId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { if (it.isNumber) it.asNumber.toString() else it.asString })
                    ?: (obj.get("id")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { if (it.isNumber) it.asNumber.toString() else it.asString })
                if (!uid.isNullOrEmpty()) list.add(uid)
            }
        }
        return list
    }

}
