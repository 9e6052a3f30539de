/*
 * Stand-in backend routes of the signed-in user's own profile (see StubServer): the profile, its
 * completion and each edit of users/updateUser (1 nickname, 2 signature, 3 region, 4 radius id,
 * unique among users, 5 avatar), a new invitation code (issued by PlanetRoutes), and the region
 * list the region picker reads (common/regionList), from the small region seed below.
 */
package com.syrotro.stub

import com.google.gson.JsonObject

class UserRoutes(private val server: StubServer) {
    private val state = server.state

    /** One region of the seed; a province's cities are its children. */
    class Region(val code: String, val name: String, val children: List<Region> = emptyList())

    /** Countries (regionList country=2); China's provinces and their cities (country=1, level 1 and 2). */
    val countries = listOf(Region("156", "中国"), Region("392", "日本"), Region("702", "新加坡"), Region("784", "阿联酋"))
    val provinces = listOf(
        Region("110000", "北京市", listOf(Region("110101", "东城区"), Region("110105", "朝阳区"), Region("110108", "海淀区"))),
        Region("310000", "上海市", listOf(Region("310101", "黄浦区"), Region("310115", "浦东新区"))),
        Region("330000", "浙江省", listOf(Region("330100", "杭州市"), Region("330200", "宁波市"))),
        Region("440000", "广东省", listOf(Region("440100", "广州市"), Region("440300", "深圳市")))
    )

    init {
        server.route("users/getUserInfo") { call -> userInfo(call.user) }
        server.route("users/improvePersonalInformation") { call ->
            val user = call.user
            val nickname = call.str("nickname").trim()
            if (nickname.isEmpty()) throw StubFailure(-1, "昵称不能为空")
            setRegion(user, call)
            user.info.addProperty("nickname", nickname)
            user.info.addProperty("personalitySign", call.str("personalitySign"))
            user.info.addProperty("profilePicture", call.str("profilePicture"))
            user.infoStatus = 1
            null
        }
        server.route("users/updateUser") { call ->
            val user = call.user
            when (call.int("type")) {
                1 -> {
                    val nickname = call.str("nickname").trim()
                    if (nickname.isEmpty()) throw StubFailure(-1, "昵称不能为空")
                    user.info.addProperty("nickname", nickname)
                }
                2 -> user.info.addProperty("personalitySign", call.str("personalitySign").trim())
                3 -> setRegion(user, call)
                4 -> synchronized(this) {
                    val unumber = call.str("unumber").trim()
                    if (!Regex("[A-Za-z0-9_]{6,20}").matches(unumber)) throw StubFailure(-1, "半径号须为6-20位数字、字母或下划线")
                    if (state.users.values.any { it.id != user.id && it.info.get("uNumber")?.asString == unumber }) {
                        throw StubFailure(-1, "该半径号已被使用")
                    }
                    user.info.addProperty("uNumber", unumber)
                }
                5 -> {
                    val picture = call.str("profilePicture").trim()
                    if (picture.isEmpty()) throw StubFailure(-1, "头像地址不能为空")
                    user.info.addProperty("profilePicture", picture)
                }
                else -> throw StubFailure(-1, "不支持的修改类型")
            }
            null
        }
        server.route("users/updateInvitationCode") { call -> server.planet.issueInvitationCode(call.user) }
        server.route("common/regionList") { call ->
            call.user
            val list = when {
                call.int("country") == 2 && call.int("level") == 1 -> countries
                call.int("country") == 1 && call.int("level") == 1 -> provinces
                call.int("country") == 1 && call.int("level") == 2 -> provinces.firstOrNull { it.code == call.str("code") }?.children.orEmpty()
                else -> emptyList()
            }
            val parent = if (call.int("level") == 2) call.str("code") else ""
            list.map { mapOf("code" to it.code, "name" to it.name, "parentCode" to parent) }
        }
    }

    fun userInfo(user: StubUser): JsonObject = user.info.deepCopy().apply {
        addProperty("userId", user.id)
        addProperty("experienceDuration", user.experienceSeconds)
    }

    /** Country, province and city codes of the call; in China they must be in the seed, and the names are kept with them. */
    private fun setRegion(user: StubUser, call: StubCall) {
        val country = call.int("country", 1)
        val province = call.str("province")
        val area = call.str("area")
        val p = provinces.firstOrNull { it.code == province }
        val a = p?.children?.firstOrNull { it.code == area }
        if (country == 1 && (province.isNotEmpty() && p == null || area.isNotEmpty() && a == null)) throw StubFailure(-1, "地区不存在")
        user.info.addProperty("country", country)
        user.info.addProperty("countryCode", call.str("countryCode"))
        user.info.addProperty("province", province)
        user.info.addProperty("area", area)
        user.info.addProperty("provinceName", p?.name.orEmpty())
        user.info.addProperty("areaName", a?.name.orEmpty())
    }
}
