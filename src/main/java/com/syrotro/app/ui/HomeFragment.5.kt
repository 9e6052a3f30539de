package com.syrotro.app.ui

import androidx.fragment.app.Fragment
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.OfficialAccountUi
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeFragment : Fragment() {

    private val activityListAdapter = ActivityListAdapter(emptyList())

    // 组局列表分页（独立变量）
    private var activityPage = 1 // 组局列表当前页码
    private var activityTotalPages = 1 // 组局列表总页数

    // 解析组局列表 JSON（已解密），转换为 ActivityItem 后交给列表适配器；append 为 true 时追加到现有列表
    private fun parseAndDisplayActivities(decryptedJson: String, append: Boolean) {
        // Any exception while reading one record abandons the whole batch: the adapter is left
        // unchanged and only an error log is written.
        try {
            val json = Gson().fromJson(decryptedJson, JsonObject::class.java)
            // Paging fields are updated before the records check, so a response without a records
            // array still moves the page counters.
            json.get("current")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { activityPage = it.asInt }
            json.get("pages")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { activityTotalPages = it.asInt }

            // 记录数组可能位于 records / data / list 字段
            val records = json.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: json.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: json.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: return

            val list = mutableListOf<ActivityItem>()
            records.forEach { record ->
                if (!record.isJsonObject) return@forEach
                val obj = record.asJsonObject

                val nickname = str(obj.get("nickname")).ifEmpty {
                    str(obj.get("userName")).ifEmpty { "未知用户" }
                }
                val remark = str(obj.get("remark")).ifEmpty { str(obj.get("friendRemark")) }
                    .takeIf { it.isNotEmpty() }
                val profilePicture = str(obj.get("profilePicture")).ifEmpty { str(obj.get("avatar")) }
                val createTime = str(obj.get("createTime")).ifEmpty {
                    str(obj.get("postTime")).ifEmpty { str(obj.get("time")) }
                }
                val title = str(obj.get("title")).ifEmpty {
                    str(obj.get("activityTitle")).ifEmpty { "组局" }
                }
                val context = str(obj.get("context")).ifEmpty {
                    str(obj.get("content")).ifEmpty { str(obj.get("description")) }
                }

                // 活动图片：pictureList 可能是数组，也可能是 JSON 数组字符串；为空时再尝试 images / activityImg
                val pictureElement = obj.get("pictureList")
                val pictureList = mutableListOf<String>()
                if (pictureElement != null && pictureElement.isJsonArray) {
                    pictureElement.asJsonArray.forEach { picture ->
                        if (picture.isJsonPrimitive) {
                            picture.asJsonPrimitive.asString?.takeIf { it.isNotEmpty() }?.let { pictureList.add(it) }
                        } else if (picture.isJsonObject) {
                            val url = str(picture.asJsonObject.get("url")).ifEmpty {
                                str(picture.asJsonObject.get("imageUrl"))
                            }
                            if (url.isNotEmpty()) {
                                pictureList.add(url)
                            }
                        }
                    }
                } else if (pictureElement != null && pictureElement.isJsonPrimitive) {
                    val rawPictures = pictureElement.asJsonPrimitive.asString
                    // A literal "null" string is skipped rather than passed to Gson.
                    if (rawPictures.isNotEmpty() && rawPictures != "null") {
                        try {
                            Gson().fromJson(rawPictures, JsonArray::class.java)?.forEach { picture ->
                                if (picture.isJsonPrimitive) {
                                    picture.asJsonPrimitive.asString?.takeIf { it.isNotEmpty() }?.let { pictureList.add(it) }
                                }
                            }
                        } catch (e: Exception) {
                            // 不是合法的 JSON 数组字符串，忽略
                        }
                    }
                }
                // images is tried only when pictureList yielded no URL.
                if (pictureList.isEmpty()) {
                    obj.get("images")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { picture ->
                        if (picture.isJsonPrimitive) {
                            picture.asJsonPrimitive.asString?.takeIf { it.isNotEmpty() }?.let { pictureList.add(it) }
                        }
                    }
                }
                if (pictureList.isEmpty()) {
                    val activityImg = str(obj.get("activityImg"))
                    if (activityImg.isNotEmpty()) {
                        // Comma-separated values are trimmed and blanks dropped, e.g. "a.jpg,
                        // b.jpg,," gives [a.jpg, b.jpg].
                        activityImg.split(",").forEach { part ->
                            part.trim().takeIf { it.isNotEmpty() }?.let { pictureList.add(it) }
                        }
                    }
                }

                // An explicit JSON null under an earlier key is a non-null JsonElement, so it
                // stops the fallback to later keys; the same holds for the other chained gets.
                val startTime = formatActivityTimeFromJson(
                    obj.get("statrTime") ?: obj.get("activityStartTime") ?: obj.get("startTime") ?: obj.get("startTimeStr")
                )
                val endTime = formatActivityTimeFromJson(
                    obj.get("activityEndTime") ?: obj.get("endTime") ?: obj.get("endTimeStr")
                )
                val upToTime = formatActivityTimeFromJson(
                    obj.get("upToTime") ?: obj.get("registraEndTime") ?: obj.get("signUpEndTime") ?: obj.get("upToTimeStr")
                )

                // 报名截止：当前时间晚于可报名截止时间
                val signUpEnded = if (upToTime.isNotEmpty()) {
                    try {
                        val date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(upToTime)
                        date != null && Date().after(date)
                    } catch (e: Exception) {
                        false
                    }
                } else {
                    false
                }

                val address = str(obj.get("address")).ifEmpty {
                    str(obj.get("destination")).ifEmpty { str(obj.get("place")) }
                }
                val cost = formatActivityCostFromJson(
                    obj.get("perCapita") ?: obj.get("perPersonCost") ?: obj.get("cost") ?: obj.get("amount")
                )
                // The currency sign is added only when a cost was found; otherwise the field stays
                // empty.
                val perCapita = if (cost.isNotEmpty()) "$cost ¥" else ""

                val registeredNicknames = parseActivityRegisteredNames(obj)
                val registeredUserIds = parseActivityRegisteredUserIds(obj)
                val peopleNum = int(obj.get("peopleNum"),
                    int(obj.get("totalNum"),
                        int(obj.get("maxNum"),
                            int(obj.get("limitNum"),
                                int(obj.get("peopleLimit"),
                                    int(obj.get("totalCount"), 0))))))
                val registeredCount = registeredNicknames.size
                // With no positive limit, registered count + 1 is shown, e.g. 3 names give 4; 0
                // names give 1.
                val displayPeopleNum = if (peopleNum > 0) peopleNum else (registeredCount + 1).coerceAtLeast(1)

                // A missing status or an unknown code is shown as not started.
                val rawStatus = when (int(obj.get("status"), 1)) {
                    1 -> "未开始"
                    2 -> "已开始"
                    3 -> "已结束"
                    4 -> "已取消"
                    else -> "未开始"
                }
                // 未开始/已开始的活动，若结束时间已过则显示为已结束
                val status = if ((rawStatus == "未开始" || rawStatus == "已开始") && endTime.isNotEmpty()) {
                    val endDate = try {
                        if (endTime.contains("T")) {
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(endTime)
                        } else if (endTime.contains(":")) {
                            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(endTime)
                                ?: SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(endTime)
                        } else {
                            null
                        }
                    } catch (e: Exception) {
                        null
                    }
                    // An end time that fails to parse leaves the raw status.
                    if (endDate != null && endDate.before(Date())) "已结束" else rawStatus
                } else {
                    rawStatus
                }

                val isSignedUp = if (int(obj.get("registraStatus"), -1) == 1) {
                    true
                } else {
                    // A present isSignUp ends the lookup even when false, and a string such as "1"
                    // counts as false because only booleans and numbers are read. isSignedUp and
                    // then signUpStatus are consulted only when the earlier key is missing.
                    val signUpFlag = obj.get("isSignUp")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { primitive ->
                        if (primitive.isBoolean) primitive.asBoolean else primitive.isNumber && primitive.asInt == 1
                    } ?: obj.get("isSignedUp")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { primitive ->
                        if (primitive.isBoolean) primitive.asBoolean else primitive.isNumber && primitive.asInt == 1
                    } ?: (int(obj.get("signUpStatus"), -1) == 1)
                    // If no flag marks the user as signed up, membership is decided by the current
                    // user id appearing in the registered id list.
                    signUpFlag || (getCurrentUserIdForActivity() != null &&
                        registeredUserIds.contains(getCurrentUserIdForActivity()))
                }

                // 评论：一级评论及其两层 commentVoList 回复，回复未给 parentId 时挂到上一层评论
                val commentList = mutableListOf<ActivityCommentItem>()
                val topComments = obj.get("replyVos")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: obj.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: obj.get("commentList")?.takeIf { it.isJsonArray }?.asJsonArray
                topComments?.forEach { comment ->
                    if (!comment.isJsonObject) return@forEach
                    val commentObj = comment.asJsonObject
                    // An id that reads as 0 is treated as absent.
                    val commentId = longFromJson(commentObj.get("id"))
                        ?: int(commentObj.get("id"), 0).toLong().takeIf { it != 0L }
                    commentList.add(parseOneComment(this, commentObj, null))
                    commentObj.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { reply ->
                        if (!reply.isJsonObject) return@forEach
                        val replyObj = reply.asJsonObject
                        val replyId = longFromJson(replyObj.get("id"))
                            ?: int(replyObj.get("id"), 0).toLong().takeIf { it != 0L }
                        // A parentId that is missing or not positive attaches the reply to the
                        // top-level comment, whose id may itself be null.
                        val replyParentId = longFromJson(replyObj.get("parentId"))?.takeIf { it > 0L } ?: commentId
                        commentList.add(parseOneComment(this, replyObj, replyParentId))
                        replyObj.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { nested ->
                            if (!nested.isJsonObject) return@forEach
                            val nestedObj = nested.asJsonObject
                            // Second-level replies fall back to the id of the reply that contains
                            // them.
                            val nestedParentId = longFromJson(nestedObj.get("parentId"))?.takeIf { it > 0L } ?: replyId
                            commentList.add(parseOneComment(this, nestedObj, nestedParentId))
                        }
                    }
                }

                // A string id that is not numeric gives a null id.
                val id = obj.get("id")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { primitive ->
                    if (primitive.isNumber) primitive.asLong else primitive.asString?.toLongOrNull()
                }
                val userId = obj.get("userId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { primitive ->
                    if (primitive.isNumber) primitive.asInt else primitive.asString?.toIntOrNull()
                }
                val isSysUser = OfficialAccountUi.parseIsSysUser(obj)
                // A non-numeric sum throws and drops the whole batch.
                val sum = obj.get("sum")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt ?: 0
                // The first positive value among the three count fields wins; zeros are skipped.
                val commentCountField = listOf(obj.get("commentCount"), obj.get("replyCount"), obj.get("commentNum"))
                    .map { int(it, 0) }
                    .firstOrNull { it > 0 } ?: 0
                // With no count field, parsed comments plus sum are used, never fewer than the
                // parsed comments, e.g. 5 comments with sum 3 give 8, and with sum -2 give 5.
                val commentNum = if (commentCountField > 0) {
                    commentCountField
                } else {
                    (commentList.size + sum).coerceAtLeast(commentList.size)
                }

                list.add(
                    ActivityItem(
                        id,
                        nickname,
                        remark,
                        profilePicture.takeIf { it.isNotEmpty() },
                        createTime,
                        title,
                        context,
                        pictureList,
                        startTime,
                        endTime,
                        address,
                        perCapita,
                        registeredCount,
                        displayPeopleNum,
                        registeredNicknames,
                        status,
                        commentList,
                        userId,
                        isSignedUp,
                        signUpEnded,
                        sum,
                        commentNum,
                        isSysUser
                    )
                )
            }

            // Appending keeps earlier pages; otherwise the list is replaced by this page.
            if (append) {
                activityListAdapter.appendActivities(list)
            } else {
                activityListAdapter.setActivities(list)
            }
            LogCollector.addLog(
                "Home",
                "组局列表解析 ${list.size} 条，当前页 $activityPage / $activityTotalPages",
                LogCollector.LogLevel.INFO
            )
        } catch (e: Exception) {
            LogCollector.addLog("Home", "解析组局列表异常: ${e.message}", LogCollector.LogLevel.ERROR)
            e.printStackTrace()
        }
    }
}
