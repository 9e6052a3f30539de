/*
 * In-memory state of the stand-in backend (see StubServer): users by mobile number, their
 * profiles, access and refresh tokens, the SMS codes it "sent", the devices that signed in,
 * friendships, and the events (likes, comments, replies, sign-ups) that reminders are made of.
 * Each route area keeps the rest of its own state.
 */
package com.syrotro.stub

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class StubUser(val id: Int, val mobile: String) {
    /** Profile as getUserInfo returns it (nickname, profilePicture, uNumber, ...). */
    val info = JsonObject()
    /** 0 until the profile is completed. */
    @Volatile var infoStatus = 0
    /** When the experience time runs out (a new user has none); it runs down in real time. */
    @Volatile var experienceEndsAt = 0L
    /** Experience time left, in seconds counted by the started minute (getUserInfo's experienceDuration). */
    val experienceSeconds: Long get() = maxOf(0L, (experienceEndsAt - System.currentTimeMillis() + 59_999) / 60_000 * 60)

    /** Adds experience time, from now when it had run out. */
    fun addExperience(seconds: Long) {
        experienceEndsAt = maxOf(experienceEndsAt, System.currentTimeMillis()) + seconds * 1000
    }
    val nickname: String get() = info.get("nickname")?.asString.orEmpty()
    val avatar: String get() = info.get("profilePicture")?.asString.orEmpty()
}

/** Something one user did that concerns another (the reminders are made of these). */
data class StubEvent(
    val id: Long,
    val type: String,
    val fromUserId: Int,
    val toUserId: Int,
    val circleId: Long = 0,
    val activityId: Long = 0,
    val text: String = "",
    val time: Long = System.currentTimeMillis()
) {
    @Volatile var read = false
}

/** A sign-in from a device. */
data class StubDevice(val userId: Int, val deviceName: String, val deviceNo: String, val deviceType: String, val time: Long)

class StubState {
    private val random = SecureRandom()
    private val nextUserId = AtomicInteger(10001)
    val users = ConcurrentHashMap<Int, StubUser>()
    private val usersByMobile = ConcurrentHashMap<String, StubUser>()
    private val accessTokens = ConcurrentHashMap<String, Pair<Int, Long>>()
    private val refreshTokens = ConcurrentHashMap<String, Int>()
    private val smsCodes = ConcurrentHashMap<String, String>()
    private val friendships = ConcurrentHashMap<Int, MutableSet<Int>>()
    private val nextEventId = AtomicInteger(1)
    val events = CopyOnWriteArrayList<StubEvent>()
    val devices = CopyOnWriteArrayList<StubDevice>()
    /** Called with each new user, so that a route area can seed its part of the user. */
    val onNewUser = CopyOnWriteArrayList<(StubUser) -> Unit>()

    /** Lifetime of an access token. */
    var accessTokenTtlMs = 2 * 60 * 60 * 1000L

    fun userByMobile(mobile: String): StubUser? = usersByMobile[mobile]

    @Synchronized
    fun userOrCreate(mobile: String): StubUser = usersByMobile.getOrPut(mobile) {
        val user = StubUser(nextUserId.getAndIncrement(), mobile)
        user.info.addProperty("uNumber", (10_000_000 + user.id * 7).toString())
        user.info.addProperty("nickname", "")
        user.info.addProperty("profilePicture", "")
        users[user.id] = user
        onNewUser.forEach { it(user) }
        user
    }

    fun removeUser(user: StubUser) {
        users.remove(user.id)
        usersByMobile.remove(user.mobile)
        friendsOf(user.id).forEach { unfriend(user.id, it) }
        accessTokens.entries.removeIf { it.value.first == user.id }
        refreshTokens.entries.removeIf { it.value == user.id }
    }

    fun newSmsCode(mobile: String): String =
        (100000 + random.nextInt(900000)).toString().also { smsCodes[mobile] = it }

    /** The code is good once. */
    fun takeSmsCode(mobile: String, code: String): Boolean = smsCodes.remove(mobile, code)

    /** The last code "sent" to a number (what the user would read off the phone). */
    fun lastSmsCode(mobile: String): String? = smsCodes[mobile]

    fun issueTokens(user: StubUser): Pair<String, String> {
        val access = token()
        val refresh = token()
        accessTokens[access] = user.id to System.currentTimeMillis() + accessTokenTtlMs
        refreshTokens[refresh] = user.id
        return access to refresh
    }

    /** A refresh token is good once; it is exchanged for a new pair. */
    fun refresh(refreshToken: String): StubUser? =
        refreshTokens.remove(refreshToken)?.let { users[it] }

    fun userForToken(token: String?): StubUser? {
        val (userId, expiresAt) = accessTokens[token ?: return null] ?: return null
        if (System.currentTimeMillis() > expiresAt) return null
        return users[userId]
    }

    /** Lets every access token of the user run out, as time would. */
    fun expireAccessTokens(userId: Int) {
        accessTokens.replaceAll { _, v -> if (v.first == userId) v.first to 0L else v }
    }

    fun friendsOf(userId: Int): Set<Int> = friendships[userId]?.toSet().orEmpty()

    fun areFriends(a: Int, b: Int): Boolean = friendships[a]?.contains(b) == true

    fun befriend(a: Int, b: Int) {
        friendships.getOrPut(a) { ConcurrentHashMap.newKeySet() }.add(b)
        friendships.getOrPut(b) { ConcurrentHashMap.newKeySet() }.add(a)
    }

    fun unfriend(a: Int, b: Int) {
        friendships[a]?.remove(b)
        friendships[b]?.remove(a)
    }

    /** Records an event for toUserId; nothing is recorded for what users do to their own things. */
    fun addEvent(type: String, from: Int, to: Int, circleId: Long = 0, activityId: Long = 0, text: String = "") {
        if (from == to) return
        events.add(StubEvent(nextEventId.getAndIncrement().toLong(), type, from, to, circleId, activityId, text))
    }

    private fun token(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
