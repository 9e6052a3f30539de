/*
 * Stand-in backend routes of the account (see StubServer): minor mode and its PIN, minor-mode
 * usage (enterApp / exitApp), the devices that signed in, deleting the account, complaints, and
 * the config call of the debug screen.
 */
package com.syrotro.stub

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** Minor-mode usage of one user: open visits and the time they added up to. */
class StubUsage {
    @Volatile var enteredAt: Long? = null
    @Volatile var visits = 0
    @Volatile var usedMs = 0L
}

/** A complaint one user made about another. */
data class StubFeedback(
    val feedbackNo: String,
    val fromUserId: Int,
    val reportedUserId: Int,
    val reportedName: String,
    val optionsId: Int,
    val type: Int,
    val time: Long,
    @Volatile var status: Int = 1
)

class AccountRoutes(private val server: StubServer) {
    private val state = server.state
    private val pins = ConcurrentHashMap<Int, String>()
    val usage = ConcurrentHashMap<Int, StubUsage>()
    val feedback = CopyOnWriteArrayList<StubFeedback>()
    private val nextFeedback = AtomicInteger(1)

    /** The reasons a user can be reported for, as the service lists them. */
    val complaintOptions = linkedMapOf(
        1 to "色情低俗",
        2 to "骚扰谩骂",
        3 to "诈骗或虚假信息",
        4 to "冒充他人",
        5 to "未成年人相关违规",
        6 to "其他"
    )

    init {
        server.route("users/openMinorMode") { call ->
            val user = call.user
            val password = call.str("password")
            if (!Regex("\\d{4}").matches(password)) throw StubFailure(-1, "请设置4位数字密码")
            if (pins.containsKey(user.id)) throw StubFailure(-1, "未成年模式已开启")
            pins[user.id] = password
            user.info.addProperty("minorMode", 1)
            null
        }
        server.route("users/closeMinorMode") { call ->
            val user = call.user
            val pin = pins[user.id] ?: throw StubFailure(-1, "未成年模式未开启")
            if (call.str("password") != pin) throw StubFailure(-1, "密码错误")
            pins.remove(user.id)
            user.info.addProperty("minorMode", 0)
            null
        }
        server.route("users/enterApp") { call ->
            val user = call.user
            if (!pins.containsKey(user.id)) throw StubFailure(-1, "未成年模式未开启")
            val u = usage.getOrPut(user.id) { StubUsage() }
            if (u.enteredAt == null) {
                u.enteredAt = System.currentTimeMillis()
                u.visits++
            }
            null
        }
        server.route("users/exitApp") { call ->
            val u = usage[call.user.id] ?: throw StubFailure(-1, "没有进行中的使用记录")
            val since = u.enteredAt ?: throw StubFailure(-1, "没有进行中的使用记录")
            u.usedMs += System.currentTimeMillis() - since
            u.enteredAt = null
            null
        }
        server.route("device/deviceList") { call ->
            val user = call.user
            val mine = state.devices.filter { it.userId == user.id }.sortedByDescending { it.time }
            server.page(call, mine) { d ->
                mapOf(
                    "deviceName" to d.deviceName,
                    "deviceCode" to d.deviceNo,
                    "type" to d.deviceType,
                    "createTime" to server.formatTime(d.time)
                )
            }
        }
        server.route("users/logOff") { call ->
            val user = call.user
            val mobile = call.str("mobile")
            if (mobile != user.mobile) throw StubFailure(-1, "手机号与当前账号不一致")
            if (!state.takeSmsCode(mobile, call.str("smsCode"))) throw StubFailure(-1, "验证码错误或已失效")
            pins.remove(user.id)
            usage.remove(user.id)
            state.removeUser(user)
            server.log("account of $mobile deleted")
            null
        }
        server.route("feedback/complaintOptionsList") { call ->
            call.user
            complaintOptions.map { (id, text) -> mapOf("id" to id, "content" to text) }
        }
        server.route("feedback/submitFeedback") { call ->
            val user = call.user
            val optionsId = call.int("optionsId")
            if (optionsId !in complaintOptions) throw StubFailure(-1, "投诉原因无效")
            val reported = state.users[call.int("reportedUserId")] ?: throw StubFailure(-1, "被投诉用户不存在")
            if (reported.id == user.id) throw StubFailure(-1, "不能投诉自己")
            val now = System.currentTimeMillis()
            val no = "FB" + server.formatTime(now, "yyyyMMdd") +
                "%04d".format(nextFeedback.getAndIncrement())
            feedback.add(StubFeedback(no, user.id, reported.id, reported.nickname, optionsId, call.int("type", 1), now))
            mapOf("feedbackNo" to no)
        }
        server.route("feedback/myFeedback") { call ->
            val user = call.user
            val mine = feedback.filter { it.fromUserId == user.id }.sortedByDescending { it.time }
            server.page(call, mine) { f ->
                mapOf(
                    "feedbackNo" to f.feedbackNo,
                    "reportedName" to f.reportedName,
                    "reason" to complaintOptions[f.optionsId],
                    "feedbackTime" to server.formatTime(f.time),
                    "status" to f.status,
                    "type" to f.type
                )
            }
        }
        server.route("common/config") { call ->
            // Public: no token is sent. A known userId gets that user's switches.
            val user = call.str("userId").toIntOrNull()?.let { state.users[it] }
            mapOf(
                "serverTime" to System.currentTimeMillis(),
                "minorModePinLength" to 4,
                "complaintOptionCount" to complaintOptions.size,
                "minorMode" to (user?.let { if (pins.containsKey(it.id)) 1 else 0 })
            )
        }
    }
}
