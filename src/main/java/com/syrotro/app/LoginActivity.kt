/*
 * Drives sign-in. onCreate picks the one-click or SMS panel by SDK availability and, once privacy
 * consent is stored, registers the one-click callbacks. Both login paths end in LoginViewModel,
 * whose uiState the observer watches: Loading disables both login buttons, Error shows a toast,
 * and Success runs onLoginSuccess, which reads viewModel.lastLoginResult. The SMS path needs a
 * valid number, the ticked agreement and a passed captcha before a code is requested, and a
 * 60-second countdown then holds the send button. Destroying the screen cancels the countdown and
 * releases the captcha bridge.
 */
package com.syrotro.app

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.auth.AliyunOneClickBridge
import com.syrotro.app.captcha.AliyunCaptchaBridge
import com.syrotro.app.databinding.DialogPrivacyConsentBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LegalDocuments
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.MinorModeUsageTracker
import com.syrotro.app.utils.PrivacyConsentStore
import com.syrotro.app.utils.SessionStore
import com.syrotro.app.viewmodel.LoginViewModel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 登录页：首次进入先确认隐私政策；本机号码一键登录，或手机号 + 短信验证码（发送前先过图形验证）。
 * 登录成功后保存会话，infoStatus 为 0 时去完善资料，否则进入主页。
 */
class LoginActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "Login"
        /** 图形验证的场景 ID（验证码服务的控制台配置项） */
        private const val CAPTCHA_ID = "YOUR_ALICOM_CAPTCHA_ID"
        /**
         * Passed as the SMS type argument when a code is requested for login.
         */
        private const val SMS_TYPE_LOGIN = 1
        private const val RESEND_SECONDS = 60
    }

    private val viewModel: LoginViewModel by viewModels()

    private lateinit var layoutOneClick: View
    private lateinit var layoutSmsLogin: View
    private lateinit var etMobile: EditText
    private lateinit var etSmsCode: EditText
    private lateinit var btnSendCode: Button
    private lateinit var btnLogin: Button
    private lateinit var btnOneClickLogin: Button
    private lateinit var cbAgreement: CheckBox
    private var countDown: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        layoutOneClick = findViewById(R.id.layoutOneClick)
        layoutSmsLogin = findViewById(R.id.layoutSmsLogin)
        etMobile = findViewById(R.id.etMobile)
        etSmsCode = findViewById(R.id.etSmsCode)
        btnSendCode = findViewById(R.id.btnSendCode)
        btnLogin = findViewById(R.id.btnLogin)
        btnOneClickLogin = findViewById(R.id.btnOneClickLogin)
        cbAgreement = findViewById(R.id.cbAgreement)

        bindAgreementText(findViewById(R.id.tvAgreement))
        findViewById<TextView>(R.id.tvOtherLogin).setOnClickListener { showSmsPanel() }
        findViewById<TextView>(R.id.tvBackToOneClick).setOnClickListener { showOneClickPanel() }
        btnSendCode.setOnClickListener { sendSmsCode() }
        btnLogin.setOnClickListener { loginWithSmsCode() }
        btnOneClickLogin.setOnClickListener { startOneClickLogin() }

        viewModel.uiState.observe(this) { state ->
            val loading = state is LoginViewModel.LoginUiState.Loading
            // Any state other than Loading re-enables the buttons, so a failed login lets the user
            // try again.
            btnLogin.isEnabled = !loading
            btnOneClickLogin.isEnabled = !loading
            when (state) {
                is LoginViewModel.LoginUiState.Success -> onLoginSuccess()
                is LoginViewModel.LoginUiState.Error ->
                    Toast.makeText(this, state.message.ifBlank { "登录失败" }, Toast.LENGTH_SHORT).show()
                else -> Unit
            }
        }

        // The panel is chosen before consent is known; the SDK is initialised only in
        // prepareOneClick. That runs at once if consent was already stored, or later from the
        // dialog's agree button.
        if (AliyunOneClickBridge.isSdkAvailable()) showOneClickPanel() else showSmsPanel()
        if (!PrivacyConsentStore.hasAccepted(this)) showPrivacyConsent() else prepareOneClick()
    }

    override fun onDestroy() {
        countDown?.cancel()
        AliyunCaptchaBridge.destroy()
        super.onDestroy()
    }

    private fun showOneClickPanel() {
        layoutOneClick.visibility = View.VISIBLE
        layoutSmsLogin.visibility = View.GONE
    }

    private fun showSmsPanel() {
        layoutOneClick.visibility = View.GONE
        layoutSmsLogin.visibility = View.VISIBLE
    }

    /** 首次启动：同意后才初始化 SDK、调用后端；不同意则退出 */
    private fun showPrivacyConsent() {
        val dialog = Dialog(this, R.style.Theme_EncryptionDemo_Dialog)
        val binding = DialogPrivacyConsentBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)
        // Not cancelable, so back or an outside tap cannot skip the choice; the only ways out are
        // the two buttons.
        dialog.setCancelable(false)
        bindAgreementText(binding.tvPrivacyContent, "欢迎使用！请阅读并同意《用户协议》和《隐私政策》，我们将据此为你提供服务。")
        binding.btnAgree.setOnClickListener {
            PrivacyConsentStore.setAccepted(this)
            dialog.dismiss()
            prepareOneClick()
        }
        binding.btnReject.setOnClickListener {
            dialog.dismiss()
            finish()
        }
        dialog.show()
    }

    /**
     * Turns the first occurrence of each bracketed label in text into a link to its document, and
     * skips a label it cannot find. The default text is the view's own current text. In the
     * consent text, 《 of 《用户协议》 sits at index 11, so that span covers 11 to 17.
     */
    private fun bindAgreementText(view: TextView, text: String = view.text.toString()) {
        val spannable = SpannableString(text)
        listOf("《用户协议》" to LegalDocuments.USER_POLICY_URL, "《隐私政策》" to LegalDocuments.PRIVACY_POLICY_URL)
            .forEach { (label, url) ->
                val start = text.indexOf(label)
                if (start < 0) return@forEach
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) = LegalDocuments.openInBrowser(this@LoginActivity, url)
                }, start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        view.text = spannable
        // ClickableSpan only receives taps when the TextView has LinkMovementMethod set.
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun requireAgreement(): Boolean {
        if (!cbAgreement.isChecked) {
            Toast.makeText(this, "请先勾选并同意相关协议", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun prepareOneClick() {
        if (!AliyunOneClickBridge.isSdkAvailable()) return
        AliyunOneClickBridge.init(
            this,
            BuildConfig.ALICOM_ONE_CLICK_SECRET,
            onToken = { result ->
                val token = result.token
                if (!token.isNullOrBlank()) {
                    // The token is posted to the main thread before it reaches the view model; a
                    // null or blank token is dropped with no message.
                    runOnUiThread { viewModel.oneClickLogin(token, Build.MODEL.orEmpty(), "") }
                }
            },
            onError = { message ->
                runOnUiThread {
                    LogCollector.addLog(TAG, "一键登录不可用: $message", LogCollector.LogLevel.WARN)
                    Toast.makeText(this, "一键登录不可用，请使用验证码登录", Toast.LENGTH_SHORT).show()
                    showSmsPanel()
                }
            }
        )
        AliyunOneClickBridge.accelerate()
    }

    private fun startOneClickLogin() {
        if (!requireAgreement()) return
        // On failure the message is shown and the SMS panel takes over; a successful token arrives
        // through the onToken callback registered in prepareOneClick.
        AliyunOneClickBridge.startLogin(this) { message ->
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            showSmsPanel()
        }
    }

    private fun readMobile(): String? {
        val mobile = etMobile.text.toString().trim()
        // Whole-string match of 1 plus ten digits on the trimmed text; anything else shows a toast
        // and returns null.
        if (!Regex("1\\d{10}").matches(mobile)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return null
        }
        return mobile
    }

    private fun sendSmsCode() {
        val mobile = readMobile() ?: return
        if (!requireAgreement()) return
        // Disabled before the captcha so repeated taps cannot start a second verification. The
        // failure paths below re-enable it, and a sent code leaves it to the countdown.
        btnSendCode.isEnabled = false
        AliyunCaptchaBridge.verify(
            this,
            CAPTCHA_ID,
            onSuccess = { tokens ->
                lifecycleScope.launch {
                    // Runs inside lifecycleScope, so the toasts and button change below happen on
                    // the main thread and stop with the activity. The four captcha tokens go along
                    // with the number, so the request carries the verification result.
                    val result = ApiService.requestSmsSendCode(
                        mobile,
                        SMS_TYPE_LOGIN,
                        tokens.lotNumber,
                        tokens.captchaOutput,
                        tokens.passToken,
                        tokens.genTime
                    )
                    if (result.code >= 0) {
                        Toast.makeText(this@LoginActivity, "验证码已发送", Toast.LENGTH_SHORT).show()
                        startResendCountDown()
                    } else {
                        Toast.makeText(this@LoginActivity, result.message.ifBlank { "验证码发送失败" }, Toast.LENGTH_SHORT).show()
                        btnSendCode.isEnabled = true
                    }
                }
            },
            onFailure = { message ->
                runOnUiThread {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    btnSendCode.isEnabled = true
                }
            }
        )
    }

    private fun startResendCountDown() {
        // A running timer is cancelled first so two timers never write the button text at once.
        countDown?.cancel()
        countDown = object : CountDownTimer(RESEND_SECONDS * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds left, truncated: 42 300 ms shows "42s".
                btnSendCode.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                btnSendCode.text = "获取验证码"
                btnSendCode.isEnabled = true
            }
        }.start()
    }

    private fun loginWithSmsCode() {
        val mobile = readMobile() ?: return
        val code = etSmsCode.text.toString().trim()
        if (code.isEmpty()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
            return
        }
        // The agreement is checked after the input, so a bad number or an empty code is reported
        // first.
        if (!requireAgreement()) return
        viewModel.login(mobile, code, Build.MODEL.orEmpty(), "", "ANDROID")
    }

    private fun onLoginSuccess() {
        val result = viewModel.lastLoginResult ?: return
        // If the login JSON cannot be stored as a session, the user stays on this screen and
        // nothing below runs.
        if (!SessionStore.updateFromLoginJson(this, result.decryptedData)) {
            Toast.makeText(this, "登录失败：会话保存失败", Toast.LENGTH_SHORT).show()
            return
        }
        AliyunOneClickBridge.quitLoginPage()
        AppActivityTracker.forceFinishAuthActivities()
        MinorModeUsageTracker.onSessionReady()
        // A missing infoStatus or unparsable JSON counts as 1. For example, {"infoStatus":0} leads
        // to CompleteProfileActivity, while {"infoStatus":2} or no such field leads to
        // MainHubActivity.
        val infoStatus = runCatching { JSONObject(result.decryptedData).optInt("infoStatus", 1) }.getOrDefault(1)
        val target = if (infoStatus == 0) CompleteProfileActivity::class.java else MainHubActivity::class.java
        val intent = Intent(this, target)
        // The raw login result travels on to the next screen as extras.
        intent.putExtra("login_code", result.code)
        intent.putExtra("login_message", result.message)
        intent.putExtra("login_request_id", result.requestId)
        intent.putExtra("login_data", result.decryptedData)
        startActivity(intent)
        // finish() removes the login screen, so back from the next screen does not return here.
        finish()
    }
}
