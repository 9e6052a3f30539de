/*
 * Launch router that sends the user to login, profile completion or the main hub. Without privacy
 * consent or a stored session it goes straight to login. Otherwise it refreshes the session in a
 * coroutine and acts on the result: success uses the refreshed data, a transient failure falls
 * back to the locally stored session, and any other failure returns to login. Every path starts
 * the next screen and then finishes this activity.
 */
package com.syrotro.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.auth.TokenRefreshManager
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.MinorModeUsageTracker
import com.syrotro.app.utils.PrivacyConsentStore
import com.syrotro.app.utils.SessionStore
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        route()
    }

    private fun route() {
        // 未同意隐私政策前，不读取会话、不调用后端接口，直接进入登录页。
        if (!PrivacyConsentStore.hasAccepted(this)) {
            openLoginAndFinish()
            return
        }

        val session = SessionStore.getSession(this)
        if (session == null) {
            openLoginAndFinish()
            return
        }

        lifecycleScope.launch {
            LogCollector.addLog("Splash", "检测到本地登录态，尝试自动续期", LogCollector.LogLevel.INFO)
            // The refresh suspends inside lifecycleScope, so routing is dropped if the activity is
            // destroyed before it completes.
            val refreshResult = TokenRefreshManager.refreshSession(false)
            // Success also requires non-blank decrypted data, because that payload is passed on as
            // login_data.
            if (refreshResult.success && !refreshResult.decryptedData.isNullOrBlank()) {
                LogCollector.addLog("Splash", "自动续期成功，进入主页流程", LogCollector.LogLevel.SUCCESS)
                MinorModeUsageTracker.onSessionReady()
                startActivity(buildPostRefreshIntent(refreshResult))
                finish()
            } else if (refreshResult.transientFailure) {
                // The session is read again after the refresh instead of reusing the earlier
                // value, so a session that no longer exists sends the user to login.
                val localSession = SessionStore.getSession(this@SplashActivity)
                if (localSession == null) {
                    LogCollector.addLog("Splash", "网络续期失败且本地 Session 丢失，进入登录页", LogCollector.LogLevel.WARN)
                    openLoginAndFinish()
                    return@launch
                }
                LogCollector.addLog("Splash", "网络续期失败，保留本地登录态进入主流程: ${refreshResult.message}", LogCollector.LogLevel.WARN)
                Toast.makeText(this@SplashActivity, "网络异常，已使用本地登录态进入", Toast.LENGTH_SHORT).show()
                MinorModeUsageTracker.onSessionReady()
                startActivity(buildLocalSessionIntent(localSession))
                finish()
            } else {
                LogCollector.addLog("Splash", "鉴权续期失败，进入登录页: ${refreshResult.message}", LogCollector.LogLevel.WARN)
                openLoginAndFinish()
            }
        }
    }

    private fun openLoginAndFinish() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun buildPostRefreshIntent(refreshResult: TokenRefreshManager.RefreshSessionResult): Intent {
        // An infoStatus of 0 routes to profile completion; any other value, such as 1, goes to the
        // main hub.
        val intent = if (refreshResult.infoStatus == 0) {
            Intent(this, CompleteProfileActivity::class.java)
        } else {
            Intent(this, MainHubActivity::class.java)
        }
        intent.putExtra("login_code", refreshResult.code)
        intent.putExtra("login_message", refreshResult.message)
        intent.putExtra("login_request_id", refreshResult.requestId)
        intent.putExtra("login_data", refreshResult.decryptedData)
        return intent
    }

    /**
     * Unlike the refreshed path, this intent carries no login extras, only the destination chosen
     * by infoStatus.
     */
    private fun buildLocalSessionIntent(session: SessionStore.Session): Intent {
        return if (session.infoStatus == 0) {
            Intent(this, CompleteProfileActivity::class.java)
        } else {
            Intent(this, MainHubActivity::class.java)
        }
    }
}
