/*
 * Covers the settings area against the test server: turning minor mode on and off with a PIN,
 * usage reports, the two policy links, login devices, account deletion and complaints. Each test
 * signs in, reaches its screen the way the app does through openSettings, and checks both the
 * screen and the server records in stub.state or stub.account. follow pops the intent a screen
 * started last and builds that activity. Where a result must be delivered later, the intent is
 * first read with peekNextStartedActivityForResult, because follow removes it.
 */
package com.syrotro.app

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.MinorModeStore
import com.syrotro.app.utils.SessionStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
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
class SettingsJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val stub get() = TestServer.stub

    /** Signs in and opens Settings the way the program does: hub → 我的 → 设置. */
    private fun openSettings(login: String = TestServer.signIn("设置用户")): SettingsActivity {
        val hub = Steps.hub(login, MainHubActivity.TAB_MINE)
        // Finds the mine tab fragment by its tag; the double-bang and requireView fail the test if
        // the tab or its view is missing.
        hub.supportFragmentManager.findFragmentByTag("tab_mine")!!.requireView()
            .findViewById<View>(R.id.itemSettings).performClick()
        return follow(hub)
    }

    /** Builds the activity the given screen started last. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> follow(from: Activity): T {
        // nextStartedActivity removes the intent, so each started screen can be followed only
        // once.
        val intent = shadowOf(from).nextStartedActivity
        // The class comes from the intent's component, so the caller's T must match what was
        // started; a mismatch fails only where the result is used as T.
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Looks up the server's user record by the userId in the login JSON, and fails the test if the
     * server has no such user.
     */
    private fun userOf(login: String) = stub.state.users[JSONObject(login).getInt("userId")]!!

    private fun rowText(rv: RecyclerView, position: Int, id: Int): String {
        // A RecyclerView has no row views until it is measured and laid out. This measures it at
        // 1080 wide and at most 4000 high, then looks up the view holder at position.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    /** Types a PIN and presses confirm on the password screen. */
    private fun submitPin(screen: MinorModePasswordActivity, pin: String) {
        // Sets the whole PIN on etPinHidden at once, then confirms.
        screen.v<EditText>(R.id.etPinHidden).setText(pin)
        screen.v<View>(R.id.btnConfirm).performClick()
    }

    /** 设置 → 未成年人模式 on → intro → 4-digit PIN; fewer digits are refused by the screen itself. */
    @Test
    fun minorModeIsTurnedOnWithAFourDigitPin() {
        val login = TestServer.signIn("小明")
        val settings = openSettings(login)
        val switch = settings.v<Switch>(R.id.switchMinorMode)
        // The switch reflects minor mode once settings has loaded; a new user starts with it off.
        TestServer.waitUntil { !switch.isChecked }
        switch.performClick()
        // Clicking does not turn the switch on; it stays off and the intro screen starts for a
        // result. The switch is checked only after that result returns.
        assertFalse(switch.isChecked)
        val introIntent = shadowOf(settings).peekNextStartedActivityForResult().intent
        val intro = follow<MinorModeOpenIntroActivity>(settings)
        intro.v<View>(R.id.btnConfirmOpen).performClick()
        val pinIntent = shadowOf(intro).peekNextStartedActivityForResult().intent
        val pin = follow<MinorModePasswordActivity>(intro)
        assertEquals("设置密码", pin.v<TextView>(R.id.tvTitle).text.toString())

        // Three digits are refused by the screen itself. The toast shows, confirm becomes
        // disabled, and the server's user gains no minorMode field.
        submitPin(pin, "258")
        assertEquals("请输入4位密码", toast())
        assertFalse(pin.v<View>(R.id.btnConfirm).isEnabled)
        assertFalse(userOf(login).info.has("minorMode"))

        submitPin(pin, "2580")
        TestServer.waitUntil { pin.isFinishing }
        assertEquals("未成年模式已开启", toast())
        // Four digits reach the server, which stores minorMode 1, and the local MinorModeStore
        // flag is set too.
        assertEquals(1, userOf(login).info.get("minorMode").asInt)
        assertTrue(MinorModeStore.isEnabled(app))

        // Results are delivered from the inner screen outward, PIN to intro and then intro to
        // settings. The intro finishes on the first one, and the switch turns on only after the
        // second.
        shadowOf(intro).receiveResult(pinIntent, Activity.RESULT_OK, null)
        assertTrue(intro.isFinishing)
        shadowOf(settings).receiveResult(introIntent, Activity.RESULT_OK, null)
        TestServer.waitUntil { switch.isChecked }
    }

    /** The switch off asks for the PIN; a wrong one is refused, 忘记密码 copies the support text. */
    @Test
    fun minorModeIsTurnedOffWithThePinOrSupportIsContacted() {
        val login = TestServer.signIn("小红")
        // Minor mode is opened on the server with PIN 1357 beforehand, so the settings switch
        // starts on.
        runBlocking { assertEquals(1, ApiService.requestOpenMinorMode("1357", SessionStore.getAccessToken(app)).code) }
        val settings = openSettings(login)
        val switch = settings.v<Switch>(R.id.switchMinorMode)
        TestServer.waitUntil { switch.isChecked }
        switch.performClick()
        val pinIntent = shadowOf(settings).peekNextStartedActivityForResult().intent
        // With mode set to close, the password screen asks for the existing PIN under a different
        // title instead of setting a new one.
        assertEquals("close", pinIntent.getStringExtra("mode"))
        val pin = follow<MinorModePasswordActivity>(settings)
        assertEquals("关闭未成年人模式", pin.v<TextView>(R.id.tvTitle).text.toString())

        pin.v<View>(R.id.tvForgotPassword).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCopy).performClick()
        val copied = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
        // The copied support text must include the user's uNumber as the server holds it.
        assertTrue(copied, copied.contains("【未成年模式】忘记密码-" + userOf(login).info.get("uNumber").asString))
        assertEquals("已复制", toast())

        submitPin(pin, "0000")
        TestServer.waitUntil { toast() == "密码错误" }
        // A wrong PIN clears the field, so the next try starts empty.
        assertEquals("", pin.v<EditText>(R.id.etPinHidden).text.toString())
        submitPin(pin, "1357")
        TestServer.waitUntil { pin.isFinishing }
        assertEquals("未成年模式已关闭", toast())
        // The correct PIN sets minorMode to 0 on the server before the screen finishes.
        assertEquals(0, userOf(login).info.get("minorMode").asInt)
        shadowOf(settings).receiveResult(pinIntent, Activity.RESULT_OK, null)
        TestServer.waitUntil { !switch.isChecked }
    }

    /** With minor mode on, the app going to the foreground and back reports enterApp / exitApp. */
    @Test
    fun minorModeUsageIsReportedOnForegroundAndBackground() {
        val login = TestServer.signIn("小刚")
        runBlocking { assertEquals(1, ApiService.requestOpenMinorMode("2468", SessionStore.getAccessToken(app)).code) }
        // Sets the local flag to match the server state opened just above.
        MinorModeStore.setEnabled(app, true)
        val user = userOf(login)
        // A device starts the manifest's providers with the process; under Robolectric the host (the test) does.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // The tracker takes the visit as open once the reply is back on the main thread.
        fun entered(visits: Int) = TestServer.waitUntil { stub.account.usage[user.id]?.visits == visits }.also { Thread.sleep(300); ShadowLooper.idleMainLooper() }
        // The first visit is opened when SettingsActivity comes to the front.
        entered(1)
        // Memory trimmed while in front: the visit is closed and a new one opened.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
        entered(2)
        controller.pause().stop()
        // Advances the main looper by a simulated second so any delayed handling of the stop can
        // run. A null enteredAt then means the server has no open visit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        TestServer.waitUntil { stub.account.usage[user.id]!!.enteredAt == null }
    }

    /** 用户协议 and 隐私政策 open in the browser. */
    @Test
    fun agreementAndPrivacyOpenInTheBrowser() {
        val settings = openSettings()
        settings.v<View>(R.id.rowUserAgreement).performClick()
        val agreement = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, agreement.action)
        // Only the ends of the URLs are checked, so the host they point to is not part of the
        // test.
        assertTrue(agreement.dataString!!.endsWith("userpolicy.html"))
        settings.v<View>(R.id.rowPrivacyPolicy).performClick()
        assertTrue(shadowOf(settings).nextStartedActivity.dataString!!.endsWith("privacy.html"))
    }

    /** 账号与安全 → 登录设备记录 lists the devices this account signed in from, newest first. */
    @Test
    fun loginDevicesAreListed() {
        val mobile = TestServer.newMobile()
        // The first sign-in from this mobile records Robolectric as its device name.
        TestServer.signIn("设备用户", mobile)
        val login = runBlocking {
            ApiService.requestSmsSendCode(mobile)
            // A second login from the same mobile with the device name Pixel 8 gives the account
            // two device records. The SMS code is read back from the server state.
            ApiService.requestMobileLogin(mobile, stub.state.lastSmsCode(mobile)!!, "Pixel 8", "P8").decryptedData
        }
        // Stores the newer session, so the screens opened next use its token.
        assertTrue(SessionStore.updateFromLoginJson(app, login))
        val security = follow<AccountSecurityActivity>(openSettings(login).apply { v<View>(R.id.rowAccountSecurity).performClick() })
        security.v<View>(R.id.rowLoginHistory).performClick()
        val history = follow<LoginDeviceHistoryActivity>(security)
        val rv = history.v<RecyclerView>(R.id.rvDeviceRecords)
        TestServer.waitUntil { rv.adapter!!.itemCount == 2 }
        // The newest login, Pixel 8, is listed at position 0, ahead of the first one.
        assertEquals("Pixel 8", rowText(rv, 0, R.id.tvDeviceName))
        assertEquals("Robolectric", rowText(rv, 1, R.id.tvDeviceName))
    }

    /** 注销账号: five ticks, then SMS verification; the account is gone and login opens. */
    @Test
    fun theAccountIsDeletedAfterSmsVerification() {
        val mobile = TestServer.newMobile()
        val login = TestServer.signIn("注销用户", mobile)
        val oldId = userOf(login).id
        val security = follow<AccountSecurityActivity>(openSettings(login).apply { v<View>(R.id.rowAccountSecurity).performClick() })
        security.v<View>(R.id.rowDeleteAccount).performClick()
        val agreement = follow<DeleteAccountAgreementActivity>(security)
        val confirm = agreement.v<View>(R.id.btnConfirmDelete)
        // Ticking these four boxes still leaves confirm disabled; only the fifth box, the
        // agreement, enables it.
        listOf(R.id.checkAsset, R.id.checkVirtual, R.id.checkStatus, R.id.checkIrreversible).forEach { agreement.v<CheckBox>(it).isChecked = true }
        assertFalse(confirm.isEnabled)
        agreement.v<CheckBox>(R.id.checkAgreement).isChecked = true
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        val verify = follow<DeleteAccountVerifyActivity>(agreement)

        verify.v<EditText>(R.id.etMobile).setText(mobile)
        verify.v<View>(R.id.btnSendCode).performClick()
        TestServer.waitUntil { toast() == "验证码已发送" }
        // A wrong SMS code is refused, and the account still exists on the server.
        verify.v<EditText>(R.id.etSmsCode).setText("000000")
        verify.v<View>(R.id.btnConfirmVerify).performClick()
        TestServer.waitUntil { toast() == "验证码错误或已失效" }
        assertTrue(stub.state.users.containsKey(oldId))

        verify.v<EditText>(R.id.etSmsCode).setText(stub.state.lastSmsCode(mobile))
        verify.v<View>(R.id.btnConfirmVerify).performClick()
        TestServer.waitUntil { verify.isFinishing }
        assertEquals("账号已注销", toast())
        // Deletion finishes the verify screen, starts login, and clears the local session.
        assertEquals(LoginActivity::class.java.name, shadowOf(verify).nextStartedActivity.component!!.className)
        assertNull(SessionStore.getSession(app))
        assertNull(stub.state.userByMobile(mobile))
        // Signing in again with the same mobile creates a new user with a different id.
        assertNotEquals(oldId, userOf(TestServer.signIn("新用户", mobile)).id)
    }

    /** The friend card's 投诉 submits a reason about that user and shows the feedback number. */
    @Test
    fun aUserIsReportedFromTheFriendCard() {
        val target = userOf(TestServer.signIn("被投诉者"))
        val login = TestServer.signIn("投诉人")
        // Opened directly with the target's user id and the reporter's token, not through the
        // friends list.
        val card = Robolectric.buildActivity(FriendDetailActivity::class.java, Intent(app, FriendDetailActivity::class.java)
            .putExtra("user_id", target.id).putExtra("access_token", SessionStore.getAccessToken(app))).setup().get()
        card.v<View>(R.id.itemComplain).performClick()
        val complaint = follow<ComplaintActivity>(card)
        val rv = complaint.v<RecyclerView>(R.id.rvComplaintOptions)
        TestServer.waitUntil { rv.adapter!!.itemCount > 0 }
        // With the notice box ticked but no reason picked, the screen refuses before sending
        // anything.
        complaint.v<CheckBox>(R.id.cbNotice).isChecked = true
        complaint.v<View>(R.id.btnConfirmComplaint).performClick()
        assertEquals("请选择投诉原因", toast())

        // The row at position 1 is the reason that the server records as optionsId 2 below.
        assertEquals("骚扰谩骂", rowText(rv, 1, R.id.tvReason))
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        complaint.v<View>(R.id.btnConfirmComplaint).performClick()
        TestServer.waitUntil { complaint.isFinishing }
        // single fails unless the reporter filed exactly one feedback entry.
        val filed = stub.account.feedback.single { it.fromUserId == userOf(login).id }
        assertEquals(target.id, filed.reportedUserId)
        assertEquals(2, filed.optionsId)
        val success = follow<ComplaintSuccessActivity>(complaint)
        assertEquals(filed.feedbackNo, success.v<TextView>(R.id.tvFeedbackNo).text.toString())
    }

    /** 投诉与反馈 lists my complaints, or the empty tip when there are none. */
    @Test
    fun myComplaintsAreListed() {
        val target = userOf(TestServer.signIn("阿强"))
        val login = TestServer.signIn("我")
        val settings = openSettings(login)
        settings.v<View>(R.id.rowComplaint).performClick()
        val empty = follow<MyFeedbackActivity>(settings)
        // A user with no complaints gets the empty tip once the list has loaded.
        TestServer.waitUntil { empty.v<View>(R.id.tvEmptyTip).visibility == View.VISIBLE }

        // Filed directly through ApiService, so the list screen has exactly one entry when it is
        // opened again.
        runBlocking { assertEquals(1, ApiService.requestSubmitFeedback(3, target.id, 1, SessionStore.getAccessToken(app)).code) }
        // Settings is still running, so clicking the row again starts a new list screen that loads
        // the complaint.
        settings.v<View>(R.id.rowComplaint).performClick()
        val mine = follow<MyFeedbackActivity>(settings)
        val rv = mine.v<RecyclerView>(R.id.rvMyFeedback)
        TestServer.waitUntil { rv.adapter!!.itemCount == 1 }
        assertEquals("被投诉人：阿强", rowText(rv, 0, R.id.tvReported))
        assertEquals("投诉原因：诈骗或虚假信息", rowText(rv, 0, R.id.tvReason))
        // A complaint that was just filed shows as still being processed.
        assertEquals("处理中", rowText(rv, 0, R.id.tvStatusRight))
        assertEquals(View.GONE, mine.v<View>(R.id.tvEmptyTip).visibility)
    }
}
