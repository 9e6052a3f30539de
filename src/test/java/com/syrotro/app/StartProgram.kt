package com.syrotro.app

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The program's start (README), not a test: starts the stand-in server on 127.0.0.1, points the
 * app at it, launches SplashActivity under Robolectric and follows the screens the app opens as a
 * new user goes through them, printing each screen's activity and visible texts and saving a PNG
 * of it under target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class StartProgram {
    private val out = File("target/start").apply { mkdirs() }
    private var step = 0

    @Test
    fun start() {
        println("stand-in server: ${TestServer.stub.baseUrl}")
        // Robolectric does not start the manifest's content providers: start androidx.startup's as the system would.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.syrotro.app.androidx-startup")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        show(splash)
        val login = follow(splash) as LoginActivity

        ShadowDialog.getLatestDialog()?.let { show(login, it) }
        ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnAgree)?.performClick()
        settle()
        show(login)
        login.findViewById<View>(R.id.tvOtherLogin).performClick()
        val mobile = TestServer.newMobile()
        login.findViewById<EditText>(R.id.etMobile).setText(mobile)
        login.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        login.findViewById<View>(R.id.btnSendCode).performClick()
        TestServer.waitUntil { TestServer.stub.state.lastSmsCode(mobile) != null }
        // The code the stand-in "sent" (it printed it above), typed in as the user would.
        login.findViewById<EditText>(R.id.etSmsCode).setText(TestServer.stub.state.lastSmsCode(mobile))
        show(login)
        login.findViewById<View>(R.id.btnLogin).performClick()
        val profile = follow(login)

        profile.findViewById<EditText>(R.id.etNickname).setText("新用户")
        profile.findViewById<EditText>(R.id.etSignature).setText("你好")
        show(profile)
        profile.findViewById<View>(R.id.btnComplete).performClick()
        val hub = follow(profile)
        for (tab in listOf(R.id.tabMessage, R.id.tabContacts, R.id.tabMine, R.id.tabHome)) {
            hub.findViewById<View>(tab).performClick()
            settle()
            show(hub)
        }
        // The home tab's block dialog: a new user has no friends and no experience time.
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.let { show(hub, it) }
    }

    private fun follow(from: Activity): Activity {
        TestServer.waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val next = Robolectric.buildActivity(cls, intent).setup().get()
        settle()
        show(next)
        return next
    }

    /** Lets the screen's requests finish and its views settle. */
    private fun settle() {
        val end = System.currentTimeMillis() + 1_500
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    private fun show(activity: Activity, dialog: Dialog? = null) {
        val root = dialog?.window?.decorView ?: activity.window.decorView
        step++
        val name = activity.javaClass.simpleName + if (dialog != null) " (dialog)" else ""
        println("== $step. $name")
        texts(root).forEach { println("   $it") }
        runCatching {
            val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "%02d-%s.png".format(step, activity.javaClass.simpleName)).outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString().replace('\n', ' '))
        else -> emptyList()
    }
}
