/*
 * Stand-in backend routes of the start: SMS codes, sign-in by SMS code and by one-click token,
 * token refresh (see StubServer).
 */
package com.syrotro.stub

class AuthRoutes(private val server: StubServer) {
    private val state = server.state

    init {
        server.route("sms/send/code") { call ->
            val mobile = call.str("mobile")
            if (!Regex("1\\d{10}").matches(mobile)) throw StubFailure(-1, "手机号格式不正确")
            val code = state.newSmsCode(mobile)
            // No SMS leaves this machine: the code is kept and printed.
            server.log("SMS code for $mobile: $code")
            null
        }
        server.route("login/mobileLogin") { call ->
            val mobile = call.str("mobile")
            if (!state.takeSmsCode(mobile, call.str("smsCode"))) throw StubFailure(-1, "验证码错误或已失效")
            val user = state.userOrCreate(mobile)
            state.devices.add(StubDevice(user.id, call.str("deviceName"), call.str("deviceNo"), call.str("deviceType"), System.currentTimeMillis()))
            loginReply(user)
        }
        server.route("login/oneClickLogin") {
            // One-click tokens come from the carrier; this machine has none to exchange.
            throw StubFailure(-1, "本机号码认证不可用，请使用验证码登录")
        }
        server.route("login/refreshToken") { call ->
            val user = state.refresh(call.str("refreshToken")) ?: throw StubFailure(-1, "refreshToken 无效")
            loginReply(user)
        }
    }

    private fun loginReply(user: StubUser): Map<String, Any> {
        val (access, refresh) = state.issueTokens(user)
        return mapOf(
            "accessToken" to access,
            "refreshToken" to refresh,
            "infoStatus" to user.infoStatus,
            "userId" to user.id,
            "uNumber" to user.info.get("uNumber").asString
        )
    }
}
