/*
 * Settings screen that passes the access token on to its sub-screens, opens the legal pages in a
 * browser, logs out, and drives a minor-mode switch whose displayed state follows stored state
 * rather than the user's tap. A tap flips the switch straight back and launches either the intro
 * screen that turns the mode on or the password screen that turns it off. If that screen returns
 * RESULT_OK, user info is fetched again; otherwise the switch is reset from MinorModeStore.
 * onResume also fetches user info, so the switch is brought back in line after any return to this
 * screen. Code changes the switch only through setMinorModeChecked, which stops the listener from
 * reacting.
 */
package com.syrotro.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Switch
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.CurrentUserContext
import com.syrotro.app.utils.LegalDocuments
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.MinorModeStore
import com.syrotro.app.utils.MinorModeUsageTracker
import com.syrotro.app.utils.SessionStore
import com.syrotro.app.utils.SessionTokenResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_ACCESS_TOKEN = "access_token"
    }

    /**
     * True only while setMinorModeChecked runs, so the checked-change listener ignores changes
     * made by code rather than by the user.
     */
    private var suppressMinorModeListener: Boolean = false
    private lateinit var switchMinorMode: Switch

    /**
     * The launchers are registered as fields during construction because the Activity Result API
     * does not allow registering them once the activity has started.
     */
    private val openMinorModeLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            refreshMinorModeFromServer()
        } else {
            // On cancel or failure nothing was changed on the server, so the switch just shows the
            // locally stored minor-mode state again.
            setMinorModeChecked(MinorModeStore.isEnabled(this))
        }
    }

    private val closeMinorModeLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            refreshMinorModeFromServer()
        } else {
            setMinorModeChecked(MinorModeStore.isEnabled(this))
        }
    }

    /**
     * The token is resolved on every call rather than cached here, so each launched screen gets
     * the value current at click time.
     */
    private fun getAccessToken(): String = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<View>(R.id.rowPersonalInfo).setOnClickListener {
            startActivity(Intent(this, PersonalInfoActivity::class.java).putExtra(EXTRA_ACCESS_TOKEN, getAccessToken()))
        }
        findViewById<View>(R.id.rowAccountSecurity).setOnClickListener {
            startActivity(Intent(this, AccountSecurityActivity::class.java).putExtra(EXTRA_ACCESS_TOKEN, getAccessToken()))
        }
        findViewById<View>(R.id.rowComplaint).setOnClickListener {
            startActivity(Intent(this, MyFeedbackActivity::class.java).putExtra(EXTRA_ACCESS_TOKEN, getAccessToken()))
        }
        findViewById<View>(R.id.rowUserAgreement).setOnClickListener {
            LegalDocuments.openInBrowser(this, "https://legal.example/docs/userpolicy.html")
        }
        findViewById<View>(R.id.rowPrivacyPolicy).setOnClickListener {
            LegalDocuments.openInBrowser(this, "https://legal.example/docs/privacy.html")
        }
        setupMinorModeSwitch()
        // Logout order: end the minor-mode usage session, clear the stored session, then start
        // login with NEW_TASK and CLEAR_TASK so that no earlier screen is left on the back stack.
        findViewById<View>(R.id.btnLogout).setOnClickListener {
            MinorModeUsageTracker.onSessionEnded()
            SessionStore.clear(this)
            LogCollector.addLog("Settings", "用户主动退出登录，已清理本地登录态", LogCollector.LogLevel.INFO)
            val intent = Intent(this, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }
    }


    override fun onResume() {
        super.onResume()
        // Fetching here also covers a return from any sub-screen that may have changed the
        // minor-mode state.
        refreshMinorModeFromServer()
    }

    private fun setupMinorModeSwitch() {
        switchMinorMode = findViewById(R.id.switchMinorMode)
        setMinorModeChecked(MinorModeStore.isEnabled(this))
        switchMinorMode.setOnCheckedChangeListener { _, isChecked ->
            if (suppressMinorModeListener) return@setOnCheckedChangeListener
            // 先恢复开关状态，待密码/引导页返回结果后再以服务端状态为准
            setMinorModeChecked(!isChecked)
            // Turning the mode on goes through the intro screen; turning it off needs the password
            // screen, opened with mode set to close.
            if (isChecked) {
                openMinorModeLauncher.launch(
                    Intent(this, MinorModeOpenIntroActivity::class.java).putExtra(EXTRA_ACCESS_TOKEN, getAccessToken())
                )
            } else {
                closeMinorModeLauncher.launch(
                    Intent(this, MinorModePasswordActivity::class.java)
                        .putExtra(EXTRA_ACCESS_TOKEN, getAccessToken())
                        .putExtra("mode", "close")
                )
            }
        }
    }

    private fun refreshMinorModeFromServer() {
        lifecycleScope.launch {
            // Only the network call runs on the IO dispatcher; lifecycleScope resumes on the main
            // thread for the switch update and cancels the work if the activity is destroyed.
            val result = withContext(Dispatchers.IO) {
                ApiService.requestGetUserInfo(getAccessToken())
            }
            // A non-negative code with non-empty decrypted data counts as success; for example,
            // code -1 or an empty payload leaves the switch unchanged and only logs a warning.
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                CurrentUserContext.applyFromUserInfoJson(result.decryptedData)
                // The switch is read back from MinorModeStore after the user info is applied, not
                // taken from the JSON directly.
                setMinorModeChecked(MinorModeStore.isEnabled(this@SettingsActivity))
            } else {
                LogCollector.addLog("Settings", "拉取用户信息失败，使用本地未成年模式状态: code=${result.code}", LogCollector.LogLevel.WARN)
            }
        }
    }

    private fun setMinorModeChecked(checked: Boolean) {
        // Setting isChecked fires the listener synchronously when the value changes, so the flag
        // is cleared only after the assignment.
        suppressMinorModeListener = true
        switchMinorMode.isChecked = checked
        suppressMinorModeListener = false
    }
}
