/*
 * Redirects to the login screen when a session ends, posting a toast, a warning log and the
 * activity launch to the main thread.
 */
package com.syrotro.app.auth

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.syrotro.app.LoginActivity
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionStore

object SessionNavigator {
    fun goLogin(message: String = "登录已过期，请重新登录") {
        // If no context can be obtained, it returns silently and shows nothing.
        val ctx = runCatching { SessionStore.requireAppContext() }.getOrNull() ?: return
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
            LogCollector.addLog("Session", "会话失效，跳转登录页", LogCollector.LogLevel.WARN)
            val i = Intent(ctx, LoginActivity::class.java)
            // CLEAR_TASK empties the back stack, so Back cannot return to the ended session's
            // screens.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            ctx.startActivity(i)
        }
    }
}
