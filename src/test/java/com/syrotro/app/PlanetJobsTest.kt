package com.syrotro.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.syrotro.app.network.ApiService
import com.syrotro.app.planet.MyPlanetInfo
import com.syrotro.app.utils.SessionStore
import java.io.Serializable
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlanetJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun token() = SessionStore.getAccessToken(app)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** A seeded guide's invitation code, as its own profile (the mine tab) shows it. */
    private fun guideCode(): String = runBlocking {
        TestServer.signIn(null, TestServer.stub.planet.guideMobiles[0])
        JSONObject(ApiService.requestGetUserInfo(token()).decryptedData).getString("invitationCode")
    }

    private fun myPlanet(): MyPlanetInfo = runBlocking { MyPlanetInfo.parseFromDecrypted(ApiService.requestMyPlanet(token()).decryptedData)!! }

    private fun nextStarted(a: Activity): Intent {
        var next: Intent? = null
        TestServer.waitUntil { shadowOf(a).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    /** The join page as the mine tab opens it for a user on no planet. */
    private fun joinPage() = Robolectric.buildActivity(
        MyPlanetJoinActivity::class.java, Intent(app, MyPlanetJoinActivity::class.java).putExtra("access_token", token())
    ).setup()

    /** A new user who joined the guide's planet, on the detail page as the mine tab opens it. */
    private fun resident(): ActivityController<MyPlanetDetailActivity> {
        val code = guideCode()
        TestServer.signIn("居民")
        runBlocking { assertEquals(1, ApiService.requestJoinPlanet(code, token()).code) }
        val intent = Intent(app, MyPlanetDetailActivity::class.java).putExtra("access_token", token())
            .putExtra("planet_info", myPlanet() as Serializable)
        return Robolectric.buildActivity(MyPlanetDetailActivity::class.java, intent).setup()
    }

    private fun joinWith(page: Activity, code: String) {
        page.findViewById<EditText>(R.id.etPlanetCode).setText(code)
        page.findViewById<View>(R.id.btnJoinWithCode).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirmJoin).performClick()
    }

    /** The mine tab's planet row opens the join page, and once the user lives on a planet, the detail page. */
    @Test
    fun minePlanetRowRoutesByStatus() {
        val code = guideCode()
        val login = TestServer.signIn("星球新人")
        val hub = Steps.hub(login, MainHubActivity.TAB_MINE)
        TestServer.waitUntil { hub.findViewById<View?>(R.id.itemPlanet) != null }
        hub.findViewById<View>(R.id.itemPlanet).performClick()
        val join = nextStarted(hub)
        assertEquals(MyPlanetJoinActivity::class.java.name, join.component?.className)
        assertEquals(token(), join.getStringExtra("access_token"))
        runBlocking { ApiService.requestJoinPlanet(code, token()) }
        hub.findViewById<View>(R.id.itemPlanet).performClick()
        val detail = nextStarted(hub)
        assertEquals(MyPlanetDetailActivity::class.java.name, detail.component?.className)
        assertEquals("蓝湾", (detail.getSerializableExtra("planet_info") as MyPlanetInfo).planetName)
    }

    /** A resident's code, pasted with a long press, joins that planet and opens its detail page. */
    @Test
    fun joinWithAResidentsCode() {
        val code = guideCode()
        TestServer.signIn("入驻者")
        val page = joinPage().get()
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("code", " $code "))
        page.findViewById<EditText>(R.id.etPlanetCode).performLongClick()
        joinWith(page, page.findViewById<EditText>(R.id.etPlanetCode).text.toString())
        val detail = nextStarted(page)
        assertEquals("入驻成功", ShadowToast.getTextOfLatestToast())
        assertTrue(page.isFinishing)
        val shown = Robolectric.buildActivity(MyPlanetDetailActivity::class.java, detail).setup().get()
        assertEquals("蓝湾7", text(shown, R.id.tvPlanetTitle))
        assertEquals("支持型", text(shown, R.id.tvPersonalityName))
        assertEquals(1, myPlanet().status)
    }

    /** The code's own check refuses an empty code; the server refuses a code it never issued, and the page stays. */
    @Test
    fun joinRefusesEmptyAndUnknownCodes() {
        TestServer.signIn("无码者")
        val page = joinPage().get()
        page.findViewById<View>(R.id.btnJoinWithCode).performClick()
        assertEquals("请输入入驻口令", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
        joinWith(page, "NOCODE")
        TestServer.waitUntil { ShadowToast.getTextOfLatestToast() == "星球码无效，请核对后重新输入" }
        assertFalse(page.isFinishing)
        assertEquals(0, myPlanet().status)
    }

    /** The test page opens in the browser with the token; back on the join page, a user now placed moves on to the detail. */
    @Test
    fun planetTestPageAndMigration() {
        val code = guideCode()
        TestServer.signIn("测试者")
        val controller = joinPage()
        val page = controller.get()
        page.findViewById<View>(R.id.btnStartJourney).performClick()
        val web = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://planet-test.example/planet/?token=${token()}", web.dataString)
        // The web test would place the user on a planet; here the user joins by code meanwhile.
        runBlocking { ApiService.requestJoinPlanet(code, token()) }
        controller.pause().resume()
        val detail = Robolectric.buildActivity(MyPlanetDetailActivity::class.java, nextStarted(page)).setup().get()
        detail.findViewById<View>(R.id.btnGoMigrate).performClick()
        assertEquals("https://planet-portal.example/planet/?token=${token()}", shadowOf(detail).nextStartedActivity.dataString)
    }

    /** The planet row and the personality row open their intro pages with the planet handed on. */
    @Test
    fun planetAndPersonalityIntros() {
        val detail = resident().get()
        val residentNo = myPlanet().residentNo
        detail.findViewById<View>(R.id.rowPlanet).performClick()
        val planet = Robolectric.buildActivity(PlanetIntroActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        assertEquals("蓝湾_7", text(planet, R.id.tvTitle))
        val body = text(planet, R.id.tvBody)
        assertTrue(body, body.contains("蓝湾7号星球") && body.contains("第$residentNo") && body.contains("安静的海边星球"))
        detail.findViewById<View>(R.id.rowPersonality).performClick()
        val personality = Robolectric.buildActivity(PersonalityIntroActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        assertEquals("S", text(personality, R.id.tvCodeTitle))
        assertEquals("支持型Steadiness", text(personality, R.id.tvSubtitle))
        assertEquals("重视安稳与信任，是团队里让人安心的那个人。", text(personality, R.id.tvCore))
    }

    /** Both switches reach the server; once the user has left, a refused change shows its message and the switch reverts. */
    @Test
    fun personalityAndSamePlanetSwitches() {
        val detail = resident().get()
        val show = detail.findViewById<SwitchCompat>(R.id.switchShowType)
        val see = detail.findViewById<SwitchCompat>(R.id.switchHideSamePlanet)
        assertTrue(show.isChecked && !see.isChecked)
        show.performClick()
        see.performClick()
        TestServer.waitUntil { show.isEnabled && see.isEnabled && myPlanet().let { it.isShowPersonality == 0 && it.noSee == 0 } }
        runBlocking { ApiService.requestQuitPlanet(token()) }
        see.performClick()
        TestServer.waitUntil { ShadowToast.getTextOfLatestToast() == "你还没有入驻星球" }
        assertTrue(see.isChecked)
    }

    /** The card rules dialog leads to the membership page. */
    @Test
    fun cardRulesLeadToMembership() {
        val detail = resident().get()
        detail.findViewById<View>(R.id.btnViewCardRules).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnBuyMember).performClick()
        val next = shadowOf(detail).nextStartedActivity
        assertEquals(MembershipActivity::class.java.name, next.component?.className)
        assertEquals(token(), next.getStringExtra("access_token"))
    }

    /** Leaving after the confirmation closes the page; the user is then on no planet. */
    @Test
    fun leaveThePlanet() {
        val detail = resident().get()
        detail.findViewById<View>(R.id.btnLeavePlanet).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.tvMessage).text.startsWith("作为蓝湾星系的7号星球的居民，你已经在这个星球上居住了0天"))
        dialog.findViewById<View>(R.id.btnLeave).performClick()
        TestServer.waitUntil { detail.isFinishing }
        assertEquals("已离开星球", ShadowToast.getTextOfLatestToast())
        assertEquals(2, myPlanet().status)
    }

    /** The encyclopedia opens in the browser. */
    @Test
    fun encyclopedia() {
        val detail = resident().get()
        detail.findViewById<View>(R.id.btnViewEncyclopedia).performClick()
        assertEquals("https://planet-portal.example/planet/handbook", shadowOf(detail).nextStartedActivity.dataString)
    }
}
