/*
 * Part of the stand-in backend (see StubServer): planets, their residents, invitation codes.
 * - Every new user is issued an invitation code (issueInvitationCode): kept here and shown in the
 *   user's info as invitationCode, as getUserInfo returns it (a friend request quotes it too, see
 *   FriendRoutes). Entering a resident's code on the
 *   join page (applicaRecord/joinPlanet) makes the caller a resident of the same planet; a code
 *   this server did not issue, or one whose owner lives on no planet, is refused with its message.
 * - The planet test that places users on planets is a web page off this machine, so the planets
 *   and one guide resident on each are seeded below; a guide signs in with its mobile number like
 *   anyone else. A planet's residents share its personality type.
 * - answer/myPlanet: status 0 never joined, 1 resident, 2 left. Joining again after leaving costs
 *   a migration card (planetChangeCard), as the leave dialog tells the user.
 * - applicaRecord/personalityShow, planetNoSee and quitPlanet change the caller's residence.
 */
package com.syrotro.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class PlanetRoutes(private val server: StubServer) {
    private val state = server.state
    private val random = SecureRandom()

    class Planet(
        val name: String, val number: String, val description: String,
        val personality: String, val personalityName: String, val personalityDescription: JsonObject
    ) {
        val residents = AtomicInteger()
    }

    class Residence(val planet: Planet, val residentNo: Int, val since: Long = System.currentTimeMillis()) {
        @Volatile var isShow = 1
        @Volatile var noSee = 1
    }

    val planets = listOf(
        Planet("蓝湾", "7", "安静的海边星球，居民温和可靠，喜欢慢慢把事情做好。", "S", "支持型", personality(
            "S", "支持型", "Steadiness", "稳健的守护者", "重视安稳与信任，是团队里让人安心的那个人。",
            "先考虑大家的感受，再一步步推进。", listOf("耐心", "忠诚", "善于倾听"),
            "学会在变化面前更快地表达自己的想法。", "给自己一点时间适应新环境，但别把需求藏起来。"
        )),
        Planet("赤焰", "3", "炽热的火山星球，居民行动果断，喜欢迎接挑战。", "D", "支配型", personality(
            "D", "支配型", "Dominance", "果断的开拓者", "目标明确，喜欢掌控节奏并快速拿到结果。",
            "先定目标，再找最短的路径。", listOf("果断", "有魄力", "敢于承担"),
            "多听听身边人的节奏，合作会更顺利。", "在做决定前多问一句别人的想法。"
        ))
    )
    /** Guide residents seeded on each planet, by mobile number (in the order of planets). */
    val guideMobiles = listOf("13800000001", "13800000002")
    val issuedCodes = ConcurrentHashMap<String, Int>()
    private val residences = ConcurrentHashMap<Int, Residence>()
    private val leftUsers = ConcurrentHashMap.newKeySet<Int>()
    private val changeCards = ConcurrentHashMap<Int, Int>()

    init {
        state.onNewUser.add { issueInvitationCode(it) }
        planets.forEachIndexed { i, planet ->
            val guide = state.userOrCreate(guideMobiles[i])
            guide.info.addProperty("nickname", "${planet.name}星球向导")
            guide.infoStatus = 1
            residences[guide.id] = Residence(planet, planet.residents.incrementAndGet())
        }
        server.route("answer/myPlanet") { call -> myPlanet(call.user) }
        server.route("applicaRecord/joinPlanet") { call -> join(call.user, call.str("invitationCode").trim()) }
        server.route("applicaRecord/personalityShow") { call ->
            residenceOf(call.user).isShow = if (call.int("isShow") == 1) 1 else 0
            null
        }
        server.route("applicaRecord/planetNoSee") { call ->
            residenceOf(call.user).noSee = if (call.int("noSee") == 1) 1 else 0
            null
        }
        server.route("applicaRecord/quitPlanet") { call ->
            val user = call.user
            residences.remove(user.id) ?: throw StubFailure(-1, "你还没有入驻星球")
            leftUsers.add(user.id)
            null
        }
    }

    /** Gives the user a new invitation code; the one issued before stops working. */
    fun issueInvitationCode(user: StubUser): String {
        var code: String
        do {
            code = (1..6).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")
        } while (issuedCodes.putIfAbsent(code, user.id) != null)
        user.info.get("invitationCode")?.asString?.let { issuedCodes.remove(it) }
        user.info.addProperty("invitationCode", code)
        return code
    }

    /** The personality the user shows to others, or null (no planet, or hidden). */
    fun shownPersonality(userId: Int): String? = residences[userId]?.takeIf { it.isShow == 1 }?.planet?.personality

    private fun residenceOf(user: StubUser) = residences[user.id] ?: throw StubFailure(-1, "你还没有入驻星球")

    private fun join(user: StubUser, code: String): Any? = synchronized(this) {
        val owner = issuedCodes[code]?.let { state.users[it] } ?: throw StubFailure(-1, "星球码无效，请核对后重新输入")
        val home = residences[owner.id] ?: throw StubFailure(-1, "该星球码的主人还没有入驻星球")
        if (residences.containsKey(user.id)) throw StubFailure(-1, "你已入驻星球，请先离开当前星球")
        if (user.id in leftUsers) {
            val cards = changeCards[user.id] ?: 0
            if (cards <= 0) throw StubFailure(-1, "重新入驻星球需要消耗一张移居卡，你的移居卡不足")
            changeCards[user.id] = cards - 1
        }
        residences[user.id] = Residence(home.planet, home.planet.residents.incrementAndGet())
        leftUsers.remove(user.id)
        null
    }

    private fun myPlanet(user: StubUser): JsonObject = JsonObject().apply {
        val home = residences[user.id]
        addProperty("status", if (home != null) 1 else if (user.id in leftUsers) 2 else 0)
        addProperty("planetChangeCard", changeCards[user.id] ?: 0)
        if (home == null) return@apply
        val planet = home.planet
        addProperty("planetName", planet.name)
        addProperty("planetNumber", planet.number)
        addProperty("planetImg", "")
        addProperty("planetDes", planet.description)
        addProperty("residenceDuration", "${(System.currentTimeMillis() - home.since) / 86_400_000}天")
        addProperty("residentNo", home.residentNo)
        addProperty("personality", planet.personality)
        addProperty("personalityName", planet.personalityName)
        addProperty("personalityImg", "")
        add("personalityDescription", planet.personalityDescription)
        addProperty("noSee", home.noSee)
        addProperty("isShowPersonality", home.isShow)
    }

    private fun personality(
        code: String, name: String, nameEn: String, title: String, core: String,
        logic: String, highlights: List<String>, growth: String, tips: String
    ) = JsonObject().apply {
        addProperty("code", code)
        addProperty("name", name)
        addProperty("nameEn", nameEn)
        addProperty("title", title)
        addProperty("core", core)
        addProperty("logic", logic)
        add("highlights", JsonArray().apply { highlights.forEach { add(it) } })
        addProperty("growth", growth)
        addProperty("tips", tips)
    }

    companion object {
        private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
