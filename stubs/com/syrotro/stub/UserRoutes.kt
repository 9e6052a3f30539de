/*
 * Stand-in backend routes of the signed-in user's own profile (see StubServer).
 */
package com.syrotro.stub

import com.google.gson.JsonObject

class UserRoutes(private val server: StubServer) {

    init {
        server.route("users/getUserInfo") { call -> userInfo(call.user) }
        server.route("users/improvePersonalInformation") { call ->
            val user = call.user
            val nickname = call.str("nickname").trim()
            if (nickname.isEmpty()) throw StubFailure(-1, "昵称不能为空")
            user.info.addProperty("nickname", nickname)
            user.info.addProperty("personalitySign", call.str("personalitySign"))
            user.info.addProperty("country", call.int("country", 1))
            user.info.addProperty("countryCode", call.str("countryCode"))
            user.info.addProperty("province", call.str("province"))
            user.info.addProperty("area", call.str("area"))
            user.info.addProperty("profilePicture", call.str("profilePicture"))
            user.infoStatus = 1
            null
        }
    }

    fun userInfo(user: StubUser): JsonObject = user.info.deepCopy().apply {
        addProperty("userId", user.id)
        addProperty("experienceDuration", user.experienceSeconds)
    }
}
