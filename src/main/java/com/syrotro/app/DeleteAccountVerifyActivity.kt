/*
 * Lets a signed-in user delete their account: a mobile number is checked, an SMS code is requested
 * with the current access token, and the number, code and token are then submitted to the log-off
 * call. Both requests run on Dispatchers.IO, and their results are handled back in lifecycleScope
 * on the main thread. There a success ends the session, and a failure re-enables the button that
 * started it. A 60-second timer, kept in countDown and cancelled in onDestroy, keeps the send
 * button disabled between codes.
 */
package com.syrotro.app

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivityDeleteAccountVerifyBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.MinorModeUsageTracker
import com.syrotro.app.utils.SessionStore
import com.syrotro.app.utils.SessionTokenResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 注销账号：短信验证身份后调用 users/logOff。成功后本地登录态清空并回到登录页。
 */
class DeleteAccountVerifyActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_ACCESS_TOKEN = "access_token"
        private const val TAG = "DeleteAccount"
        /**
         * Length of the resend wait in seconds; it is multiplied by 1000 for the timer's total, so
         * 60 gives 60 000 ms.
         */
        private const val RESEND_SECONDS = 60
    }

    private lateinit var binding: ActivityDeleteAccountVerifyBinding
    /**
     * Held so that a second send or onDestroy can cancel it; it is null once the screen is
     * destroyed.
     */
    private var countDown: CountDownTimer? = null

    private fun getAccessToken(): String = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeleteAccountVerifyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnSendCode.setOnClickListener { sendSmsCode() }
        binding.btnConfirmVerify.setOnClickListener { confirmLogOff() }
    }

    private fun readMobile(): String? {
        val mobile = binding.etMobile.text.toString().trim()
        // Regex.matches needs the whole trimmed text to be 1 followed by ten digits, so an
        // eleven-digit number starting with 1 passes. A ten-digit one, or one with a +86 prefix,
        // shows the toast and yields null.
        if (!Regex("1\\d{10}").matches(mobile)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return null
        }
        return mobile
    }

    private fun sendSmsCode() {
        val mobile = readMobile() ?: return
        // Disabled before the request so repeated taps send one code; the failure branch
        // re-enables it at once, and on success it waits for the timer's onFinish.
        binding.btnSendCode.isEnabled = false
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiService.requestSmsSendCode(mobile, accessToken = getAccessToken())
            }
            // Any code of 0 or above counts as success; a blank server message falls back to the
            // default text.
            if (result.code >= 0) {
                Toast.makeText(this@DeleteAccountVerifyActivity, "验证码已发送", Toast.LENGTH_SHORT).show()
                startResendCountDown()
            } else {
                Toast.makeText(this@DeleteAccountVerifyActivity, result.message.ifBlank { "验证码发送失败" }, Toast.LENGTH_SHORT).show()
                binding.btnSendCode.isEnabled = true
            }
        }
    }

    private fun startResendCountDown() {
        countDown?.cancel()
        countDown = object : CountDownTimer(RESEND_SECONDS * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 59 800 ms left shows "59s".
                binding.btnSendCode.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                binding.btnSendCode.text = "获取验证码"
                binding.btnSendCode.isEnabled = true
            }
        }.start()
    }

    private fun confirmLogOff() {
        val mobile = readMobile() ?: return
        val code = binding.etSmsCode.text.toString().trim()
        if (code.isEmpty()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled while the request runs so the log-off is not submitted twice; only the failure
        // branch re-enables it, since success leaves this screen.
        binding.btnConfirmVerify.isEnabled = false
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiService.requestLogOff(mobile, code, getAccessToken())
            }
            if (result.code >= 0) {
                LogCollector.addLog(TAG, "账号已注销，清理本地登录态", LogCollector.LogLevel.INFO)
                Toast.makeText(this@DeleteAccountVerifyActivity, "账号已注销", Toast.LENGTH_SHORT).show()
                // 与设置页退出登录相同：结束会话并清空任务栈回到登录页
                MinorModeUsageTracker.onSessionEnded()
                SessionStore.clear(this@DeleteAccountVerifyActivity)
                val intent = Intent(this@DeleteAccountVerifyActivity, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finish()
            } else {
                LogCollector.addLog(TAG, "注销失败: code=${result.code}, message=${result.message}", LogCollector.LogLevel.WARN)
                Toast.makeText(this@DeleteAccountVerifyActivity, result.message.ifBlank { "注销失败" }, Toast.LENGTH_SHORT).show()
                binding.btnConfirmVerify.isEnabled = true
            }
        }
    }

    override fun onDestroy() {
        countDown?.cancel()
        countDown = null
        super.onDestroy()
    }
}
