/*
 * Robolectric tests for the app's start-up paths: splash routing, privacy consent, SMS and
 * one-click login, profile completion and logout. Each test drives real activities against
 * TestServer and checks which activity is started next, what its intent extras carry, which toast
 * is shown and what SessionStore holds afterwards. splashTarget runs SplashActivity and waits for
 * the activity it starts. loginScreen builds on it to open LoginActivity with the intent the
 * splash produced. Several tests change TestServer.stub.state mid-test, so each one depends on the
 * order of its own steps.
 */
package com.syrotro.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.PrivacyConsentStore
import com.syrotro.app.utils.SessionStore
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    /**
     * Read through a getter each time, so every use gets the application of the test currently
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun splashTarget(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Splash routing finishes asynchronously, so this polls until a start is recorded instead
        // of reading it straight after setup.
        TestServer.waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        // Reading nextStartedActivity removes it from the shadow's queue, so each call sees only
        // the start from this splash run.
        return shadowOf(splash).nextStartedActivity
    }

    private fun loginScreen(): LoginActivity {
        val target = splashTarget()
        // Fails the calling test early when consent or a session sends the splash somewhere other
        // than login.
        assertEquals(LoginActivity::class.java.name, target.component!!.className)
        // The splash's own intent is passed on, so LoginActivity receives whatever extras the
        // splash set.
        return Robolectric.buildActivity(LoginActivity::class.java, target).setup().get()
    }

    /** Without consent or session the start opens login; a stored session is refreshed and routed by infoStatus. */
    @Test
    fun launchRoutesBySessionAndProfileState() {
        TestServer.stub
        assertEquals(LoginActivity::class.java.name, splashTarget().component!!.className)
        PrivacyConsentStore.setAccepted(app)
        // Consent alone does not change the route; login is still chosen because no session is
        // stored yet.
        assertEquals(LoginActivity::class.java.name, splashTarget().component!!.className)

        TestServer.signIn(nickname = null)
        val toProfile = splashTarget()
        assertEquals(CompleteProfileActivity::class.java.name, toProfile.component!!.className)
        // A user signed in with a null nickname reports infoStatus 0 in the login_data extra, and
        // that sends the splash to profile completion.
        assertEquals(0, JSONObject(toProfile.getStringExtra("login_data")!!).getInt("infoStatus"))

        TestServer.signIn()
        val toHub = splashTarget()
        assertEquals(MainHubActivity::class.java.name, toHub.component!!.className)
        // With a complete profile the hub is opened with login_code 1 in its extras.
        assertEquals(1, toHub.getIntExtra("login_code", -1))

        // A refused refresh clears the session and opens login.
        TestServer.stub.state.refresh(SessionStore.getRefreshToken(app)!!)
        // The stored refresh token is the one just used on the server state, so the splash's
        // refresh request is refused.
        assertEquals(LoginActivity::class.java.name, splashTarget().component!!.className)
        assertNull(SessionStore.getSession(app))
    }

    /** When the server cannot be reached, a stored session enters with the local login. */
    @Test
    fun unreachableServerEntersWithTheStoredSession() {
        PrivacyConsentStore.setAccepted(app)
        TestServer.signIn()
        // This first run must reach the hub while the server is up, which proves the session is
        // valid before the server is made unreachable.
        assertEquals(MainHubActivity::class.java.name, splashTarget().component!!.className)
        val saved = System.getProperty(ApiService.SERVER_PROPERTY)
        // Points ApiService at an address that is not TestServer's for this one splash run; the
        // finally block restores the previous value.
        System.setProperty(ApiService.SERVER_PROPERTY, "http://127.0.0.1:9")
        try {
            assertEquals(MainHubActivity::class.java.name, splashTarget().component!!.className)
        } finally {
            System.setProperty(ApiService.SERVER_PROPERTY, saved)
        }
        // Checked after the property is restored, but the latest toast is still the one from the
        // unreachable run.
        assertEquals("网络异常，已使用本地登录态进入", ShadowToast.getTextOfLatestToast())
        assertNotNull(SessionStore.getSession(app))
    }

    /** The first start asks for consent; agreeing stores it, rejecting closes the app. */
    @Test
    fun privacyConsentIsAskedOnce() {
        val login = loginScreen()
        val dialog = ShadowDialog.getLatestDialog()
        // With no stored consent, LoginActivity shows the consent dialog at once.
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.btnAgree).performClick()
        assertTrue(PrivacyConsentStore.hasAccepted(app))
        assertFalse(dialog.isShowing)
        assertFalse(login.isFinishing)

        // Clearing the privacy_consent preferences makes hasAccepted false again, so the next
        // LoginActivity asks once more.
        app.getSharedPreferences("privacy_consent", 0).edit().clear().commit()
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btnReject).performClick()
        // Rejecting finishes the activity and stores nothing, as the next assertion checks.
        assertTrue(again.isFinishing)
        assertFalse(PrivacyConsentStore.hasAccepted(app))
    }

    /** SMS-code login through the captcha step; a wrong code is refused with the server's message. */
    @Test
    fun smsCodeLoginSavesTheSessionAndOpensProfileCompletion() {
        PrivacyConsentStore.setAccepted(app)
        val login = loginScreen()
        val mobile = TestServer.newMobile()
        // Switches the screen to the SMS-code form before the mobile field is filled.
        login.findViewById<TextView>(R.id.tvOtherLogin).performClick()
        login.findViewById<EditText>(R.id.etMobile).setText(mobile)
        login.findViewById<Button>(R.id.btnSendCode).performClick()
        // Without the agreement checkbox, sending a code is refused locally with a toast.
        assertEquals("请先勾选并同意相关协议", ShadowToast.getTextOfLatestToast())
        login.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        login.findViewById<Button>(R.id.btnSendCode).performClick()
        TestServer.waitUntil { ShadowToast.getTextOfLatestToast() == "验证码已发送" }

        // The wrong code must be tried before the real one, because a successful login would store
        // a session.
        login.findViewById<EditText>(R.id.etSmsCode).setText("000000")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        TestServer.waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误或已失效" }
        assertNull(SessionStore.getSession(app))

        // The real code is read from the server's state for this mobile, just as a user would read
        // it from the SMS.
        login.findViewById<EditText>(R.id.etSmsCode).setText(TestServer.stub.state.lastSmsCode(mobile))
        login.findViewById<Button>(R.id.btnLogin).performClick()
        TestServer.waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(CompleteProfileActivity::class.java.name, next.component!!.className)
        // The userId in login_data must equal the id the server gave to this mobile.
        assertEquals(TestServer.stub.state.userByMobile(mobile)!!.id, JSONObject(next.getStringExtra("login_data")!!).getInt("userId"))
        assertNotNull(SessionStore.getSession(app))
    }

    /** One-click login needs the carrier; without it the screen falls back to SMS login. */
    @Test
    fun oneClickLoginFallsBackToSmsWithoutACarrier() {
        PrivacyConsentStore.setAccepted(app)
        val login = loginScreen()
        TestServer.waitUntil { true }
        login.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        login.findViewById<Button>(R.id.btnOneClickLogin).performClick()
        TestServer.waitUntil { ShadowToast.getTextOfLatestToast() == "一键登录不可用，请使用验证码登录" }
        // The fallback shows the SMS layout on the same screen instead of starting another
        // activity.
        assertEquals(android.view.View.VISIBLE, login.findViewById<android.view.View>(R.id.layoutSmsLogin).visibility)
        assertNull(SessionStore.getSession(app))
    }

    /** Completing the profile uploads the cropped avatar, saves the profile and opens the hub. */
    @Test
    fun completeProfileUploadsAvatarAndOpensTheHub() {
        val loginData = TestServer.signIn(nickname = null)
        val userId = JSONObject(loginData).getInt("userId")
        val intent = Intent(app, CompleteProfileActivity::class.java).putExtra("login_data", loginData)
        val screen = Robolectric.buildActivity(CompleteProfileActivity::class.java, intent).setup().get()

        // Tapping the avatar starts a picker for result; the picked file is written before the
        // result is handed back.
        screen.findViewById<android.view.View>(R.id.avatarContainer).performClick()
        val picture = File(app.cacheDir, "picked.png")
        picture.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pick = shadowOf(screen).nextStartedActivityForResult
        // Returning a file Uri makes the screen start AvatarCropActivity with that Uri as its
        // source.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val crop = shadowOf(screen).nextStartedActivityForResult
        assertEquals(AvatarCropActivity::class.java.name, crop.intent.component!!.className)
        // The cropper widget does not run on the JVM: hand back its result as AvatarCropActivity does.
        val cropped = Intent().putExtra(AvatarCropActivity.EXTRA_RESULT_URI, crop.intent.getStringExtra(AvatarCropActivity.EXTRA_SOURCE_URI))
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, cropped)
        // Clears the picker and crop starts from the queue, so the wait below sees only the start
        // made by completing the profile.
        shadowOf(screen).clearNextStartedActivities()

        screen.findViewById<EditText>(R.id.etNickname).setText("小岛")
        screen.findViewById<android.view.View>(R.id.btnComplete).performClick()
        TestServer.waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(MainHubActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        val user = TestServer.stub.state.users[userId]!!
        assertEquals("小岛", user.nickname)
        // Completing the profile sets the server-side infoStatus to 1.
        assertEquals(1, user.infoStatus)
        // Fetches the saved avatar URL over HTTP to prove the upload stored a non-empty file.
        val served = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(user.avatar).build()).execute()
        assertTrue(served.isSuccessful && served.body!!.bytes().isNotEmpty())
    }

    /** Logging out from the settings screen ends the session and opens login. */
    @Test
    fun logOutEndsTheSession() {
        TestServer.signIn()
        // SettingsActivity gets the access token through its intent extra, as the test builds it
        // here.
        val intent = Intent(app, SettingsActivity::class.java).putExtra("access_token", SessionStore.getAccessToken(app))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        settings.findViewById<android.view.View>(R.id.btnLogout).performClick()
        assertNull(SessionStore.getSession(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        // Logout both starts login and finishes the settings screen.
        assertTrue(settings.isFinishing)
    }
}
