package com.syrotro.app

import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Locale

class PersonalHomeActivity : AppCompatActivity() {

    /** 将解密后的响应解析为活动列表，各字段按多个备选字段名依次取值 */
    private fun parseActivityListFromJson(decryptedJson: String): List<ProfileActivityItem> {
        val list = mutableListOf<ProfileActivityItem>()
        val root = Gson().fromJson(decryptedJson, JsonObject::class.java)
        // The first of records, data or list that holds an array is used. If none does, the result
        // is an empty list rather than an error.
        val arr = root["records"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?: root["data"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?: root["list"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return emptyList()
        for (el in arr) {
            if (!el.isJsonObject) continue
            val o = el.asJsonObject
            val publisher = str(o["nickname"]).let { if (it.isEmpty()) str(o["userName"]).ifEmpty { "未知用户" } else it }
            val avatar = str(o["profilePicture"]).ifEmpty { str(o["avatar"]) }.takeIf { it.isNotEmpty() }
            val createStr = str(o["createTime"]).ifEmpty { str(o["postTime"]) }.ifEmpty { str(o["time"]) }
            val title = str(o["title"]).ifEmpty { str(o["activityTitle"]) }.ifEmpty { "组局" }
            val context = str(o["context"]).ifEmpty { str(o["content"]) }.ifEmpty { str(o["description"]) }
            val pictures = mutableListOf<String>()
            val picList = o["pictureList"]
            // Picture sources are tried in a fixed order: pictureList as an array of strings or of
            // objects with url/imageUrl, then pictureList as a string holding a JSON array, then
            // images, then activityImg.
            if (picList != null && picList.isJsonArray) {
                for (pic in picList.asJsonArray) {
                    if (pic.isJsonPrimitive) pic.asJsonPrimitive.asString.takeIf { it.isNotEmpty() }?.let { pictures.add(it) }
                    else if (pic.isJsonObject) str(pic.asJsonObject["url"]).ifEmpty { str(pic.asJsonObject["imageUrl"]) }.takeIf { it.isNotEmpty() }?.let { pictures.add(it) }
                }
            } else if (picList != null && picList.isJsonPrimitive) {
                val s = picList.asJsonPrimitive.asString
                if (s.isNotEmpty() && s != "null") {
                    // A malformed string is ignored, so pictures stays empty and the later
                    // fallbacks still run.
                    try {
                        val arr = Gson().fromJson(s, JsonArray::class.java)
                        if (arr != null) for (item in arr) if (item.isJsonPrimitive) item.asJsonPrimitive.asString.takeIf { it.isNotEmpty() }?.let { pictures.add(it) }
                    } catch (_: Exception) { }
                }
            }
            if (pictures.isEmpty()) {
                o["images"]?.takeIf { it.isJsonArray }?.let { arr2 ->
                    for (im in arr2.asJsonArray) if (im.isJsonPrimitive) im.asJsonPrimitive.asString.takeIf { it.isNotEmpty() }?.let { pictures.add(it) }
                }
            }
            if (pictures.isEmpty()) {
                val ai = str(o["activityImg"])
                // Example: "a.jpg, ,b.jpg" yields a.jpg and b.jpg; blank pieces are dropped.
                if (ai.isNotEmpty()) ai.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { pictures.add(it) }
            }
            // A key that is present with a JSON null still stops the fallback chain, so later keys
            // are not read.
            val startTime = formatActivityTimeFromJson(o["statrTime"] ?: o["activityStartTime"] ?: o["startTime"] ?: o["startTimeStr"])
            val endTime = formatActivityTimeFromJson(o["activityEndTime"] ?: o["endTime"] ?: o["endTimeStr"])
            val upToTime = formatActivityTimeFromJson(o["upToTime"] ?: o["registraEndTime"] ?: o["signUpEndTime"] ?: o["upToTimeStr"])
            // The activity counts as expired only when upToTime parses as "yyyy-MM-dd HH:mm" and
            // lies in the past. Anything that fails to parse counts as not expired.
            val isExpired = if (upToTime.isNotEmpty()) {
                try {
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    sdf.parse(upToTime)?.before(java.util.Date()) == true
                } catch (_: Exception) { false }
            } else false
            val address = str(o["address"]).ifEmpty { str(o["destination"]) }.ifEmpty { str(o["place"]) }
            val costStr = formatActivityCostFromJson(o["perCapita"] ?: o["perPersonCost"] ?: o["cost"] ?: o["amount"])
            val categoryStr = if (costStr.isNotEmpty()) "$costStr ¥" else ""
            val registeredNames = parseRegNames(o)
            // The first positive value among these keys wins; zero or negative values are treated
            // as missing.
            val totalCountFromApi = listOf(o["peopleNum"], o["totalNum"], o["maxNum"], o["limitNum"], o["peopleLimit"], o["totalCount"])
                .map { int(it, 0) }
                .firstOrNull { it > 0 } ?: 0
            val regCount = registeredNames.size
            val totalCount = if (totalCountFromApi > 0) totalCountFromApi else (regCount + 1).coerceAtLeast(1)

            // A missing or unknown status code shows as not started.
            var statusStr = when (int(o["status"], 1)) {
                2 -> "已开始"
                3 -> "已结束"
                4 -> "已取消"
                else -> "未开始"
            }
            // Only not-started or started activities are moved to ended by end time; cancelled
            // ones keep their status. An end time with neither "T" nor ":" is not checked.
            if ((statusStr == "未开始" || statusStr == "已开始") && endTime.isNotEmpty()) {
                try {
                    val sdfEnd = if (endTime.contains("T")) SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(endTime)
                                 else if (endTime.contains(":")) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(endTime) ?: SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(endTime)
                                 else null
                    if (sdfEnd != null && sdfEnd.before(java.util.Date())) statusStr = "已结束"
                } catch (_: Exception) { }
            }

            // participatedByMe 兼容多个字段名
            val participatedByMe = run {
                // registraStatus 1 decides on its own. Otherwise a primitive isSignUp decides,
                // even when false. signUpStatus is read only when isSignUp is absent or not a
                // primitive.
                val code = int(o["registraStatus"], -1)
                if (code == 1) {
                    true
                } else {
                    // 后端字段 isSignUp 的判断，缺失时再看 signUpStatus
                    val isSignUpBool = o["isSignUp"]?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let {
                        if (it.isBoolean) it.asBoolean else it.isNumber && it.asInt == 1
                    }

                    isSignUpBool ?: (int(o["signUpStatus"], -1) == 1)
                }
            }

            // 解析嵌套评论结构，展开为包含子评论(回复)的列表
            val parsedComments = mutableListOf<ProfileActivityCommentItem>()
            val repliesArray = o["replyVos"]?.takeIf { it.isJsonArray }?.asJsonArray
                ?: o["commentVoList"]?.takeIf { it.isJsonArray }?.asJsonArray
                ?: o["commentList"]?.takeIf { it.isJsonArray }?.asJsonArray

            // Comments are flattened in reading order to three levels. Top-level entries get a
            // null parent. Deeper entries use their own positive parentId, otherwise the id of the
            // entry that encloses them. Nothing below the third level is read.
            if (repliesArray != null) {
                for (r in repliesArray) {
                    if (!r.isJsonObject) continue
                    val rObj = r.asJsonObject
                    // An id of 0 counts as no id.
                    val rootIdLong = longFromJson(rObj["id"]) ?: int(rObj["id"], 0).toLong().takeIf { it != 0L }
                    parsedComments.add(parseOneComment(rObj, null))

                    rObj["commentVoList"]?.takeIf { it.isJsonArray }?.asJsonArray?.let { r2 ->
                        for (cc in r2) {
                            if (!cc.isJsonObject) continue
                            val cObj = cc.asJsonObject
                            val rIdLong = longFromJson(cObj["id"]) ?: int(cObj["id"], 0).toLong().takeIf { it != 0L }
                            val parentId1 = longFromJson(cObj["parentId"]).takeIf { it != null && it > 0 } ?: rootIdLong
                            parsedComments.add(parseOneComment(cObj, parentId1))

                            cObj["commentVoList"]?.takeIf { it.isJsonArray }?.asJsonArray?.let { r3 ->
                                for (rr in r3) {
                                    if (!rr.isJsonObject) continue
                                    val rrObj = rr.asJsonObject
                                    val parentId2 = longFromJson(rrObj["parentId"]).takeIf { it != null && it > 0 } ?: rIdLong
                                    parsedComments.add(parseOneComment(rrObj, parentId2))
                                }
                            }
                        }
                    }
                }
            }

            val activityId = when (val idEl = o["id"]) {
                null -> null
                else -> if (!idEl.isJsonPrimitive) null
                else {
                    val prim = idEl.asJsonPrimitive
                    // A non-numeric string id yields null.
                    if (prim.isNumber) prim.asLong else prim.asString.toLongOrNull()
                }
            }
            val timeMillis = int(o["sum"], 0)
            val commentCountFromApi = listOf(o["commentCount"], o["replyCount"], o["commentNum"])
                .map { int(it, 0) }
                .firstOrNull { it > 0 } ?: 0
            // Example: with no positive API count, 5 parsed comments and sum 3 give 8; sum -2
            // still gives 5, never less than the parsed count.
            val finalCommentCount = if (commentCountFromApi > 0) commentCountFromApi else (parsedComments.size + timeMillis).coerceAtLeast(parsedComments.size)

            list.add(
                ProfileActivityItem(
                    activityId,
                    publisher,
                    avatar,
                    createStr,
                    title,
                    context,
                    pictures,
                    startTime,
                    endTime,
                    address,
                    categoryStr,
                    regCount,
                    // 优先用接口给的人数上限（peopleNum 等），否则用“已报名+1”避免出现已报名 > 人数
                    (if (totalCountFromApi > 0) totalCountFromApi else totalCount),
                    registeredNames,
                    statusStr,
                    parsedComments,
                    finalCommentCount,
                    participatedByMe,
                    isExpired
                )
            )
        }
        return list
    }
}
