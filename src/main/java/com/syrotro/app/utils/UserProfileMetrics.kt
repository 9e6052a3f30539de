/*
 * Decodes decrypted JSON payloads into a user's star count, experience seconds, friend count and
 * star-exchange rates. It then uses those numbers to choose why friend activity is blocked and to
 * word the redeem prompt. Each method is independent, keeps no state and builds its own Gson
 * instance. Parse failures are caught and mapped to null, 0 or the default rates.
 */
package com.syrotro.app.utils

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * 解析用户信息、好友列表以及兑换规则。
 */
object UserProfileMetrics {

    private const val DEFAULT_DAY_AMOUNT = 10
    private const val DEFAULT_TIME_AMOUNT = 1

    enum class DynamicBlockReason {
        NO_FRIENDS,
        NO_DURATION_NO_STARS,
        NO_DURATION_HAS_STARS,
        NONE
    }

    /**
     * Returns the inner data object when present, otherwise the root itself. Blank input, or JSON
     * that fails to parse as an object, gives null.
     */
    fun parseUserInfoRoot(decryptedJson: String): JsonObject? {
        if (decryptedJson.isBlank()) return null
        return try {
            val root = Gson().fromJson(decryptedJson, JsonObject::class.java)
            if (root.has("data") && root["data"].isJsonObject) root.getAsJsonObject("data") else root
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * The first key holding a number or a numeric string wins. A non-numeric string moves on to
     * the next key. Negative values are clamped to 0, and 0 is returned when no key matches.
     */
    fun parseStarCount(root: JsonObject): Int {
        val keys = listOf("starCount", "stars", "star", "starNumber")
        for (key in keys) {
            val primitive = primitiveOf(root[key]) ?: continue
            when {
                primitive.isNumber -> return primitive.asInt.coerceAtLeast(0)
                primitive.isString -> primitive.asString.toIntOrNull()?.let { return it.coerceAtLeast(0) }
            }
        }
        return 0
    }

    /**
     * Uses the same key-priority rule as parseStarCount, over the duration keys. The result is
     * never negative, and it is 0 when nothing usable is found.
     */
    fun parseExperienceDurationSeconds(root: JsonObject): Long {
        val keys = listOf("experienceDuration", "duration", "experienceTime")
        for (key in keys) {
            val primitive = primitiveOf(root[key]) ?: continue
            when {
                primitive.isNumber -> return primitive.asLong.coerceAtLeast(0L)
                primitive.isString -> primitive.asString.toLongOrNull()?.let { return it.coerceAtLeast(0L) }
            }
        }
        return 0L
    }

    /**
     * 统计好友数量（按 userId 去重）。
     */
    fun countFriends(decryptedJson: String): Int {
        if (decryptedJson.isBlank()) return 0
        return try {
            val root = Gson().fromJson(decryptedJson, JsonElement::class.java)
            // Either the root or a data or list array supplies the groups. Any other shape counts
            // as zero friends.
            val groups = extractFriendGroupsArray(root) ?: return 0
            // A set means a friend listed in several groups, or twice in one group, is counted
            // once.
            val ids = linkedSetOf<Int>()
            for (group in groups) {
                if (!group.isJsonObject) continue
                val groupObj = group.asJsonObject
                // Each group may name its list friendList or friends. Groups with neither are
                // skipped.
                val friendList = groupObj.jsonArrayOf("friendList")
                    ?: groupObj.jsonArrayOf("friends")
                    ?: continue
                for (friend in friendList) {
                    if (!friend.isJsonObject) continue
                    FriendDisplayName.parseUserId(friend.asJsonObject["userId"])?.let { ids.add(it) }
                }
            }
            ids.size
        } catch (e: Throwable) {
            0
        }
    }

    /**
     * 解析兑换规则：dayAmount 颗星星兑换 1 天，timeAmount 颗星星兑换 1 小时。
     */
    fun parseExchangeRules(decryptedJson: String): Pair<Int, Int> {
        // By default 10 stars buy a day and 1 star buys an hour.
        if (decryptedJson.isBlank()) return DEFAULT_DAY_AMOUNT to DEFAULT_TIME_AMOUNT
        return try {
            var root = Gson().fromJson(decryptedJson, JsonObject::class.java)
            if (root.has("data") && root["data"].isJsonObject) {
                root = root.getAsJsonObject("data")
            }
            // A non-numeric value here throws, and the catch then returns both defaults, not just
            // this one.
            val dayAmount = primitiveOf(root["dayAmount"])?.asInt ?: DEFAULT_DAY_AMOUNT
            val timeAmount = primitiveOf(root["timeAmount"])?.asInt ?: DEFAULT_TIME_AMOUNT
            // Rates below 1 are raised to 1, so later division never hits zero.
            dayAmount.coerceAtLeast(1) to timeAmount.coerceAtLeast(1)
        } catch (e: Throwable) {
            DEFAULT_DAY_AMOUNT to DEFAULT_TIME_AMOUNT
        }
    }

    fun buildRedeemPromptMessage(starCount: Int, dayAmount: Int, timeAmount: Int): String {
        val durationText = formatRedeemableDuration(starCount, dayAmount, timeAmount)
        return "您当前有${starCount}颗星星，可兑换$durationText。兑换后可查看好友动态。"
    }

    /**
     * Example: 25 stars at 10 per day and 2 per hour give 2 days and 5 / 2 = 2 hours. The one
     * leftover star is ignored, giving "2天2小时".
     */
    fun formatRedeemableDuration(starCount: Int, dayAmount: Int, timeAmount: Int): String {
        val safeDay = dayAmount.coerceAtLeast(1)
        val safeTime = timeAmount.coerceAtLeast(1)
        val days = starCount / safeDay
        val remainderStars = starCount % safeDay
        val hours = remainderStars / safeTime

        return buildString {
            if (days > 0) append("${days}天")
            if (hours > 0) append("${hours}小时")
            // When neither part is positive, the text still shows "0小时".
            if (isEmpty()) append("0小时")
        }
    }

    /**
     * Checks run in order: no friends, then remaining duration, then stars. A null friendCount
     * skips the friend check. forceDurationEmpty treats the duration as 0 even when seconds
     * remain.
     */
    fun resolveDynamicBlockReason(
        starCount: Int,
        durationSeconds: Long,
        friendCount: Int?,
        forceDurationEmpty: Boolean = false
    ): DynamicBlockReason {
        if (friendCount != null && friendCount <= 0) {
            return DynamicBlockReason.NO_FRIENDS
        }
        val hasDuration = !forceDurationEmpty && durationSeconds > 0L
        if (hasDuration) {
            return DynamicBlockReason.NONE
        }
        return if (starCount > 0) {
            DynamicBlockReason.NO_DURATION_HAS_STARS
        } else {
            DynamicBlockReason.NO_DURATION_NO_STARS
        }
    }

    /**
     * Accepts a bare array, a data or list array, or a flat friend list under friendList or
     * friends.
     */
    private fun extractFriendGroupsArray(root: JsonElement?): JsonArray? {
        if (root == null) return null
        if (root.isJsonArray) return root.asJsonArray
        if (root.isJsonObject) {
            val obj = root.asJsonObject
            obj.jsonArrayOf("data")?.let { return it }
            obj.jsonArrayOf("list")?.let { return it }
            val friendList = obj.jsonArrayOf("friendList") ?: obj.jsonArrayOf("friends")
            if (friendList != null) {
                val wrapper = JsonArray()
                wrapper.add(
                    JsonObject().apply {
                        // The flat list is wrapped as a single group, so countFriends can walk it
                        // like grouped data.
                        addProperty("index", "#")
                        add("friendList", friendList)
                    }
                )
                return wrapper
            }
        }
        return null
    }

    private fun primitiveOf(element: JsonElement?): JsonPrimitive? {
        if (element == null || !element.isJsonPrimitive) return null
        return element.asJsonPrimitive
    }

    private fun JsonObject.jsonArrayOf(key: String): JsonArray? {
        val element = get(key)
        return if (element != null && element.isJsonArray) element.asJsonArray else null
    }
}
