/*
 * Collects a four-digit PIN to turn the minor mode on or off, choosing the action from the
 * launching intent's mode extra. The PIN binder reports each edit to updateConfirmState, which
 * enables the confirm button only at four characters. A click then runs submitPassword, which
 * calls the open or close API off the main thread, refreshes the current user and finishes with
 * RESULT_OK. In close mode a forgot-password link opens a dialog whose copy button places support
 * contact text on the clipboard. The submitting flag stops a second request while one is in
 * flight.
 */
package com.syrotro.app

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.network.ApiService
import com.syrotro.app.ui.DialogUiHelper
import com.syrotro.app.ui.MinorModePinInputBinder
import com.syrotro.app.utils.CurrentUserContext
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.MinorModeStore
import com.syrotro.app.utils.MinorModeUsageTracker
import com.syrotro.app.utils.SessionTokenResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 未成年模式输入密码页
 */
class MinorModePasswordActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val MODE_OPEN = "open"
        const val MODE_CLOSE = "close"
    }

    private lateinit var pinEditText: EditText
    private lateinit var btnConfirm: TextView
    /**
     * Set by submitPassword and cleared when the request returns; the click handler skips
     * submitting while it is true.
     */
    private var submitting = false
    /**
     * Ensures the keyboard is raised only on the first window focus gain.
     */
    private var initialFocusDone = false

    /**
     * Read from the intent on every access, and a missing extra counts as open. Any value other
     * than MODE_OPEN, not only MODE_CLOSE, takes the close branch here and in submitPassword.
     */
    private val mode: String
        get() = intent.getStringExtra(EXTRA_MODE) ?: MODE_OPEN

    /**
     * Resolved again on each access, so submitPassword resolves it once per request.
     */
    private val accessToken: String
        get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_minor_mode_password)

        val isOpenMode = mode == MODE_OPEN
        findViewById<TextView>(R.id.tvTitle).text = if (isOpenMode) "设置密码" else "关闭未成年人模式"
        btnConfirm = findViewById(R.id.btnConfirm)
        btnConfirm.text = if (isOpenMode) "确认" else "确认关闭"

        val tvForgotPassword = findViewById<TextView>(R.id.tvForgotPassword)
        if (isOpenMode) {
            tvForgotPassword.visibility = View.GONE
        } else {
            tvForgotPassword.visibility = View.VISIBLE
            MinorModePinInputBinder.buildForgotPasswordText(tvForgotPassword)
            tvForgotPassword.setOnClickListener { showContactServiceDialog() }
        }

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        pinEditText = MinorModePinInputBinder.bind(findViewById(R.id.pinInput)) { password ->
            updateConfirmState(password)
        }

        btnConfirm.setOnClickListener {
            val password = pinEditText.text?.toString() ?: ""
            // Repeats updateConfirmState's rule, because the button's enabled state changes only
            // on edits and in submitPassword, and a click can arrive before any edit.
            if (password.length != 4) {
                Toast.makeText(this, "请输入4位密码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!submitting) submitPassword(password)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Later focus returns, such as after the contact dialog closes, do not show the keyboard
        // again.
        if (hasFocus && ::pinEditText.isInitialized && !initialFocusDone) {
            initialFocusDone = true
            MinorModePinInputBinder.focusAndShowKeyboard(pinEditText)
        }
    }

    private fun showContactServiceDialog() {
        val dialogView = LayoutInflater.from(this)
            .inflate(R.layout.dialog_minor_mode_contact_service, null)
        // A null or blank user number falls back to the placeholder text.
        val currentUnumber = (DynamicDetailActivity.currentUserUnumberForChat)?.trim().orEmpty()
        val currentUnumberText = if (currentUnumber.isBlank()) "半径号" else currentUnumber

        dialogView.findViewById<TextView>(R.id.tvEmailSubject).text =
            buildMinorModeEmailSubjectForDisplay(currentUnumberText)

        val dialog = Dialog(this, R.style.Theme_EncryptionDemo_Dialog).apply {
            setContentView(dialogView)
            window?.setDimAmount(0.22f)
        }
        DialogUiHelper.applyCenterDialogWindow(dialog)

        dialogView.findViewById<TextView>(R.id.btnClose).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<TextView>(R.id.btnCopy).setOnClickListener {
            // Read again at click time, so the copied subject uses the value current then rather
            // than the one shown in the dialog.
            val unumber = (DynamicDetailActivity.currentUserUnumberForChat)?.trim()
                ?.takeIf { it.isNotEmpty() } ?: "半径号"
            val copyText = buildString {
                appendLine("客服邮箱：")
                appendLine("support@service.example")
                appendLine()
                appendLine("邮件主题：")
                appendLine("【未成年模式】忘记密码-$unumber")
                appendLine()
                appendLine("正文：")
                append("手机号，实名认证材料")
            }
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("联系客服", copyText))
            Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show()
        }

        dialog.show()
    }

    /**
     * For example, keepTogether("|", "abc") gives "a|b|c".
     */
    private fun keepTogether(separator: String, text: String): String =
        text.toCharArray().joinToString(separator)

    private fun buildMinorModeEmailSubjectForDisplay(radius: String): String {
        // Places U+2060 word joiner between the characters of each phrase so the TextView does not
        // wrap inside a phrase. The suffix after the hyphen is left unjoined.
        val wj = "\u2060"
        return keepTogether(wj, "【未成年模式】") + keepTogether(wj, "忘记密码") + "-$radius"
    }

    private fun updateConfirmState(password: String) {
        val ready = password.length == 4
        btnConfirm.isEnabled = ready
        // A PIN of 3 characters gives a disabled button at 55% opacity. A PIN of 4 characters
        // gives an enabled button at full opacity.
        btnConfirm.alpha = if (ready) 1f else 0.55f
    }

    private fun submitPassword(password: String) {
        submitting = true
        btnConfirm.isEnabled = false
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                if (mode == MODE_OPEN) {
                    ApiService.requestOpenMinorMode(password, accessToken)
                } else {
                    ApiService.requestCloseMinorMode(password, accessToken)
                }
            }
            // Reset before the result is checked, so the failure path allows a retry.
            submitting = false
            btnConfirm.isEnabled = true

            // Any non-negative code is treated as success.
            if (result.code >= 0) {
                val userInfoResult = withContext(Dispatchers.IO) {
                    ApiService.requestGetUserInfo(accessToken)
                }
                // Non-empty user info is applied to CurrentUserContext. If that fetch fails or
                // returns empty data, the local MinorModeStore flag is set directly instead: true
                // for open, false otherwise.
                if (userInfoResult.code >= 0 && userInfoResult.decryptedData.isNotEmpty()) {
                    CurrentUserContext.applyFromUserInfoJson(userInfoResult.decryptedData)
                } else {
                    MinorModeStore.setEnabled(this@MinorModePasswordActivity, mode == MODE_OPEN)
                }
                LogCollector.addLog(
                    "MinorMode",
                    "${if (mode == MODE_OPEN) "开启" else "关闭"}未成年模式成功 code=${result.code}",
                    LogCollector.LogLevel.SUCCESS,
                )
                if (mode == MODE_OPEN) MinorModeUsageTracker.onMinorModeEnabled()
                // Uses applicationContext because the activity finishes immediately after the
                // toast is shown.
                Toast.makeText(
                    applicationContext,
                    if (mode == MODE_OPEN) "未成年模式已开启" else "未成年模式已关闭",
                    Toast.LENGTH_SHORT,
                ).show()
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                LogCollector.addLog(
                    "MinorMode",
                    "${if (mode == MODE_OPEN) "开启" else "关闭"}未成年模式失败 code=${result.code}, msg=${result.message}",
                    LogCollector.LogLevel.WARN,
                )
                // A blank server message falls back to a generic retry prompt.
                Toast.makeText(
                    this@MinorModePasswordActivity,
                    result.message.ifBlank { "操作失败，请重试" },
                    Toast.LENGTH_SHORT,
                ).show()
                // Clears the PIN and disables confirm, so the user must enter all four digits
                // again.
                MinorModePinInputBinder.clear(pinEditText)
                updateConfirmState("")
            }
        }
    }
}
