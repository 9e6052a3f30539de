/*
 * Stores the login session (access token, refresh token and info status) in
 * EncryptedSharedPreferences. It hands the session back as a Session only when both tokens are
 * present. Every read or write opens the encrypted store through encryptedPrefsOrNull, which also
 * moves tokens out of the older plaintext preferences once per process. If the store cannot be
 * opened, this is logged and reported as null or false rather than thrown. updateFromLoginJson
 * parses a login response, saves it, and confirms the save by reading it back through getSession.
 */
package com.syrotro.app.utils

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * 集中式登录态存储。
 *
 * 安全：access/refresh token 保存在 Android Keystore 主密钥保护的 EncryptedSharedPreferences 中。
 */
object SessionStore {
    private const val PREF_NAME = "secure_auth_session"
    private const val LEGACY_PREF_NAME = "auth_session"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_INFO_STATUS = "info_status"

    /** 避免每次读取都扫描/删除明文偏好 */
    private val migrationDone = AtomicBoolean(false)

    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Throws IllegalStateException when init has not run.
     */
    fun requireAppContext(): Context =
        appContext ?: error("SessionStore 未初始化，请在 Application.onCreate 中调用 SessionStore.init")

    fun saveSession(context: Context, accessToken: String, refreshToken: String, infoStatus: Int): Boolean {
        // Rejects blank tokens, matching getSession, which treats a blank token as no session.
        if (accessToken.isBlank() || refreshToken.isBlank()) return false
        val appCtx = context.applicationContext
        val prefs = encryptedPrefsOrNull(appCtx) ?: return false
        // apply writes to memory at once and to disk in the background, so an immediate read in
        // the same process already sees the new values.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putInt(KEY_INFO_STATUS, infoStatus)
            .apply()
        return true
    }

    /**
     * 从解密后的登录/注册响应 JSON 写入会话。
     * 成功返回 true（含已写入加密存储）；解析失败、token 缺失时返回 false，勿在调用端对失败语义再取反。
     */
    fun updateFromLoginJson(context: Context, decryptedJson: String, infoStatusFallback: Int = 1): Boolean {
        if (decryptedJson.isBlank()) return false
        return try {
            val root = JSONObject(decryptedJson)
            val access = root.optString("accessToken")
            val refresh = root.optString("refreshToken")
            if (access.isBlank() || refresh.isBlank()) return false
            // A present but non-numeric infoStatus also falls back, e.g. "x" gives
            // infoStatusFallback.
            val info = if (root.has("infoStatus")) root.optInt("infoStatus", infoStatusFallback) else infoStatusFallback
            if (!saveSession(context, access, refresh, info)) return false
            // The read-back reopens the encrypted store and compares both tokens with what was
            // just written.
            getAccessToken(context) == access && getRefreshToken(context) == refresh
        } catch (_: Throwable) {
            false
        }
    }

    fun getSession(context: Context): Session? {
        val appCtx = context.applicationContext
        val prefs = encryptedPrefsOrNull(appCtx) ?: return null
        val access = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
        val refresh = prefs.getString(KEY_REFRESH_TOKEN, "").orEmpty()
        if (access.isBlank() || refresh.isBlank()) return null

        // Defaults to 1, the same default used by the migration and by updateFromLoginJson.
        val infoStatus = prefs.getInt(KEY_INFO_STATUS, 1)
        return Session(
            accessToken = access,
            refreshToken = refresh,
            infoStatus = infoStatus
        )
    }

    fun getAccessToken(context: Context): String? = getSession(context)?.accessToken

    fun getRefreshToken(context: Context): String? = getSession(context)?.refreshToken

    fun clear(context: Context) {
        val appCtx = context.applicationContext
        // Clears the encrypted store if it opens, and always clears the plaintext legacy file.
        encryptedPrefsOrNull(appCtx)?.edit()?.clear()?.apply()
        appCtx.getSharedPreferences(LEGACY_PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    private fun encryptedPrefsOrNull(context: Context): SharedPreferences? {
        return try {
            // The store is rebuilt on each call; only the migration step is limited to once per
            // process.
            val prefs = createEncryptedPrefs(context)
            migrateLegacyIfNeeded(context, prefs)
            prefs
        } catch (e: Exception) {
            LogCollector.addLog(
                "SessionStore",
                "无法打开加密存储: ${e.message}",
                LogCollector.LogLevel.ERROR
            )
            null
        }
    }

    private fun createEncryptedPrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            PREF_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * 明文 SharedPreferences（auth_session）→ 加密存储，加密侧已有任一 token 则只清理旧文件不覆盖。
     */
    private fun migrateLegacyIfNeeded(context: Context, encrypted: SharedPreferences) {
        // compareAndSet lets just one caller run the migration, even when opens happen at the same
        // time.
        if (!migrationDone.compareAndSet(false, true)) return

        val legacy = context.getSharedPreferences(LEGACY_PREF_NAME, Context.MODE_PRIVATE)
        val legacyAccess = legacy.getString(KEY_ACCESS_TOKEN, null)
        val legacyRefresh = legacy.getString(KEY_REFRESH_TOKEN, null)
        val hasLegacy = !legacyAccess.isNullOrBlank() || !legacyRefresh.isNullOrBlank()

        if (hasLegacy) {
            val encAccess = encrypted.getString(KEY_ACCESS_TOKEN, "").orEmpty()
            val encRefresh = encrypted.getString(KEY_REFRESH_TOKEN, "").orEmpty()
            val encriptedBlank = encAccess.isBlank() && encRefresh.isBlank()
            if (encriptedBlank) {
                val access = legacyAccess.orEmpty()
                val refresh = legacyRefresh.orEmpty()
                // Legacy tokens are copied only as a complete pair; e.g. a legacy file holding
                // only an access token is discarded without copying.
                if (access.isNotBlank() && refresh.isNotBlank()) {
                    encrypted.edit()
                        .putString(KEY_ACCESS_TOKEN, access)
                        .putString(KEY_REFRESH_TOKEN, refresh)
                        .putInt(KEY_INFO_STATUS, legacy.getInt(KEY_INFO_STATUS, 1))
                        .apply()
                    LogCollector.addLog(
                        "SessionStore",
                        "已从明文 SharedPreferences 迁移登录态到加密存储",
                        LogCollector.LogLevel.INFO
                    )
                }
            }
        }
        // Runs whether or not anything was copied, so the plaintext tokens do not outlive the
        // first open.
        legacy.edit().clear().apply()
    }

    /**
     * Returned by getSession, which builds it only when both tokens are non-blank.
     */
    data class Session(
        val accessToken: String,
        val refreshToken: String,
        val infoStatus: Int
    )
}
