/*
 * Stand-in backend routes of friends (part of the stand-in backend, see StubServer): the contact
 * list, search by radius id, friend requests and their review, the friend card, remarks and feed
 * permissions, the blacklist, deleting a friend and mutual friends. Friendships themselves live in
 * StubState (befriend / unfriend / friendsOf / areFriends) so that other areas see them.
 */
package com.syrotro.stub

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** A friend request; status 0 pending, 1 agreed, 2 rejected. */
class StubApplication(val id: Int, val fromId: Int, val toId: Int, @Volatile var content: String) {
    @Volatile var status = 0
    @Volatile var time = System.currentTimeMillis()
}

/** What one user set for another: remark and feed permissions (0 = may see, 1 = hidden). */
class StubRelation {
    @Volatile var remark = ""
    @Volatile var noSee = 0
    @Volatile var notSee = 0
    @Volatile var careStatus = 0
}

class FriendRoutes(private val server: StubServer) {
    private val state = server.state
    private val nextApplicationId = AtomicInteger(1)
    val applications = CopyOnWriteArrayList<StubApplication>()
    private val relations = ConcurrentHashMap<Pair<Int, Int>, StubRelation>()
    /** owner -> blocked user ids, in the order they were blocked */
    private val blacklists = ConcurrentHashMap<Int, MutableList<Int>>()

    init {
        server.route("friend/friendList") { call -> friendList(call.user) }
        server.route("applicaRecord/search") { call ->
            call.user
            val found = userByUnumber(call.str("unumber"))
            mapOf("userId" to found.id, "nickname" to found.nickname, "uNumber" to unumberOf(found), "profilePicture" to found.avatar)
        }
        server.route("applicaRecord/applicaAdd") { call -> applicaAdd(call) }
        server.route("applicaRecord/list") { call ->
            val me = call.user.id
            val rows = applications.filter { it.toId == me || it.fromId == me }.sortedByDescending { it.time }.map { a ->
                val incoming = a.toId == me
                val other = state.users[if (incoming) a.fromId else a.toId]
                mapOf(
                    "recordId" to a.id,
                    "nickname" to other?.nickname.orEmpty(),
                    "profilePicture" to other?.avatar.orEmpty(),
                    "content" to a.content,
                    "status" to a.status,
                    "type" to if (incoming) 2 else 1,
                    "createTime" to server.formatTime(a.time)
                )
            }
            server.page(call, rows) { it }
        }
        server.route("applicaRecord/confirm") { call ->
            val me = call.user
            val a = applications.firstOrNull { it.id == call.int("recordId") && it.toId == me.id }
                ?: throw StubFailure(-1, "申请记录不存在")
            if (a.status != 0) throw StubFailure(-1, "该申请已处理")
            when (call.int("status")) {
                1 -> {
                    a.status = 1
                    state.befriend(a.fromId, a.toId)
                    // A request the other way round is settled by the same answer.
                    applications.filter { it.fromId == me.id && it.toId == a.fromId && it.status == 0 }.forEach { it.status = 1 }
                    server.chat.notify(a.fromId, "好友申请已通过", "${me.nickname} 已通过你的好友申请，现在可以开始聊天了")
                }
                2 -> a.status = 2
                else -> throw StubFailure(-1, "status 无效")
            }
            null
        }
        server.route("friend/friendInfo") { call ->
            val me = call.user
            val other = state.users[call.int("userId")] ?: throw StubFailure(-1, "用户不存在")
            val rel = relationOrNull(me.id, other.id)
            val info = other.info
            mapOf(
                "userId" to other.id,
                // The client knows two kinds: 1 friend, 2 not (yet) a friend.
                "type" to if (state.areFriends(me.id, other.id)) 1 else 2,
                "isSysUser" to 1,
                "nickname" to other.nickname,
                "uNumber" to unumberOf(other),
                "provinceName" to info.get("provinceName")?.asString.orEmpty(),
                "areaName" to info.get("areaName")?.asString.orEmpty(),
                "profilePicture" to other.avatar,
                "personalitySign" to info.get("personalitySign")?.asString.orEmpty(),
                "circleId" to (info.get("circleId")?.asLong ?: 0L),
                "remark" to rel?.remark.orEmpty(),
                "noSee" to (rel?.noSee ?: 0),
                "notSee" to (rel?.notSee ?: 0),
                "careStatus" to (rel?.careStatus ?: 0),
                "blockFlag" to if (isBlocked(me.id, other.id)) 2 else 1
            )
        }
        server.route("friend/updateFriend") { call ->
            if (!state.areFriends(call.user.id, call.int("userId"))) throw StubFailure(-1, "对方不是你的好友")
            updateRelation(call)
        }
        server.route("friend/updateFriendsOfFriends") { call -> updateRelation(call) }
        server.route("friend/delFriend") { call ->
            val me = call.user.id
            val other = call.int("userId")
            if (!state.areFriends(me, other)) throw StubFailure(-1, "对方不是你的好友")
            state.unfriend(me, other)
            null
        }
        server.route("friend/mutualFriend") { call ->
            val me = call.user.id
            val other = call.int("userId")
            (state.friendsOf(me) intersect state.friendsOf(other)).sorted().mapNotNull { state.users[it] }.map { u ->
                mapOf("userId" to u.id, "nickname" to u.nickname, "profilePicture" to u.avatar)
            }
        }
        server.route("blacklist/pullBlack") { call ->
            val me = call.user.id
            val other = userByUnumber(call.str("unumber"))
            if (other.id == me) throw StubFailure(-1, "不能拉黑自己")
            val list = blacklists.getOrPut(me) { CopyOnWriteArrayList() }
            if (other.id !in list) list.add(other.id)
            null
        }
        server.route("blacklist/removeFromBlacklist") { call ->
            val other = userByUnumber(call.str("unumber"))
            if (blacklists[call.user.id]?.remove(other.id) != true) throw StubFailure(-1, "对方不在黑名单中")
            null
        }
        server.route("blacklist/blackList") { call ->
            val rows = blacklists[call.user.id].orEmpty().reversed().mapNotNull { state.users[it] }.map { u ->
                mapOf("userId" to u.id, "nickname" to u.nickname, "profilePicture" to u.avatar, "uNumber" to unumberOf(u))
            }
            server.page(call, rows) { it }
        }
    }

    /** True when owner has put other on the blacklist. */
    fun isBlocked(owner: Int, other: Int): Boolean = blacklists[owner]?.contains(other) == true

    /** What owner set for other, or null when nothing was set. */
    fun relationOrNull(owner: Int, other: Int): StubRelation? = relations[owner to other]

    /** Friend requests to the user still waiting for an answer (the contacts tab's badge). */
    fun pendingRequestCount(userId: Int): Int = applications.count { it.toId == userId && it.status == 0 }

    fun unumberOf(user: StubUser): String = user.info.get("uNumber")?.asString.orEmpty()

    private fun userByUnumber(unumber: String): StubUser =
        state.users.values.firstOrNull { unumberOf(it) == unumber.trim() } ?: throw StubFailure(-1, "用户不存在")

    private fun applicaAdd(call: StubCall): Any? {
        val me = call.user
        val target = state.users[call.int("userId")] ?: throw StubFailure(-1, "用户不存在")
        if (target.id == me.id) throw StubFailure(-1, "不能添加自己为好友")
        if (state.areFriends(me.id, target.id)) throw StubFailure(-1, "你们已经是好友了")
        if (isBlocked(target.id, me.id)) throw StubFailure(-1, "对方拒绝接收你的好友申请")
        val code = target.info.get("invitationCode")?.asString.orEmpty()
        if (code.isEmpty() || !code.equals(call.str("invitationCode").trim(), ignoreCase = true)) {
            throw StubFailure(-1, "邀请码错误")
        }
        val pending = applications.firstOrNull { it.fromId == me.id && it.toId == target.id && it.status == 0 }
        if (pending != null) {
            pending.content = call.str("content")
            pending.time = System.currentTimeMillis()
        } else {
            applications.add(StubApplication(nextApplicationId.getAndIncrement(), me.id, target.id, call.str("content")))
        }
        return null
    }

    private fun updateRelation(call: StubCall): Any? {
        val me = call.user.id
        val other = state.users[call.int("userId")] ?: throw StubFailure(-1, "用户不存在")
        val rel = relations.getOrPut(me to other.id) { StubRelation() }
        if (call.params.has("remark")) rel.remark = call.str("remark").trim()
        if (call.params.has("noSee")) rel.noSee = call.int("noSee")
        if (call.params.has("notSee")) rel.notSee = call.int("notSee")
        if (call.params.has("careStatus")) rel.careStatus = call.int("careStatus")
        return null
    }

    /** The friend list: groups by index letter, A-Z then "#", each with its friends. */
    private fun friendList(me: StubUser): List<Map<String, Any>> {
        val friends = state.friendsOf(me.id).mapNotNull { state.users[it] }.map { u ->
            val remark = relationOrNull(me.id, u.id)?.remark.orEmpty()
            val shown = remark.ifEmpty { u.nickname }
            val initial = shown.firstOrNull()?.uppercaseChar()?.takeIf { it in 'A'..'Z' }?.toString() ?: "#"
            initial to mapOf(
                "userId" to u.id,
                "nickname" to u.nickname,
                "remark" to remark,
                "profilePicture" to u.avatar,
                "nickNameInitial" to initial,
                "isSysUser" to 1
            )
        }
        return friends.groupBy({ it.first }, { it.second })
            .toSortedMap(compareBy<String> { if (it == "#") 1 else 0 }.thenBy { it })
            .map { (letter, list) -> mapOf("index" to letter, "friendList" to list) }
    }
}
