/*
 * Robolectric tests for the debug tools: the password-gated log viewer, MainActivity's config
 * request with its log and result tabs, and the crash export to Downloads. Where a test needs a
 * user, it signs one in through TestServer. It drives views by id with performClick and reads
 * results from toasts, the clipboard and the shadow content resolver. The crash test resets
 * LogCollector's process-wide state first, because Robolectric keeps it between tests.
 */
package com.syrotro.app

import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.syrotro.app.network.ApiService
import com.syrotro.app.ui.LogFragment
import com.syrotro.app.ui.ResultFragment
import com.syrotro.app.utils.LogCollector
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DebugJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Returns null before any toast has been shown, so an assertEquals against expected text fails
     * instead of throwing.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Reads only the first item of the primary clip; the ?. chain yields null when nothing has
     * been copied.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()

    /** The live log opens behind its password; this build has live logging off, and says so. */
    @Test
    fun theLogViewerAsksForItsPasswordAndTellsLoggingIsOff() {
        val login = TestServer.signIn("日志用户")
        val hub = Steps.hub(login, MainHubActivity.TAB_MINE)
        val mine = hub.supportFragmentManager.findFragmentByTag("tab_mine")!!.requireView()
        // The Mine tab hides the log entry, so the viewer is opened directly with an explicit
        // intent.
        assertEquals(View.GONE, mine.findViewById<View>(R.id.itemLog).visibility)

        val log = Robolectric.buildActivity(LogActivity::class.java, Intent(app, LogActivity::class.java)).setup().get()
        val content = log.findViewById<View>(R.id.logContentContainer)
        assertEquals(View.GONE, content.visibility)
        // A wrong password must keep the content container hidden and show the error toast.
        log.findViewById<EditText>(R.id.etLogPassword).setText("123456")
        log.findViewById<View>(R.id.btnPasswordConfirm).performClick()
        assertEquals("密码错误", toast())
        // The padded input still unlocks the viewer, so the password check must ignore surrounding
        // whitespace.
        log.findViewById<EditText>(R.id.etLogPassword).setText(" 202305 ")
        log.findViewById<View>(R.id.btnPasswordConfirm).performClick()
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals("实时日志仅在 Debug 构建中可用。", log.findViewById<TextView>(R.id.logTextView).text.toString())
        // Copying in this build only produces the refusal toast.
        log.findViewById<View>(R.id.copyLogButton).performClick()
        assertEquals("Release 包未启用实时日志", toast())
    }

    /** The debug screen shows the login extras and both tabs, fetches the config into the result tab and copies it. */
    @Test
    fun theDebugScreenFetchesTheConfigAndCopiesTheResult() {
        val login = TestServer.signIn("调试用户")
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_LOGIN_CODE, 1).putExtra(MainActivity.EXTRA_LOGIN_MESSAGE, "success")
            .putExtra(MainActivity.EXTRA_LOGIN_DATA, login)).setup().get()
        val info = main.findViewById<TextView>(R.id.tvLoginInfo).text.toString()
        // When the check fails, the message argument prints the whole login text; the expected
        // userId is read from the JSON that signIn returned.
        assertTrue(info, info.contains("code: 1") && info.contains("userId: " + JSONObject(login).getInt("userId")))

        val logTab = main.supportFragmentManager.fragments.filterIsInstance<LogFragment>().single().requireView()
        assertEquals("实时日志仅在 Debug 构建中可用。", logTab.findViewById<TextView>(R.id.logTextView).text.toString())
        main.findViewById<View>(R.id.btnCopy).performClick()
        assertEquals("Release 包未启用实时日志", toast())

        main.findViewById<View>(R.id.btnConfig).performClick()
        val status = main.findViewById<TextView>(R.id.tvStatus)
        TestServer.waitUntil { status.text.toString() == "✅ 获取配置成功" }
        assertEquals("获取配置成功！", toast())
        // After a successful fetch, the pager is expected to move to page 1, the result tab.
        assertEquals(1, main.findViewById<ViewPager2>(R.id.viewPager).currentItem)
        val resultTab = main.supportFragmentManager.fragments.filterIsInstance<ResultFragment>().single().requireView()
        val result = resultTab.findViewById<TextView>(R.id.resultTextView).text.toString()
        // The text must start with the code line and contain a data field in the "key": value form
        // that pretty-printed JSON uses.
        assertTrue(result, result.startsWith("code: 1") && result.contains("\"minorModePinLength\": 4"))
        resultTab.findViewById<View>(R.id.copyResultButton).performClick()
        assertEquals(result, clip())
        assertEquals("结果已复制到剪贴板", toast())
        // The screen's own copy button gives a different toast from the result tab's copy button.
        main.findViewById<View>(R.id.btnCopy).performClick()
        assertEquals("结果已复制", toast())

        // A system property swaps the server for one request that must fail. The finally block
        // restores the saved value so that later requests use the original server again.
        val saved = System.getProperty(ApiService.SERVER_PROPERTY)
        System.setProperty(ApiService.SERVER_PROPERTY, "http://127.0.0.1:9")
        try {
            main.findViewById<View>(R.id.btnConfig).performClick()
            TestServer.waitUntil { status.text.toString() == "❌ 请求失败" }
        } finally {
            System.setProperty(ApiService.SERVER_PROPERTY, saved)
        }
        assertEquals("请求失败", toast())
    }

    /** An uncaught exception is written to Downloads/syrotro_last_crash.txt, replacing the last one. */
    @Test
    fun anUncaughtExceptionIsExportedToDownloads() {
        // LogCollector.init runs once a process and keeps the run's first context, while Robolectric drops
        // the handler after each test: start the app's init as a new process would.
        Thread.setDefaultUncaughtExceptionHandler(null)
        // Clearing the private appContext by reflection lets the following init call act as the
        // first one in the process.
        LogCollector::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(LogCollector, null)
        LogCollector.init(app)
        // Robolectric's fake MediaStore deletes by item URI only; without it the resolver records the calls.
        ShadowContentResolver.reset()
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val exported = ByteArrayOutputStream()
        // The export is captured by registering a stream for Downloads item 1, the URI the test
        // expects the crash file's insert to produce.
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(downloads, 1), exported)

        // The exception is thrown on a thread named worker, which is then joined. A thread's
        // uncaught handler runs before the thread ends, so the export has finished before the
        // assertions.
        Thread({ throw IllegalStateException("boom") }, "worker").apply { start(); join() }

        val resolver = shadowOf(app.contentResolver)
        // A single delete whose selection argument is the file name shows that the previous export
        // is removed before the new file is inserted.
        assertEquals(listOf("syrotro_last_crash.txt"), resolver.deleteStatements.single().selectionArgs.toList())
        val insert = resolver.insertStatements.single()
        assertEquals(downloads, insert.uri)
        assertEquals("syrotro_last_crash.txt", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        val text = exported.toString(Charsets.UTF_8.name())
        assertTrue(text, text.startsWith("=== SyroTro Crash Log ===\n未捕获异常: thread=worker, reason=IllegalStateException: boom"))
        // The last update sets IS_PENDING to 0, which in MediaStore marks the written file as
        // finished.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }
}
