/*
 * Part of the stand-in backend (see StubServer): membership goods and orders, stars, and the
 * exchange of stars for experience time.
 * - goods/list serves the small catalog seeded below (type 1 normal / 2 super member; period 1
 *   month, 2 quarter, 3 year, 4 auto-renew monthly; goodsPrice in fen).
 * - pay/placeOrder and pay/preSigning create an order for the caller and keep it unpaid: no
 *   payment reaches this machine, so no order is ever paid and grade / membershipExpiraDate are
 *   never extended.
 * - star/exchange turns stars into experience time by the rates star/exchangeRules serves.
 *   The balance and membership live in the user's info as getUserInfo returns them: starCount,
 *   grade (0 none, 1 VIP, 2 SVIP), membershipExpiraDate; the experience time left
 *   (experienceDuration) runs down from StubUser.experienceEndsAt.
 * - star/starRecord and star/exchangeRecords page through the caller's records (newest first).
 * Stars: the star record types (1 posting, 2 like, 3 comment, 4 activity, 5 system reward, ...)
 * name what earns them; nothing in the stand-in grants any, so a new user starts with none.
 */
package com.syrotro.stub

import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MembershipRoutes(private val server: StubServer) {

    data class Goods(val id: Int, val type: Int, val period: Int, val goodsPrice: Int, val goodsName: String)

    /** An order stays unpaid: nothing pays it on this machine. */
    data class Order(val orderNo: String, val userId: Int, val goodsId: Int, val kind: String, val time: Long)

    class StarRecord(val type: Int, val starChange: Int, val remark: String, val time: Long = System.currentTimeMillis())

    class ExchangeRecord(val star: Int, val duration: Long, val time: Long = System.currentTimeMillis())

    val goods = listOf(
        Goods(1, 1, 4, 880, "普通会员-连续包月"),
        Goods(2, 1, 1, 1200, "普通会员-月卡"),
        Goods(3, 1, 2, 3000, "普通会员-季卡"),
        Goods(4, 1, 3, 9800, "普通会员-年卡"),
        Goods(5, 2, 4, 1680, "超级会员-连续包月"),
        Goods(6, 2, 1, 2200, "超级会员-月卡"),
        Goods(7, 2, 2, 5800, "超级会员-季卡"),
        Goods(8, 2, 3, 18800, "超级会员-年卡")
    )
    val orders = CopyOnWriteArrayList<Order>()
    private val starRecords = ConcurrentHashMap<Int, CopyOnWriteArrayList<StarRecord>>()
    private val exchangeRecords = ConcurrentHashMap<Int, CopyOnWriteArrayList<ExchangeRecord>>()

    init {
        server.state.onNewUser.add { user ->
            user.info.addProperty("grade", 0)
            user.info.addProperty("membershipExpiraDate", "")
            user.info.addProperty("starCount", 0)
        }
        server.route("goods/list") { call ->
            call.user
            goods
        }
        server.route("pay/placeOrder") { call ->
            val item = goodsFor(call)
            if (item.period == 4) throw StubFailure(-1, "连续包月商品请通过签约开通")
            val order = newOrder(call, item, "placeOrder")
            val nonce = UUID.randomUUID().toString().replace("-", "")
            val timeStamp = (order.time / 1000).toString()
            val prepayId = "wx" + order.orderNo
            mapOf(
                "prepayId" to prepayId,
                "appId" to APP_ID,
                "partnerId" to MCH_ID,
                "nonceStr" to nonce,
                "timeStamp" to timeStamp,
                "packageValue" to "Sign=WXPay",
                "signType" to "HMAC-SHA256",
                "sign" to sha256("appid=$APP_ID&noncestr=$nonce&package=Sign=WXPay&partnerid=$MCH_ID&prepayid=$prepayId&timestamp=$timeStamp&key=stand-in"),
                "tradeType" to "APP"
            )
        }
        server.route("pay/preSigning") { call ->
            val item = goodsFor(call)
            if (item.period != 4) throw StubFailure(-1, "该商品不支持签约")
            val order = newOrder(call, item, "preSigning")
            mapOf(
                "preEntrustwebId" to order.orderNo,
                "miniprogramPath" to "pages/entrust/index?preEntrustwebId=${order.orderNo}",
                "miniprogramUsername" to "gh_0000000000aa"
            )
        }
        server.route("star/exchangeRules") { call ->
            call.user
            mapOf("dayAmount" to DAY_AMOUNT, "timeAmount" to HOUR_AMOUNT)
        }
        server.route("star/exchange") { call -> exchange(call.user, call.int("star")) }
        server.route("star/starRecord") { call ->
            server.page(call, starRecords[call.user.id].orEmpty().reversed()) {
                mapOf("type" to it.type, "remark" to it.remark, "starChange" to it.starChange, "createTime" to server.formatTime(it.time))
            }
        }
        server.route("star/exchangeRecords") { call ->
            server.page(call, exchangeRecords[call.user.id].orEmpty().reversed()) {
                mapOf("star" to it.star, "duration" to it.duration, "createTime" to server.formatTime(it.time))
            }
        }
    }

    fun starCount(user: StubUser): Int = user.info.get("starCount")?.asInt ?: 0

    /** Adds (or with a negative amount takes) stars and records why. */
    fun grantStars(user: StubUser, type: Int, amount: Int, remark: String) = synchronized(user) {
        user.info.addProperty("starCount", starCount(user) + amount)
        starRecords.getOrPut(user.id) { CopyOnWriteArrayList() }.add(StarRecord(type, amount, remark))
    }

    /** Whole days first, then whole hours of what is left; stars that buy neither stay. */
    private fun exchange(user: StubUser, star: Int): Any? = synchronized(user) {
        val days = star / DAY_AMOUNT
        val hours = star % DAY_AMOUNT / HOUR_AMOUNT
        val cost = days * DAY_AMOUNT + hours * HOUR_AMOUNT
        if (cost <= 0) throw StubFailure(-1, "兑换数量至少为${HOUR_AMOUNT}颗星")
        if (starCount(user) < cost) throw StubFailure(-1, "星星不足，当前${starCount(user)}颗")
        val seconds = days * 86_400L + hours * 3_600L
        grantStars(user, 6, -cost, "兑换体验时长")
        user.addExperience(seconds)
        exchangeRecords.getOrPut(user.id) { CopyOnWriteArrayList() }.add(ExchangeRecord(cost, seconds))
        null
    }

    private fun goodsFor(call: StubCall): Goods {
        call.user
        return goods.find { it.id == call.int("goodsId") } ?: throw StubFailure(-1, "商品不存在")
    }

    private fun newOrder(call: StubCall, item: Goods, kind: String): Order {
        val order = Order(System.nanoTime().toString(), call.user.id, item.id, kind, System.currentTimeMillis())
        orders.add(order)
        server.log("$kind order ${order.orderNo} for user ${order.userId}: ${item.goodsName}, unpaid")
        return order
    }

    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02X".format(it) }

    companion object {
        /** Stars for one day and for one hour of experience time. */
        const val DAY_AMOUNT = 20
        const val HOUR_AMOUNT = 1
        private const val APP_ID = "YOUR_WECHAT_APP_ID"
        private const val MCH_ID = "YOUR_WECHAT_MCH_ID"
    }
}
