/*
 * Reports app enter and exit events to the server while a user session exists and minor mode is
 * enabled. Process lifecycle events registered in init, plus session, mode and memory-trim
 * callbacks, drive the flow. Entering launches a coroutine that calls requestEnterApp, while
 * exiting blocks the caller until requestExitApp returns or times out. hasActiveEnterSession
 * records a successful enter that has no matching exit yet, and the mutex serializes the enter and
 * exit steps that change it.
 */
package com.syrotro.app.utils

import android.content.ComponentCallbacks2
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.syrotro.app.network.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object MinorModeUsageTracker {
    private const val TAG = "MinorModeUsage"

    /**
     * A SupervisorJob keeps one failed report coroutine from cancelling the scope, so later
     * reports can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()

    /**
     * Written from lifecycle callbacks and read inside coroutines on other threads, hence
     * volatile.
     */
    @Volatile
    private var isAppForeground = false
    @Volatile
    private var hasActiveEnterSession = false
    private var initialized = false

    fun init() {
        // A second call returns here, so the observer is registered only once.
        if (initialized) return
        initialized = true
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> onAppForeground()
                Lifecycle.Event.ON_STOP -> onAppBackground()
                else -> Unit
            }
        })
        LogCollector.addLog(TAG, "已注册前后台监听", LogCollector.LogLevel.INFO)
    }

    fun onSessionReady() {
        // Outside the foreground the report is left to ON_START, which calls tryEnterApp itself.
        if (!isAppForeground) return
        tryEnterApp("会话就绪")
    }

    fun onMinorModeEnabled() {
        if (!isAppForeground) return
        tryEnterApp("开启未成年模式")
    }

    fun onSessionEnded() {
        scope.launch {
            mutex.withLock {
                doExitAppLocked("会话结束")
            }
        }
    }

    fun onTrimMemory(level: Int) {
        // TRIM_MEMORY_BACKGROUND is 40, so UI_HIDDEN (20) and the lower running levels return
        // here, while 40, 60 and 80 report an exit.
        if (level < ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) return
        // Read before the exit because doExitAppLocked clears the flag; if the app is still in the
        // foreground, a new enter report reopens the session.
        val hadActiveSession = hasActiveEnterSession
        performExitAppUrgent(trimMemoryReason(level))
        if (hadActiveSession && isAppForeground) {
            tryEnterApp("内存回收后仍在前台补报")
        }
    }

    private fun onAppForeground() {
        isAppForeground = true
        tryEnterApp("切回前台")
    }

    private fun onAppBackground() {
        isAppForeground = false
        performExitAppUrgent("切到后台")
    }

    private fun tryEnterApp(reason: String) {
        if (!shouldTrack()) return
        scope.launch {
            // The lock covers only the duplicate check and the token lookup; the network call runs
            // outside it, so an urgent exit is not held behind a slow enter request.
            val token = mutex.withLock {
                if (hasActiveEnterSession) return@launch
                resolveAccessToken() ?: return@launch
            }
            LogCollector.addLog(TAG, "准备上报 enterApp，原因=$reason", LogCollector.LogLevel.INFO)
            val result = withContext(Dispatchers.IO) {
                ApiService.requestEnterApp(token)
            }
            mutex.withLock {
                if (result.code == 1) {
                    hasActiveEnterSession = true
                    LogCollector.addLog(
                        TAG,
                        "enterApp 成功，原因=$reason, code=${result.code}",
                        LogCollector.LogLevel.SUCCESS
                    )
                    // If the app went to the background while the request was in flight, the
                    // ON_STOP exit saw no active session, so the exit is reported here instead.
                    if (!isAppForeground) {
                        doExitAppLocked("切到后台")
                    }
                } else {
                    LogCollector.addLog(
                        TAG,
                        "enterApp 失败，原因=$reason, code=${result.code}, msg=${result.message}",
                        LogCollector.LogLevel.WARN
                    )
                }
            }
        }
    }

    private fun performExitAppUrgent(reason: String) {
        // runBlocking holds the calling thread until the exit report finishes or times out, up to
        // 2500 ms plus any wait for the lock.
        runBlocking {
            mutex.withLock {
                doExitAppLocked(reason)
            }
        }
    }

    private suspend fun doExitAppLocked(reason: String) {
        if (!hasActiveEnterSession) return
        val token = resolveAccessToken()
        // Cleared before the request, so a missing token, failure or timeout still ends the
        // session locally and a later enter can run.
        hasActiveEnterSession = false
        LogCollector.addLog(TAG, "准备上报 exitApp（同步等待），原因=$reason", LogCollector.LogLevel.INFO)
        if (token.isNullOrBlank()) {
            LogCollector.addLog(TAG, "exitApp 跳过，原因=$reason, 无 accessToken", LogCollector.LogLevel.WARN)
            return
        }
        try {
            val result = withContext(Dispatchers.IO) {
                // Only the request is bounded; a timeout throws TimeoutCancellationException,
                // which is caught below and logged as a warning.
                withTimeout(EXIT_TIMEOUT_MS) {
                    ApiService.requestExitApp(token)
                }
            }
            if (result.code == 1) {
                LogCollector.addLog(TAG, "exitApp 成功，原因=$reason, code=${result.code}", LogCollector.LogLevel.SUCCESS)
            } else {
                LogCollector.addLog(
                    TAG,
                    "exitApp 失败，原因=$reason, code=${result.code}, msg=${result.message}",
                    LogCollector.LogLevel.WARN
                )
            }
        } catch (e: TimeoutCancellationException) {
            LogCollector.addLog(TAG, "exitApp 超时（${EXIT_TIMEOUT_MS}ms），原因=$reason", LogCollector.LogLevel.WARN)
        } catch (e: Exception) {
            LogCollector.addLog(TAG, "exitApp 异常，原因=$reason, msg=${e.message}", LogCollector.LogLevel.WARN)
        }
    }

    private fun shouldTrack(): Boolean {
        // Any failure from requireAppContext counts as no context, so tracking is off instead of
        // throwing.
        val context = runCatching { SessionStore.requireAppContext() }.getOrNull() ?: return false
        if (SessionStore.getSession(context) == null) return false
        return MinorModeStore.isEnabled(context)
    }

    private fun resolveAccessToken(): String? {
        val context = runCatching { SessionStore.requireAppContext() }.getOrNull() ?: return null
        val token = SessionStore.getAccessToken(context) ?: return null
        // Whitespace-only tokens trim to empty and return null, so callers treat them the same as
        // a missing token.
        val normalized = token.trim()
        return normalized.takeIf { it.isNotEmpty() }
    }

    private fun trimMemoryReason(level: Int): String {
        return when (level) {
            ComponentCallbacks2.TRIM_MEMORY_MODERATE -> "内存回收(中等压力)"
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "内存回收(进程即将终止)"
            ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> "内存回收(后台)"
            else -> "内存回收(UI隐藏)"
        }
    }

    private const val EXIT_TIMEOUT_MS = 2500L
}
