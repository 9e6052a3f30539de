/*
 * Drives the profile screens end to end against the test server: the mine tab, personal info and
 * its editors, homes, the image viewer, the region picker and the invitation code. Each test signs
 * in with TestServer.signIn and opens screens as the app does. It then acts on views and checks
 * both what is shown and the server's stored user, read through Steps.user. The helpers must be
 * called in order: mineTab waits until the account is loaded, personalInfo opens from its user
 * card, open starts a row's editor for a result, and returnTo waits for a screen to finish and
 * delivers its result to the caller through receiveResult.
 */
package com.syrotro.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.SessionStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read on each use, like app, rather than cached in a field.
     */
    private val stub get() = TestServer.stub

    private fun token() = SessionStore.getAccessToken(app)
    /**
     * Reads a TextView's text as a String; it fails with an exception if the id is not under root.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()
    /**
     * Uses the window's decor view as the root, so ids anywhere in the activity's window resolve.
     */
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)
    /**
     * Each personal-info row is a container whose shown value sits in its own tvRowValue, so the
     * same child id is looked up under a different row each time.
     */
    private fun value(a: Activity, row: Int) = text(a.findViewById<View>(row), R.id.tvRowValue)
    /**
     * Reads a field from the server's stored user record as a string, for example held(login,
     * "uNumber"), so assertions compare the screen with what the server holds.
     */
    private fun held(login: String, key: String) = Steps.user(login).info.get(key).asString

    /**
     * FileProvider keeps the roots it resolved first in a static cache, while each test has its own
     * cache dir: it starts afresh before and after the avatar test, so that other tests' crops work too.
     */
    @After
    fun freshFileProvider() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Encodes a blank ARGB bitmap of the given size as PNG bytes. Only its width and height
     * matter, because tests check them after the image goes through the app and the server.
     */
    private fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** The mine tab's view in the hub as sign-in opens it, once my account is shown. */
    private fun mineTab(login: String): Pair<MainHubActivity, View> {
        val hub = Steps.hub(login, MainHubActivity.TAB_MINE)
        val mine = hub.supportFragmentManager.findFragmentByTag("tab_mine")!!.requireView()
        // The invitation code shows a dash until the account request answers, so any other value
        // means the mine tab has its data.
        TestServer.waitUntil { text(mine, R.id.tvInviteCode) != "—" }
        return hub to mine
    }

    /** Personal info as the mine tab's user card opens it, once filled. */
    private fun personalInfo(login: String): Triple<MainHubActivity, PersonalInfoActivity, IntentForResult> {
        val (hub, mine) = mineTab(login)
        mine.findViewById<View>(R.id.userCard).performClick()
        // The user card starts personal info for a result. Keeping this IntentForResult lets
        // returnTo later hand a result back to the hub.
        val started = shadowOf(hub).nextStartedActivityForResult
        val info = Steps.build(PersonalInfoActivity::class.java, started.intent)
        // An empty invite-code value means personal info has not loaded the account yet.
        TestServer.waitUntil { value(info, R.id.rowInviteCode).isNotEmpty() }
        return Triple(hub, info, started)
    }

    /** The screen a row of personal info opens, as it opens it. */
    private fun <T : Activity> open(info: PersonalInfoActivity, row: Int, cls: Class<T>): Pair<T, IntentForResult> {
        info.findViewById<View>(row).performClick()
        val started = shadowOf(info).nextStartedActivityForResult
        // Fails early if the row started some screen other than the one expected.
        assertEquals(cls.name, started.intent.component!!.className)
        return Steps.build(cls, started.intent) to started
    }

    /** Waits for the screen to finish and hands its result to the one that started it. */
    private fun returnTo(caller: Activity, started: IntentForResult, done: Activity) {
        TestServer.waitUntil { done.isFinishing }
        // Delivers the finished screen's result code and intent to the caller, matched by the
        // intent it was started with, as the system would.
        shadowOf(caller).receiveResult(started.intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
        // Waits on a condition that holds at once, giving the caller's result handling a turn
        // before the test asserts.
        TestServer.waitUntil { true }
    }

    /**
     * setText only fills the field; nothing is sent to the server until confirm presses the
     * screen's btnConfirm.
     */
    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    private fun confirm(a: Activity) = a.findViewById<View>(R.id.btnConfirm).performClick()

    /** The mine tab shows my account from the stand-in; the copy buttons put my radius id and invitation code on the clipboard. */
    @Test
    fun mineTabShowsMyAccountAndCopiesMyIds() {
        val login = TestServer.signIn("阿明")
        val mine = mineTab(login).second
        assertEquals("阿明", text(mine, R.id.tvNickname))
        // The radius id label is built from the server's uNumber for this user, prefixed as shown.
        assertEquals("半径号：${held(login, "uNumber")}", text(mine, R.id.tvRadiusId))
        assertEquals(held(login, "invitationCode"), text(mine, R.id.tvInviteCode))
        // A freshly signed-in user shows zero minutes in the duration row.
        assertEquals("0分钟", text(mine.findViewById(R.id.itemDuration), R.id.tvMenuValue))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        mine.findViewById<View>(R.id.btnCopyInviteCode).performClick()
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())
        // Each copy button replaces the primary clip. That is why the second check reads the
        // radius id and not the earlier code.
        assertEquals(held(login, "invitationCode"), clipboard.primaryClip!!.getItemAt(0).text.toString())
        mine.findViewById<View>(R.id.btnCopyRadiusId).performClick()
        assertEquals(held(login, "uNumber"), clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    /** A home shows its owner's header, dynamics and (second tab) activities: mine from the mine tab, a friend's from the friend's card. */
    @Test
    fun aHomeShowsItsOwnersDynamicsAndActivities() {
        // Checks one home: it waits for the named dynamic, requires the list to hold only that
        // row, and checks the header's signature and nickname. It then switches to the gatherings
        // tab, expects the activity row with the owner's nickname, and expects the dynamics list
        // hidden.
        fun assertHome(home: PersonalHomeActivity, nickname: String, signature: String, dynamic: String, activity: String) {
            val dynamics = home.findViewById<RecyclerView>(R.id.rvDynamics)
            Steps.waitRow(dynamics, dynamic)
            assertEquals(listOf(dynamic), Steps.rows(dynamics).map { Steps.text(it, R.id.tvContent) })
            TestServer.waitUntil { text(home, R.id.tvSignature) == signature }
            assertEquals(nickname, text(home, R.id.tvNickname))
            home.findViewById<View>(R.id.tabGatherings).performClick()
            val row = Steps.waitRow(home.findViewById(R.id.rvGatherings), activity)
            assertEquals(nickname, Steps.text(row, R.id.tvNickname))
            assertEquals(View.GONE, dynamics.visibility)
        }
        val amy = Feed.user("艾米") {
            Feed.post("艾米的动态")
            Feed.activity("艾米的组局")
            // The signature set here through requestUpdateUser is what assertHome later expects to
            // read in tvSignature.
            runBlocking { ApiService.requestUpdateUser(2, personalitySign = "爱旅行", accessToken = token()) }
        }
        val me = Feed.user("主页主人") {
            // Making the two users friends on the server lets the owner open 艾米's friend card
            // below; the owner also gets experience on the server.
            Feed.state.befriend(it.id, amy.id)
            TestServer.giveExperience(it.id)
            Feed.post("我的动态")
            Feed.activity("我的组局")
            runBlocking { ApiService.requestUpdateUser(2, personalitySign = "慢慢走", accessToken = token()) }
        }
        val (hub, mine) = mineTab(me.loginData)
        mine.findViewById<View>(R.id.itemHome).performClick()
        // Steps.follow builds the home the hub started from the mine tab's home row, so this
        // checks the owner's own home.
        assertHome(Steps.follow(hub, PersonalHomeActivity::class.java), "主页主人", "慢慢走", "我的动态", "我的组局")

        // The second home is reached from 艾米's card, so the same checks cover a friend's home.
        val card = Steps.card(me.loginData, amy.loginData)
        card.findViewById<View>(R.id.itemHomepage).performClick()
        assertHome(Steps.follow(card, PersonalHomeActivity::class.java), "艾米", "爱旅行", "艾米的动态", "艾米的组局")
    }

    /** The avatar of personal info: pick, crop, upload; the stand-in now serves the picked image as my avatar. */
    @Test
    fun changeMyAvatar() {
        // Called at the start as well as after the test, so this test's FileProvider roots come
        // from its own cache dir.
        freshFileProvider()
        val login = TestServer.signIn("换头像")
        val info = personalInfo(login).second
        info.findViewById<View>(R.id.ivAvatar).performClick()
        val pick = shadowOf(info).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picked = Uri.parse("content://com.syrotro.app.test.photos/avatar")
        val bytes = png(60, 40)
        // The shadow content resolver serves the 60 by 40 PNG bytes whenever the app opens the
        // picked URI.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(bytes) }
        // Delivers the picker's result as if the user chose the image; the app answers by starting
        // the crop screen.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        val crop = shadowOf(info).nextStartedActivityForResult
        assertEquals(AvatarCropActivity::class.java.name, crop.intent.component!!.className)
        // The cropper widget does not run on the JVM: hand back its result as AvatarCropActivity does.
        val cropped = Intent().putExtra(AvatarCropActivity.EXTRA_RESULT_URI, crop.intent.getStringExtra(AvatarCropActivity.EXTRA_SOURCE_URI))
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, cropped)
        // Uploading and saving complete asynchronously, so the test waits for the success toast
        // before reading the user.
        Steps.waitToast("头像已更新")
        val avatar = Steps.user(login).avatar
        assertTrue(avatar.startsWith(stub.baseUrl + "/files/"))
        // Fetches the avatar over HTTP from the test server, so the check covers the stored upload
        // and not the app's local file.
        val served = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(avatar).build()).execute().body!!.bytes()
        val image = BitmapFactory.decodeByteArray(served, 0, served.size)
        assertEquals(60 to 40, image.width to image.height)
    }

    /** Personal info → name: the new name is saved, shown in the row and handed back to the mine tab. */
    @Test
    fun changeMyNickname() {
        val login = TestServer.signIn("旧名字")
        val (hub, info, infoStarted) = personalInfo(login)
        val (edit, started) = open(info, R.id.rowName, EditNameActivity::class.java)
        assertEquals("旧名字", text(edit, R.id.etNickname))
        type(edit, R.id.etNickname, "新名字")
        // Confirming saves the name on the server and then finishes the editor with a result.
        confirm(edit)
        returnTo(info, started, edit)
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        assertEquals("新名字", Steps.user(login).nickname)
        assertEquals("新名字", value(info, R.id.rowName))
        // Back on personal info finishes it with a result that returnTo hands to the hub, whose
        // mine tab then shows the new name.
        info.onBackPressedDispatcher.onBackPressed()
        returnTo(hub, infoStarted, info)
        assertEquals("新名字", text(hub.supportFragmentManager.findFragmentByTag("tab_mine")!!.requireView(), R.id.tvNickname))
    }

    /** Personal info → radius id: the new id is saved and shown; others now find me by it. */
    @Test
    fun changeMyRadiusId() {
        val login = TestServer.signIn("改号者")
        val info = personalInfo(login).second
        val (edit, started) = open(info, R.id.rowRadiusId, EditRadiusIdActivity::class.java)
        assertEquals(held(login, "uNumber"), text(edit, R.id.etRadiusId))
        // Built from the user's id so it differs between users and meets the editor's rules. For
        // id 7 it becomes isle_7, six characters, which is already the minimum length.
        val newId = "isle_${Steps.user(login).id}"
        type(edit, R.id.etRadiusId, newId)
        confirm(edit)
        returnTo(info, started, edit)
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        assertEquals(newId, value(info, R.id.rowRadiusId))
        assertEquals(newId, held(login, "uNumber"))
    }

    /** Personal info → signature: the new signature is saved and shown. */
    @Test
    fun changeMySignature() {
        val login = TestServer.signIn("签名者")
        val info = personalInfo(login).second
        val (edit, started) = open(info, R.id.rowSignature, EditSignatureActivity::class.java)
        // The spaces around the text are typed on purpose: both the row and the server hold the
        // trimmed signature.
        type(edit, R.id.etSignature, "  今天也要开心  ")
        confirm(edit)
        returnTo(info, started, edit)
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        assertEquals("今天也要开心", value(info, R.id.rowSignature))
        assertEquals("今天也要开心", held(login, "personalitySign"))
    }

    /** The editors' own checks refuse a blank name and a malformed radius id unsent; the stand-in refuses a radius id another user has. */
    @Test
    fun editorsRefuseBlankNamesAndBadOrTakenRadiusIds() {
        // The first user's radius id is read before the second user signs in, giving an id that is
        // already taken to try later.
        val taken = held(TestServer.signIn("先到者"), "uNumber")
        val login = TestServer.signIn("后到者")
        val info = personalInfo(login).second
        // .first keeps only the editor; the pending IntentForResult is not needed because the
        // editor is never expected to finish.
        val name = open(info, R.id.rowName, EditNameActivity::class.java).first
        type(name, R.id.etNickname, "   ")
        confirm(name)
        assertEquals("请输入名字", ShadowToast.getTextOfLatestToast())
        assertFalse(name.isFinishing)

        val radius = open(info, R.id.rowRadiusId, EditRadiusIdActivity::class.java).first
        val mine = held(login, "uNumber")
        // "ab_1" has four characters, below the six-character minimum. "半径号abc" contains
        // characters that are not digits, letters or underscore. The editor refuses both before
        // sending anything, so each toast is already there without waiting.
        for ((id, message) in listOf("ab_1" to "请设置6-20个字符", "半径号abc" to "仅可包括数字、英文字母、英文下划线")) {
            type(radius, R.id.etRadiusId, id)
            confirm(radius)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        // The taken id is well formed, so it passes the local checks and reaches the server, whose
        // refusal arrives asynchronously and needs waitToast.
        type(radius, R.id.etRadiusId, taken)
        confirm(radius)
        Steps.waitToast("修改失败: 该半径号已被使用")
        assertFalse(radius.isFinishing)
        // An unchanged name and radius id show that none of the refused attempts saved anything.
        assertEquals("后到者", Steps.user(login).nickname)
        assertEquals(mine, held(login, "uNumber"))
    }

    /** A picture on a home opens full screen at the tapped picture; close returns. */
    @Test
    fun aPictureOnAHomeOpensFullScreen() {
        val login = TestServer.signIn("摄影师")
        val id = Steps.user(login).id
        // Stores two PNGs, 30 and 60 pixels wide, on the test server under names that include the
        // user's id, and collects their URLs. Both URLs are then posted as one dynamic.
        val urls = (1..2).map { n -> stub.putFile("o1_${id}_$n.png", "image/png", png(30 * n, 20)); "${stub.baseUrl}/files/o1_${id}_$n.png" }
        runBlocking { assertEquals(1, ApiService.requestReleaseCircle("两张照片", urls.joinToString(","), 2, accessToken = token()).code) }
        val (hub, mine) = mineTab(login)
        mine.findViewById<View>(R.id.itemHome).performClick()
        val home = Steps.follow(hub, PersonalHomeActivity::class.java)
        val row = Steps.waitRow(home.findViewById(R.id.rvDynamics), "两张照片")
        // Taps the second thumbnail, so the viewer should open at index 1 with both URLs handed on
        // in order.
        row.findViewById<RecyclerView>(R.id.rvImages).getChildAt(1).performClick()
        val viewer = Steps.follow(home, ImageViewerActivity::class.java)
        assertEquals(urls, viewer.intent.getStringArrayListExtra(ImageViewerActivity.EXTRA_URLS))
        val pager = viewer.findViewById<ViewPager2>(R.id.viewPager)
        assertEquals(1, pager.currentItem)
        // ViewPager2 holds its pages in an inner RecyclerView at child 0. The page at position 1
        // is read from it, and the result is null until its image is loaded as a bitmap.
        fun shown() = ((pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)?.itemView as? ImageView)?.drawable as? BitmapDrawable
        TestServer.waitUntil { shown() != null }
        // Width 60 is png(30 * 2, 20), which shows that the second picture is the one displayed.
        assertEquals(60, shown()!!.bitmap.width)
        viewer.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(viewer.isFinishing)
    }

    /** Personal info → region: country, province and city from the stand-in's lists; the region is saved and shown. */
    @Test
    fun setMyRegion() {
        // Each picker level opens in a dialog. This waits until the latest dialog has the expected
        // title, then taps the named row once its list has loaded.
        fun pick(title: String, name: String) {
            TestServer.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvPickerTitle)?.text == title }
            Steps.waitRow(ShadowDialog.getLatestDialog().findViewById(R.id.rvPicker), name).performClick()
        }
        val login = TestServer.signIn("定位者")
        val info = personalInfo(login).second
        val (region, started) = open(info, R.id.rowRegion, SetRegionActivity::class.java)
        val countries = region.findViewById<RecyclerView>(R.id.rvCountries)
        // Waiting for 日本 ensures the country list has loaded before 中国 is looked up without
        // waiting.
        Steps.waitRow(countries, "日本")
        Steps.row(countries, "中国")!!.performClick()
        pick("选择省/市", "广东省")
        pick("选择市/区", "深圳市")
        // After both picks, the current region reads province then city, separated by a space.
        assertEquals("广东省 深圳市", text(region, R.id.tvCurrentRegionValue))
        region.findViewById<View>(R.id.btnConfirm).performClick()
        returnTo(info, started, region)
        assertEquals("广东省 深圳市", value(info, R.id.rowRegion))
        // The region confirmation text is shown somewhere in the personal-info window once the
        // server has answered.
        TestServer.waitUntil { runCatching { Steps.view(info.window.decorView, "地区已更新") }.isSuccess }
        // These are the province code, area code and area name the server stored for the region
        // picked above.
        assertEquals(listOf("440000", "440300", "深圳市"), listOf("province", "area", "areaName").map { held(login, it) })
        // Another province with the city picker closed keeps no city of the old one.
        val (again, reopened) = open(info, R.id.rowRegion, SetRegionActivity::class.java)
        Steps.waitRow(again.findViewById(R.id.rvCountries), "中国").performClick()
        pick("选择省/市", "浙江省")
        TestServer.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvPickerTitle)?.text == "选择市/区" }
        // Dismissing the city dialog once it opens leaves 浙江省 picked with no city. The saved
        // region is then the province alone and keeps no city from 广东省.
        ShadowDialog.getLatestDialog().dismiss()
        again.findViewById<View>(R.id.btnConfirm).performClick()
        returnTo(info, reopened, again)
        assertEquals("浙江省", value(info, R.id.rowRegion))
    }

    /** Personal info → invitation code: a new code replaces the old one, shown there and in personal info. */
    @Test
    fun refreshMyInvitationCode() {
        val login = TestServer.signIn("换码者")
        val old = held(login, "invitationCode")
        val info = personalInfo(login).second
        val (page, started) = open(info, R.id.rowInviteCode, UpdateInvitationCodeActivity::class.java)
        assertEquals(old, text(page, R.id.tvInvitationCode))
        page.findViewById<View>(R.id.btnChange).performClick()
        // The button replaces the code on the server; the page shows the new one after the success
        // toast.
        Steps.waitToast("更新成功")
        val new = held(login, "invitationCode")
        assertNotEquals(old, new)
        assertEquals(new, text(page, R.id.tvInvitationCode))
        // The old code is also gone from the planet side's record of issued codes.
        assertFalse(stub.planet.issuedCodes.containsKey(old))
        page.findViewById<View>(R.id.btnBack).performClick()
        // Leaving by btnBack still hands a result back, which makes the personal-info row show the
        // new code.
        returnTo(info, started, page)
        assertEquals(new, value(info, R.id.rowInviteCode))
    }
}
