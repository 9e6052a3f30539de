/*
 * Shows collected logs only after a password is entered. A fresh start shows the password
 * container, and a matching trimmed entry swaps it for the log container. The unlocked state
 * survives recreation through a bundle flag that is written only while the log container is
 * visible. Once shown, the page registers a LogCollector listener that re-renders the full log
 * text on the UI thread, and onDestroy clears that listener.
 */
package com.syrotro.app

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.syrotro.app.databinding.ActivityLogBinding
import com.syrotro.app.utils.LogCollector

/**
 * 独立日志查看页：密码验证后显示日志。
 */
class LogActivity : AppCompatActivity() {

    companion object {
        private const val KEY_UNLOCKED = "log_activity_unlocked"
        private const val LOG_VIEW_PASSWORD = "202305"
    }

    private lateinit var binding: ActivityLogBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLogBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }

        // The flag exists only if the log was visible when state was saved, so a first launch or a
        // null bundle goes to the password gate.
        if (savedInstanceState?.getBoolean(KEY_UNLOCKED, false) == true) {
            showLogContent()
        } else {
            showPasswordGate()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (binding.logContentContainer.visibility == android.view.View.VISIBLE) {
            outState.putBoolean(KEY_UNLOCKED, true)
        }
    }

    private fun showPasswordGate() {
        binding.logContentContainer.visibility = android.view.View.GONE
        binding.passwordContainer.visibility = android.view.View.VISIBLE

        binding.btnPasswordConfirm.setOnClickListener {
            // Surrounding spaces are ignored. Null text stays null and never matches.
            val pwd = binding.etLogPassword.text?.toString()?.trim()
            if (pwd == LOG_VIEW_PASSWORD) {
                binding.passwordContainer.visibility = android.view.View.GONE
                showLogContent()
            } else {
                Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show()
            }
        }
        binding.btnPasswordCancel.setOnClickListener { finish() }
    }

    private fun showLogContent() {
        binding.passwordContainer.visibility = android.view.View.GONE
        binding.logContentContainer.visibility = android.view.View.VISIBLE

        // The listener's argument is ignored. Each update re-reads the whole formatted log through
        // updateLogDisplaySafe.
        LogCollector.setOnLogUpdateListener { _ ->
            if (!isFinishing && ::binding.isInitialized) {
                runOnUiThread { updateLogDisplaySafe() }
            }
        }
        updateLogDisplaySafe()

        binding.scrollToBottomButton.setOnClickListener {
            // Posting defers the scroll until pending layout finishes, so it reaches the bottom of
            // freshly set text.
            binding.logScrollView.post { binding.logScrollView.fullScroll(android.view.View.FOCUS_DOWN) }
        }
        binding.copyLogButton.setOnClickListener { LogCollector.copyToClipboard(this) }
    }

    /** 安全更新日志显示，捕获异常避免闪退 */
    private fun updateLogDisplaySafe() {
        if (!::binding.isInitialized || isFinishing) return
        runCatching {
            val text = LogCollector.getFormattedLogs().let {
                // Empty or whitespace-only output shows a placeholder instead of an empty view.
                if (it.isBlank()) "=== 暂无日志 ===" else it
            }
            binding.logTextView.text = text
        }.getOrElse { e ->
            binding.logTextView.text = "日志渲染失败: ${e.message}"
        }
    }

    override fun onDestroy() {
        // Clears the listener before destruction so LogCollector stops calling back into this
        // activity.
        LogCollector.clearOnLogUpdateListener()
        super.onDestroy()
    }
}
