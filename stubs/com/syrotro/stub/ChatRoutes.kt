/*
 * Stand-in backend routes of chat (part of the stand-in backend, see StubServer): group chats and
 * their administration (the group routes), conversations and their records (the chat routes), the
 * system notices conversation, and the chat WebSocket at /half-turn/chat/{accessToken}, which
 * relays each message to the other members' sockets, echoes it to the sender, stores it for the
 * record calls and sends the heartbeat pings the client answers.
 */
package com.syrotro.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

/** One group chat; member roles 1 owner, 2 admin, 3 member. */
class StubGroup(val id: Int, val ownerId: Int, @Volatile var name: String) {
    @Volatile var notice = ""
    @Volatile var dismissed = false
    val createTime = System.currentTimeMillis()
    /** userId -> role, in joining order */
    val roles = java.util.Collections.synchronizedMap(LinkedHashMap<Int, Int>())
    val joinTimes = ConcurrentHashMap<Int, Long>()
    val msgNo get() = "G$id"
}

/** One message; senderId 0 is the system. */
class StubMessage(val id: Long, val msgNo: String, val senderId: Int, val receiveId: Int, val msgType: Int, val content: String) {
    val time = System.currentTimeMillis()
}

/** A conversation: one-to-one (two members), a group's, or a user's system notices. */
class StubConversation(val msgNo: String, val memberIds: List<Int>, val groupId: Int = 0, val systemOf: Int = 0) {
    val messages = CopyOnWriteArrayList<StubMessage>()
    val createTime = System.currentTimeMillis()
    /** userId -> time up to which the user has read */
    val readUpTo = ConcurrentHashMap<Int, Long>()
    /** userId -> time the user deleted the conversation from the list */
    val deletedAt = ConcurrentHashMap<Int, Long>()
    val lastTime: Long get() = messages.lastOrNull()?.time ?: createTime
}

class ChatRoutes(private val server: StubServer) {
    private val state = server.state
    private val nextGroupId = AtomicInteger(1)
    private val nextMessageId = AtomicLong(1)
    val groups = ConcurrentHashMap<Int, StubGroup>()
    val conversations = ConcurrentHashMap<String, StubConversation>()
    /** userId -> its open chat sockets */
    private val sockets = ConcurrentHashMap<Int, CopyOnWriteArrayList<WebSocket>>()
    private val pinger = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-chat-ping").apply { isDaemon = true } }

    init {
        // The client counts a heartbeat lost after 45 s without a ping.
        pinger.scheduleAtFixedRate({ sockets.values.flatten().forEach { it.send(PING) } }, 20, 20, TimeUnit.SECONDS)

        server.route("chat/createConversa") { call ->
            val me = call.user
            if (call.int("isGroup") == 1) {
                val group = memberGroup(call.int("targetId"), me.id)
                return@route mapOf("msgNo" to group.msgNo)
            }
            val other = state.users[call.int("targetId")] ?: throw StubFailure(-1, "用户不存在")
            if (other.id == me.id) throw StubFailure(-1, "不能和自己聊天")
            val conversa = single(me.id, other.id)
            conversa.deletedAt.remove(me.id)
            mapOf("msgNo" to conversa.msgNo)
        }
        server.route("chat/conversaList") { call ->
            val me = call.user.id
            val paged = call.params.has("pageSize") || call.params.has("pageNum")
            // The list leaves out what the user deleted (until a newer message); the paged history keeps it.
            val rows = conversations.values
                .filter { isMember(it, me) && (paged || (it.deletedAt[me] ?: -1L) < it.lastTime) }
                .filter { it.systemOf == 0 || it.messages.isNotEmpty() }
                .sortedByDescending { it.lastTime }
                .map { conversaRow(it, me) }
            if (!paged) return@route mapOf("records" to rows, "total" to rows.size)
            server.page(call, rows) { it }
        }
        server.route("chat/conversaChatRecord") { call -> record(call, group = false) }
        server.route("chat/groupChatRecord") { call -> record(call, group = true) }
        server.route("chat/deleteConversa") { call ->
            val me = call.user.id
            val conversa = conversations[call.str("msgNo")]?.takeIf { isMember(it, me) } ?: throw StubFailure(-1, "会话不存在")
            conversa.deletedAt[me] = System.currentTimeMillis()
            null
        }

        server.route("group/initiateGroup") { call ->
            val me = call.user
            val ids = call.ints("userIdList").distinct().filter { it != me.id }
            if (ids.isEmpty()) throw StubFailure(-1, "请至少选择一位好友")
            ids.forEach { if (!state.areFriends(me.id, it)) throw StubFailure(-1, "只能邀请好友入群") }
            val members = listOf(me) + ids.mapNotNull { state.users[it] }
            val group = StubGroup(nextGroupId.getAndIncrement(), me.id, members.take(3).joinToString("、") { it.nickname })
            members.forEach { join(group, it.id, if (it.id == me.id) ROLE_OWNER else ROLE_MEMBER) }
            groups[group.id] = group
            conversations[group.msgNo] = StubConversation(group.msgNo, emptyList(), groupId = group.id)
            mapOf("groupId" to group.id, "groupName" to group.name, "msgNo" to group.msgNo)
        }
        server.route("group/getGroupDetail") { call ->
            val me = call.user.id
            val group = memberGroup(call.int("groupId"), me)
            val members = synchronized(group.roles) { group.roles.entries.map { it.key to it.value } }
                .sortedBy { it.second }
                .mapNotNull { (id, role) -> state.users[id]?.let { it to role } }
                .map { (u, role) ->
                    mapOf(
                        "userId" to u.id,
                        "nickname" to u.nickname,
                        "profilePicture" to u.avatar,
                        "groupNickname" to "",
                        "role" to role,
                        "joinTime" to server.formatTime(group.joinTimes[u.id] ?: group.createTime),
                        "remark" to server.friends.relationOrNull(me, u.id)?.remark.orEmpty()
                    )
                }
            mapOf(
                "groupId" to group.id,
                "groupName" to group.name,
                "groupNotice" to group.notice,
                "createTime" to server.formatTime(group.createTime),
                "memberCount" to members.size,
                "currentUserRole" to group.roles[me]!!,
                "currentUserDisturb" to 0,
                "currentUserRemark" to "",
                "members" to members
            )
        }
        server.route("group/updateGroupName") { call ->
            val group = memberGroup(call.int("groupId"), call.user.id)
            val name = call.str("groupName").trim()
            if (name.isEmpty()) throw StubFailure(-1, "群聊名称不能为空")
            group.name = name
            null
        }
        server.route("group/updateGroupNotice") { call ->
            val group = memberGroup(call.int("groupId"), call.user.id)
            if (group.roles[call.user.id] == ROLE_MEMBER) throw StubFailure(-1, "只有群主和管理员可以发布群公告")
            group.notice = call.str("groupNotice").trim()
            null
        }
        server.route("group/inviteGroupMember") { call ->
            val me = call.user.id
            val group = memberGroup(call.int("groupId"), me)
            val ids = call.ints("userIdList").distinct()
            if (ids.isEmpty()) throw StubFailure(-1, "请至少选择一位好友")
            ids.forEach {
                if (group.roles.containsKey(it)) throw StubFailure(-1, "对方已在群聊中")
                if (!state.areFriends(me, it)) throw StubFailure(-1, "只能邀请好友入群")
            }
            ids.forEach { join(group, it, ROLE_MEMBER) }
            mapOf("groupId" to group.id, "memberCount" to group.roles.size)
        }
        server.route("group/kickGroupMember") { call ->
            val me = call.user.id
            val group = memberGroup(call.int("groupId"), me)
            val myRole = group.roles[me]!!
            val ids = call.ints("userIdList").distinct()
            if (ids.isEmpty()) throw StubFailure(-1, "请至少选择一位成员")
            ids.forEach {
                val role = group.roles[it] ?: throw StubFailure(-1, "对方不在群聊中")
                if (it == me || myRole == ROLE_MEMBER || (myRole == ROLE_ADMIN && role != ROLE_MEMBER)) throw StubFailure(-1, "没有权限移除该成员")
            }
            ids.forEach {
                group.roles.remove(it)
                notify(it, "你已被移出群聊", "你已被移出群聊「${group.name}」")
            }
            null
        }
        server.route("group/appointAdmin") { call -> setRole(call, from = ROLE_MEMBER, to = ROLE_ADMIN) }
        server.route("group/removeAdmin") { call -> setRole(call, from = ROLE_ADMIN, to = ROLE_MEMBER) }
        server.route("group/quitGroup") { call ->
            val me = call.user.id
            val group = memberGroup(call.int("groupId"), me)
            if (group.roles[me] == ROLE_OWNER) throw StubFailure(-1, "群主不能退出群聊，请解散群聊")
            group.roles.remove(me)
            null
        }
        server.route("group/dismissGroup") { call ->
            val me = call.user.id
            val group = memberGroup(call.int("groupId"), me)
            if (group.roles[me] != ROLE_OWNER) throw StubFailure(-1, "只有群主可以解散群聊")
            group.dismissed = true
            group.roles.keys.toList().filter { it != me }.forEach { notify(it, "群聊已解散", "群聊「${group.name}」已被群主解散") }
            null
        }
    }

    /** Adds a notice to the user's system conversation (read on the message tab). */
    fun notify(userId: Int, title: String, content: String) {
        val msgNo = "SYS$userId"
        val conversa = conversations.getOrPut(msgNo) { StubConversation(msgNo, listOf(userId), systemOf = userId) }
        val body = JsonObject().apply {
            addProperty("title", title)
            addProperty("content", content)
        }
        conversa.messages.add(StubMessage(nextMessageId.getAndIncrement(), msgNo, 0, userId, 1, body.toString()))
    }

    /** Messages of the user's conversations that others sent after the user last read them. */
    fun unreadCount(userId: Int): Int = conversations.values.filter { isMember(it, userId) }.sumOf { unread(it, userId) }

    /** The WebSocket upgrade of /half-turn/chat/{accessToken}; an unknown token is refused. */
    fun socket(token: String): MockResponse {
        val user = state.userForToken(token) ?: return MockResponse().setResponseCode(401)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets.getOrPut(user.id) { CopyOnWriteArrayList() }.add(webSocket)
                webSocket.send(PING)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { relay(user, webSocket, text) }.onFailure { server.log("chat frame refused: $it") }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sockets[user.id]?.remove(webSocket)
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets[user.id]?.remove(webSocket)
            }
        })
    }

    private fun relay(sender: StubUser, webSocket: WebSocket, text: String) {
        val frame = JsonParser.parseString(text).asJsonObject
        if (frame.get("type")?.asString == "heartbeat") return
        val content = frame.get("message")?.asString.orEmpty()
        val msgType = frame.get("msgType")?.asInt ?: 1
        val refusal = when {
            content.isBlank() -> "消息内容不能为空"
            frame.get("type")?.asInt == 2 -> groups[frame.get("groupId")?.asInt ?: 0]
                .let { if (it == null || it.dismissed || !it.roles.containsKey(sender.id)) "你不在该群聊中" else null }
            else -> when (val receiver = state.users[frame.get("receiveId")?.asString?.toIntOrNull() ?: 0]) {
                null -> "接收人不存在"
                else -> when {
                    !state.areFriends(sender.id, receiver.id) -> "对方不是你的好友，无法发送消息"
                    server.friends.isBlocked(receiver.id, sender.id) -> "消息已发出，但被对方拒收了"
                    else -> null
                }
            }
        }
        if (refusal != null) {
            webSocket.send(JsonObject().apply {
                addProperty("error", true)
                addProperty("code", "CANNOT_SEND_MESSAGE")
                addProperty("message", refusal)
                add("originalData", frame)
            }.toString())
            return
        }
        val group = if (frame.get("type")?.asInt == 2) groups[frame.get("groupId").asInt] else null
        val receiveId = group?.id ?: frame.get("receiveId").asString.toInt()
        val conversa = if (group != null) conversations[group.msgNo]!! else single(sender.id, receiveId)
        val message = StubMessage(nextMessageId.getAndIncrement(), conversa.msgNo, sender.id, receiveId, msgType, content)
        conversa.messages.add(message)
        conversa.readUpTo[sender.id] = message.time
        val members = membersOf(conversa)
        members.forEach { conversa.deletedAt.remove(it) }
        members.forEach { memberId ->
            val out = JsonObject().apply {
                addProperty("msgNo", conversa.msgNo)
                addProperty("messageId", message.id)
                addProperty("message", content)
                addProperty("msgType", msgType)
                addProperty("isMyself", if (memberId == sender.id) 1 else 0)
                addProperty("sendStatus", "success")
                addProperty("senderNumber", server.friends.unumberOf(sender))
                if (conversa.groupId == 0) addProperty("receiverNumber", state.users[receiveId]?.let { server.friends.unumberOf(it) }.orEmpty())
                addProperty("senderName", sender.nickname)
                addProperty("senderAvatar", sender.avatar)
                addProperty("sendTime", server.formatTime(message.time))
                addProperty("groupId", conversa.groupId)
            }.toString()
            sockets[memberId]?.forEach { it.send(out) }
        }
    }

    private fun record(call: StubCall, group: Boolean): Map<String, Any> {
        val me = call.user
        val conversa = conversations[call.str("msgNo")]?.takeIf { isMember(it, me.id) && (it.groupId != 0) == group }
            ?: throw StubFailure(-1, "会话不存在")
        val all = conversa.messages.toList()
        all.lastOrNull()?.let { conversa.readUpTo[me.id] = it.time }
        // Page 1 holds the newest messages.
        return server.page(call, all.reversed()) { m ->
            val sender = state.users[m.senderId]
            val peer = if (conversa.groupId == 0 && conversa.systemOf == 0) state.users[conversa.memberIds.first { it != me.id }] else null
            mapOf(
                "msgId" to m.id,
                "sendType" to if (m.senderId == me.id) 1 else 2,
                "receiveId" to m.receiveId,
                "groupId" to conversa.groupId,
                "uNumber" to (peer?.let { server.friends.unumberOf(it) } ?: sender?.let { server.friends.unumberOf(it) }).orEmpty(),
                "myNickname" to me.nickname,
                "myProfilePicture" to me.avatar,
                "nickname" to sender?.nickname.orEmpty(),
                "remark" to (sender?.let { server.friends.relationOrNull(me.id, it.id)?.remark }).orEmpty(),
                "profilePicture" to sender?.avatar.orEmpty(),
                "msgType" to m.msgType,
                "withdrawStatus" to 1,
                "msg" to m.content,
                "msgTime" to server.formatTime(m.time)
            )
        }
    }

    private fun conversaRow(c: StubConversation, me: Int): Map<String, Any> {
        val last = c.messages.lastOrNull()
        val row = linkedMapOf<String, Any>(
            "msgNo" to c.msgNo,
            "isGroup" to if (c.groupId != 0) 1 else 0,
            "isSystem" to if (c.systemOf != 0) 1 else 0,
            "msg" to last?.content.orEmpty(),
            "msgType" to (last?.msgType ?: 1),
            "withdrawStatus" to 1,
            "msgTime" to server.formatTime(c.lastTime),
            "unreadSum" to unread(c, me)
        )
        when {
            c.groupId != 0 -> {
                val group = groups[c.groupId]!!
                row["groupId"] = group.id
                row["targetId"] = group.id
                row["groupName"] = group.name
                row["profilePicture"] = group.roles.keys.toList().take(9).mapNotNull { state.users[it]?.avatar?.takeIf { a -> a.isNotEmpty() } }.joinToString(",")
            }
            c.systemOf != 0 -> row["nickname"] = "系统通知"
            else -> {
                val peer = state.users[c.memberIds.first { it != me }]!!
                row["targetId"] = peer.id
                row["userId"] = peer.id
                row["nickname"] = peer.nickname
                row["remark"] = server.friends.relationOrNull(me, peer.id)?.remark.orEmpty()
                row["uNumber"] = server.friends.unumberOf(peer)
                row["profilePicture"] = peer.avatar
            }
        }
        return row
    }

    private fun unread(c: StubConversation, userId: Int): Int {
        val readTime = c.readUpTo[userId] ?: 0L
        return c.messages.count { it.senderId != userId && it.time > readTime }
    }

    private fun setRole(call: StubCall, from: Int, to: Int): Any? {
        val group = memberGroup(call.int("groupId"), call.user.id)
        if (group.roles[call.user.id] != ROLE_OWNER) throw StubFailure(-1, "只有群主可以设置管理员")
        val target = call.int("userId")
        if (group.roles[target] != from) throw StubFailure(-1, if (from == ROLE_MEMBER) "对方不是普通成员" else "对方不是管理员")
        group.roles[target] = to
        return null
    }

    private fun join(group: StubGroup, userId: Int, role: Int) {
        group.roles[userId] = role
        group.joinTimes[userId] = System.currentTimeMillis()
    }

    /** The group, refused unless it stands and the user is in it. */
    private fun memberGroup(groupId: Int, userId: Int): StubGroup {
        val group = groups[groupId]?.takeIf { !it.dismissed } ?: throw StubFailure(-1, "群聊不存在或已解散")
        if (!group.roles.containsKey(userId)) throw StubFailure(-1, "你不在该群聊中")
        return group
    }

    private fun single(a: Int, b: Int): StubConversation {
        val msgNo = "S${minOf(a, b)}_${maxOf(a, b)}"
        return conversations.getOrPut(msgNo) { StubConversation(msgNo, listOf(a, b)) }
    }

    private fun membersOf(c: StubConversation): List<Int> =
        if (c.groupId != 0) groups[c.groupId]?.roles?.keys?.toList().orEmpty() else c.memberIds

    private fun isMember(c: StubConversation, userId: Int): Boolean = when {
        c.groupId != 0 -> groups[c.groupId]?.let { !it.dismissed && it.roles.containsKey(userId) } == true
        else -> userId in c.memberIds
    }

    companion object {
        const val ROLE_OWNER = 1
        const val ROLE_ADMIN = 2
        const val ROLE_MEMBER = 3
        /** Written without spaces: the client looks for the text "type":"heartbeat". */
        const val PING = """{"type":"heartbeat","msg":"ping"}"""
    }
}
