/*
 * Keeps a local on/off flag for minor mode in private SharedPreferences and aligns it with the
 * server's user info. Reads and writes take a caller's Context, but syncFromUserInfoJson uses the
 * application context stored by init and does nothing until init has run. Incoming JSON is
 * unwrapped from an optional data object and its minorMode value is parsed. Only a recognised
 * value overwrites the stored flag.
 */
package com.syrotro.app.utils

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.JsonObject

object MinorModeStore {
    private const val PREF_NAME = "minor_mode"
    private const val KEY_ENABLED = "enabled"

    /**
     * Set by init, then used by syncFromUserInfoJson and as the default context for prefs.
     */
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Defaults to false when nothing has been stored.
     */
    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun syncFromUserInfoJson(decryptedJson: String) {
        if (decryptedJson.isBlank()) return
        val ctx = appContext ?: return
        try {
            val root = userInfoRoot(decryptedJson) ?: return
            // A missing or non-primitive minorMode leaves the stored flag unchanged.
            val enabled = parseMinorModeEnabled(root) ?: return
            setEnabled(ctx, enabled)
            LogCollector.addLog(
                "MinorMode",
                "已对齐服务端 minorMode=${if (enabled) 1 else 0} -> ${if (enabled) "开启" else "关闭"}",
                LogCollector.LogLevel.INFO
            )
        } catch (e: Exception) {
            LogCollector.addLog("MinorMode", "解析 minorMode 异常: ${e.message}", LogCollector.LogLevel.WARN)
        }
    }

    /**
     * Number 1, true, or the string "1" after trimming (e.g. " 1 ") means enabled; any other
     * number, such as 2, or any other string means disabled.
     */
    private fun parseMinorModeEnabled(root: JsonObject): Boolean? {
        val el = root.get("minorMode") ?: return null
        if (!el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        return when {
            p.isNumber -> p.asInt == 1
            p.isBoolean -> p.asBoolean
            else -> p.asString.trim() == "1"
        }
    }

    private fun userInfoRoot(decryptedJson: String): JsonObject? {
        val root = Gson().fromJson(decryptedJson, JsonObject::class.java) ?: return null
        return if (root.has("data") && root.get("data").isJsonObject) {
            root.getAsJsonObject("data")
        } else {
            root
        }
    }

    private fun prefs(context: Context? = appContext): SharedPreferences =
        (context ?: appContext!!)
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
}
