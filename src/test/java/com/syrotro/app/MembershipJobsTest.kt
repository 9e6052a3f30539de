/*
 * Exercises the membership flows against TestServer. Each test signs a fresh user in, may credit
 * stars, and builds MembershipActivity with the session's access token as an extra. Helpers wait
 * for the loaded star count and month price before returning. Purchase and redeem sheets are taken
 * as the latest shown dialog. Record lists are forced through measure and layout so their rows can
 * be read. Assertions check both the UI text and the server-side user record or order list.
 */
package com.syrotro.app

import android.app.Dialog
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.SessionStore
import com.syrotro.stub.StubUser
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MembershipJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Server-side record of the signed-in user, set by signIn; tests read its info and
     * experienceSeconds after acting.
     */
    private lateinit var user: StubUser

    private fun signIn() {
        // The login response's userId keys the server's user map; the !! fails the test if the
        // server holds no such user.
        user = TestServer.stub.state.users[JSONObject(TestServer.signIn("星星用户")).getInt("userId")]!!
    }

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun text(d: Dialog, id: Int) = d.findViewById<TextView>(id).text.toString()

    /** Signs a new user in, gives it stars, and opens the membership page with the extra the mine tab puts. */
    private fun membership(stars: Int = 15): MembershipActivity {
        signIn()
        // With zero the grant is skipped, and the wait below then expects a count of "0".
        if (stars > 0) TestServer.giveStars(user.id, stars)
        val intent = Intent(app, MembershipActivity::class.java).putExtra("access_token", SessionStore.getAccessToken(app))
        return Robolectric.buildActivity(MembershipActivity::class.java, intent).setup().get().also { a ->
            TestServer.waitUntil { text(a, R.id.tvStarCount) == "$stars" && text(a, R.id.tvPriceMonth) == "12.00" }
        }
    }

    private fun openRedeemSheet(a: MembershipActivity): Dialog {
        a.findViewById<View>(R.id.btnRedeem).performClick()
        // The sheet may appear after the click returns, so this polls until the newest dialog is a
        // showing BottomSheetDialog.
        TestServer.waitUntil { (ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    private fun purchaseSheet(a: MembershipActivity, card: Int): Dialog {
        a.findViewById<View>(card).performClick()
        return ShadowDialog.getLatestDialog().also { assertTrue(it is BottomSheetDialog && it.isShowing) }
    }

    private fun rows(rv: RecyclerView): List<String> {
        // Without a measure and layout pass no view holders are bound, and
        // findViewHolderForAdapterPosition would return null.
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 2000)
        return (0 until rv.adapter!!.itemCount).map { i ->
            val v = rv.findViewHolderForAdapterPosition(i)!!.itemView
            // Each row becomes type and amount joined by a space, for example 兑换 and -2 give "兑换
            // -2".
            v.findViewById<TextView>(R.id.tvRecordType).text.toString() + " " + v.findViewById<TextView>(R.id.tvRecordAmount).text
        }
    }

    /** Mine tab → 体验时长 opens the page with the stars, time left and the served prices. */
    @Test
    fun mineTabOpensMembershipPage() {
        val login = TestServer.signIn("会员页用户")
        val id = JSONObject(login).getInt("userId")
        TestServer.giveStars(id, 15)
        TestServer.giveExperience(id)
        // The hub is opened straight on the mine tab, and the duration item is polled for until it
        // is inflated.
        val hub = Steps.hub(login, MainHubActivity.TAB_MINE)
        TestServer.waitUntil { hub.findViewById<View?>(R.id.itemDuration) != null }
        hub.findViewById<View>(R.id.itemDuration).performClick()
        val next = shadowOf(hub).nextStartedActivity
        assertEquals(MembershipActivity::class.java.name, next.component?.className)
        val a = Robolectric.buildActivity(MembershipActivity::class.java, next).setup().get()
        TestServer.waitUntil { text(a, R.id.tvStarCount) == "15" && text(a, R.id.tvPriceMonth) == "12.00" }
        // The asserted text implies that giveExperience grants exactly three days, shown as days,
        // hours and minutes.
        assertEquals("3天0小时0分钟", text(a, R.id.tvDuration))
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvVipBadge).visibility)
        assertEquals("（10.00元/月）", text(a, R.id.tvPriceSuffixQuarter))
        // Switching to the super member tab changes the shown prices at once, with no wait before
        // the asserts.
        a.findViewById<View>(R.id.tabSuperMember).performClick()
        assertEquals("22.00", text(a, R.id.tvPriceMonth))
        assertEquals("188.00", text(a, R.id.tvPriceYear))
    }

    /** A one-off card and the auto-renew card end in the code's "install WeChat" path; nothing is ordered or paid. */
    @Test
    fun j2j3_purchasesEndAtInstallWeChatAndStayUnpaid() {
        val a = membership()
        for ((card, title) in listOf(R.id.cardMonth to "成为付费会员（月卡）", R.id.cardMonthly to "成为付费会员（连续包月）")) {
            val sheet = purchaseSheet(a, card)
            assertEquals(title, text(sheet, R.id.tvPurchaseTitle))
            sheet.findViewById<View>(R.id.btnConfirmPurchase).performClick()
            // Each confirm must end in the install prompt. The toast is reset so the next card's
            // wait cannot pass on the old toast.
            TestServer.waitUntil { ShadowToast.getTextOfLatestToast() == "请先安装微信" }
            ShadowToast.reset()
        }
        TestServer.waitUntil { text(a, R.id.tvStarCount) == "15" }
        // No order for this user and a grade still at 0 show that neither purchase reached the
        // server.
        assertTrue(TestServer.stub.membership.orders.none { it.userId == user.id })
        assertEquals(0, user.info.get("grade").asInt)
    }

    /** One hour costs one star by the served rules; the page shows the new balance and time. */
    @Test
    fun redeemStarsForAnHour() {
        val a = membership()
        val sheet = openRedeemSheet(a)
        // With 15 stars at one star per hour, the sheet offers 15 hours.
        assertEquals("15小时", text(sheet, R.id.tvRedeemableDuration))
        sheet.findViewById<View>(R.id.btnRedeemOneHour).performClick()
        TestServer.waitUntil { text(a, R.id.tvStarCount) == "14" }
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast())
        assertEquals("1小时0分钟", text(a, R.id.tvDuration))
        assertEquals(3600L, user.experienceSeconds)
    }

    /** No stars for a day: the code's own dialog, leading to the rules; an empty custom entry is refused. */
    @Test
    fun redeemWithTooFewStarsIsRefusedByTheApp() {
        val a = membership(stars = 0)
        val sheet = openRedeemSheet(a)
        // The custom entry is left empty, so the app refuses it with a toast and sends nothing.
        sheet.findViewById<View>(R.id.btnRedeemCustom).performClick()
        assertEquals("请输入有效的兑换时长", ShadowToast.getTextOfLatestToast())
        sheet.findViewById<View>(R.id.btnRedeemOneDay).performClick()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("星星不足，需要20颗星", prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The main looper is drained so that work posted by the positive button runs before the
        // started activity is read.
        ShadowLooper.idleMainLooper()
        assertEquals(StarRulesActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertEquals(0, user.info.get("starCount").asInt)
    }

    /** The star count opens the records: the reward the test gave, the exchange, and the exchange's time. */
    @Test
    fun starAndExchangeRecords() {
        val a = membership()
        // Exchanges 2 stars through the API rather than the UI, so the page still holds the count
        // of 15 it loaded.
        runBlocking { ApiService.requestStarExchange(2, SessionStore.getAccessToken(app)) }
        a.findViewById<View>(R.id.tvStarCount).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(15, next.getIntExtra("star_count", 0))
        val records = Robolectric.buildActivity(StarRecordActivity::class.java, next).setup().get()
        val rv = records.findViewById<RecyclerView>(R.id.rvStarRecord)
        TestServer.waitUntil { rv.adapter!!.itemCount == 2 }
        // Rows run newest first: the 2-star exchange, then the 15-star grant made by membership().
        assertEquals(listOf("兑换 -2", "系统奖励 +15"), rows(rv))
        records.findViewById<View>(R.id.tabRedeemRecord).performClick()
        TestServer.waitUntil { rv.adapter!!.itemCount == 1 }
        // The redeem tab lists the exchange by the time it bought: 2 stars for 2 hours.
        assertEquals(listOf("2小时0分钟 -2"), rows(rv))
    }

    /** The star rules page, the auto-renew guide and a purchase agreement opened in the browser. */
    @Test
    fun rulesGuideAndAgreements() {
        val a = membership()
        a.findViewById<View>(R.id.tvStarRules).performClick()
        val rules = Robolectric.buildActivity(StarRulesActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        rules.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(rules.isFinishing)
        a.findViewById<View>(R.id.tvAutoRenewGuide).performClick()
        assertEquals("连续包月关闭指引", text(ShadowDialog.getLatestDialog(), R.id.tvTitle))
        val agreement = purchaseSheet(a, R.id.cardMonthly).findViewById<TextView>(R.id.tvPurchaseAgreement)
        val links = (agreement.text as Spanned).getSpans(0, agreement.text.length, ClickableSpan::class.java)
        // The last clickable span in the agreement text is expected to launch a browser view
        // intent for the subscription agreement.
        links.last().onClick(agreement)
        val web = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://vendor.example/docs/subscribe1.html", web.dataString)
    }
}
