/*
 * Renews the stored login session using its refresh token, and lets concurrent callers share one
 * refresh that is in progress. refreshSession returns the result of any unfinished deferred.
 * Otherwise it takes the mutex, checks again, publishes a new deferred and runs performRefresh,
 * then clears inFlight. performRefresh saves the returned login JSON, reconnects chat and reports
 * success, retrying only transport errors. Missing tokens, failed saves and business errors go
 * through invalidateSession, which clears the session and disconnects chat. After too many
 * transport errors it returns a transient failure and keeps the local login.
 */
package com.syrotro.app.auth

import android.content.Context
import com.syrotro.app.chat.ChatWebSocketManager
import com.syrotro.app.network.ApiSecurityConfig
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.MinorModeUsageTracker
import com.syrotro.app.utils.SessionStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object TokenRefreshManager {
    /**
     * success false with transientFailure true means the local session was kept and a later retry
     * may work. success false with transientFailure false means the session was cleared.
     */
    data class RefreshSessionResult(
        val success: Boolean,
        val accessToken: String? = null,
        val decryptedData: String? = null,
        val infoStatus: Int = 1,
        val code: Int = -1,
        val message: String = "",
        val requestId: String = "",
        val transientFailure: Boolean = false
    )

    private val mutex = Mutex()
    /**
     * Assigned only while the mutex is held and reset to null in finally, so a finished or failed
     * refresh is never reused by later calls.
     */
    private var inFlight: CompletableDeferred<RefreshSessionResult>? = null

    suspend fun refreshSession(navigateOnFailure: Boolean = true): RefreshSessionResult {
        val current = inFlight
        // This check runs without the lock. Callers that arrive during a refresh await its result,
        // or its exception, instead of sending a second refresh request.
        if (current != null && !current.isCompleted) {
            return current.await()
        }

        return mutex.withLock {
            // Another caller may have started a refresh while we waited for the lock.
            val deferred = inFlight
            if (deferred != null && !deferred.isCompleted) {
                deferred.await()
            } else {
                val newDeferred = CompletableDeferred<RefreshSessionResult>()
                inFlight = newDeferred
                try {
                    val result = performRefresh(navigateOnFailure)
                    newDeferred.complete(result)
                    result
                } catch (e: Throwable) {
                    // Callers waiting on the deferred receive the same exception that the owning
                    // caller rethrows.
                    newDeferred.completeExceptionally(e)
                    throw e
                } finally {
                    inFlight = null
                }
            }
        }
    }

    /**
     * Always asks for navigation to login on failure. It returns null for every failed result,
     * transient or not.
     */
    suspend fun refreshAndGetAccessToken(): String? {
        return refreshSession(navigateOnFailure = true).accessToken
    }

    private suspend fun performRefresh(navigateOnFailure: Boolean): RefreshSessionResult {
        val context = SessionStore.requireAppContext()
        val session = SessionStore.getSession(context)
        val refreshToken = session?.refreshToken?.trim().orEmpty()
        if (refreshToken.isBlank()) {
            return invalidateSession("无 refreshToken", navigateOnFailure)
        }

        LogCollector.addLog("TokenRefresh", "开始 refreshToken 续期", LogCollector.LogLevel.INFO)
        // Attempts 0 and 1 that hit a transport error wait 1000 ms and go on. A transport error on
        // attempt 2 returns a transient failure, so there are at most three requests and two
        // seconds of delay.
        repeat(MAX_TRANSPORT_ATTEMPTS) { attempt ->
            val result = ApiService.requestRefreshToken(refreshToken)
            if (result.code == 1 && result.decryptedData.isNotBlank()) {
                // If the response has no infoStatus or is not valid JSON, the stored session's
                // value is used, and 1 if there is no session.
                val fallbackInfoStatus = session?.infoStatus ?: 1
                val parsedInfoStatus = parseInfoStatus(result.decryptedData, fallbackInfoStatus)
                val saved = SessionStore.updateFromLoginJson(
                    context,
                    result.decryptedData,
                    parsedInfoStatus
                )
                if (!saved) {
                    return invalidateSession("refresh 返回 token 不完整或保存失败", navigateOnFailure, result)
                }
                val newAccessToken = SessionStore.getAccessToken(context)?.trim().orEmpty()
                if (newAccessToken.isBlank()) {
                    return invalidateSession("保存后仍无 accessToken", navigateOnFailure, result)
                }
                // The token is reread after saving, so the socket connects with the value actually
                // stored.
                ChatWebSocketManager.connect(newAccessToken)
                LogCollector.addLog("TokenRefresh", "refreshToken 续期成功", LogCollector.LogLevel.SUCCESS)
                MinorModeUsageTracker.onSessionReady()
                return RefreshSessionResult(
                    success = true,
                    accessToken = newAccessToken,
                    decryptedData = result.decryptedData,
                    infoStatus = parsedInfoStatus,
                    code = result.code,
                    message = result.message,
                    requestId = result.requestId
                )
            }

            if (result.isTransportError) {
                LogCollector.addLog(
                    "TokenRefresh",
                    "refresh 网络失败(${attempt + 1}/$MAX_TRANSPORT_ATTEMPTS): ${result.message}",
                    LogCollector.LogLevel.WARN
                )
                if (attempt < MAX_TRANSPORT_ATTEMPTS - 1) {
                    delay(TRANSPORT_RETRY_DELAY_MS)
                    return@repeat
                }
                return transientFailure("refresh 网络失败，已保留本地登录态: ${result.message}", result)
            }

            // Any other outcome ends the session without a retry, including code 1 with blank
            // data.
            return invalidateSession("refresh 业务失败: code=${result.code}, msg=${result.message}", navigateOnFailure, result)
        }

        // On the final attempt every branch of the loop returns first, so this only gives the
        // function a return after repeat.
        return transientFailure("refresh 网络失败，已保留本地登录态")
    }

    /** 上传返回 401 时重新执行 init/session 领取共享密钥；返回新密钥，失败为 null */
    fun doMiniProgramLoginForUpload(): String? = ApiSecurityConfig.syncSession()

    /**
     * Logs a warning and leaves the session and chat connection as they are. Without an API
     * result, code is -1 and the reason becomes the message.
     */
    private fun transientFailure(
        reason: String,
        apiResult: ApiService.ApiResult? = null
    ): RefreshSessionResult {
        LogCollector.addLog("TokenRefresh", reason, LogCollector.LogLevel.WARN)
        return RefreshSessionResult(
            success = false,
            code = apiResult?.code ?: -1,
            message = apiResult?.message ?: reason,
            requestId = apiResult?.requestId.orEmpty(),
            transientFailure = true
        )
    }

    private fun invalidateSession(
        reason: String,
        navigateOnFailure: Boolean,
        apiResult: ApiService.ApiResult? = null
    ): RefreshSessionResult {
        LogCollector.addLog("TokenRefresh", reason, LogCollector.LogLevel.WARN)
        // runCatching lets invalidation still end minor-mode tracking and disconnect chat when no
        // app context is available. Only the clear is skipped.
        val context = runCatching { SessionStore.requireAppContext() }.getOrNull()
        MinorModeUsageTracker.onSessionEnded()
        if (context != null) {
            SessionStore.clear(context)
        }
        ChatWebSocketManager.disconnect("session refresh failed")
        if (navigateOnFailure) {
            SessionNavigator.goLogin()
        }
        return RefreshSessionResult(
            success = false,
            code = apiResult?.code ?: -1,
            message = apiResult?.message ?: reason,
            requestId = apiResult?.requestId.orEmpty(),
            transientFailure = false
        )
    }

    /**
     * A missing key, unparsable JSON or a value that can't be read as a number all give the
     * fallback. For example, {"infoStatus":2} gives 2 and {} gives the fallback.
     */
    private fun parseInfoStatus(decryptedData: String, fallback: Int): Int {
        return runCatching {
            val json = JSONObject(decryptedData)
            if (json.has("infoStatus")) json.optInt("infoStatus", fallback) else fallback
        }.getOrDefault(fallback)
    }

    /**
     * Counts requests, not retries, so three attempts means two retries.
     */
    private const val MAX_TRANSPORT_ATTEMPTS = 3
    private const val TRANSPORT_RETRY_DELAY_MS = 1_000L
}
