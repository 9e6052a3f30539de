/*
 * Lets a user who has not yet joined a planet either enter an invitation code or open the planet
 * test page in a browser. The code goes through a trim and empty check, then a confirm dialog,
 * then a join request on the IO dispatcher; on success the same status refresh used after
 * returning from the browser decides the next screen. Returning from the browser is detected
 * through a flag set before the browser opens and read in onResume. The two in-progress flags are
 * set before each coroutine starts and cleared in its finally block, so repeated taps or resumes
 * start at most one request of each kind.
 */
package com.syrotro.app

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivityMyPlanetJoinBinding
import com.syrotro.app.databinding.DialogPlanetJoinConfirmBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.planet.MyPlanetInfo
import com.syrotro.app.utils.LegalDocuments
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Intent
import java.io.Serializable

/** 未入驻时的星球入驻页：口令输入 / 前往测试页。 */
class MyPlanetJoinActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener is attached, so every click handler and coroutine
     * can use it.
     */
    private lateinit var binding: ActivityMyPlanetJoinBinding
    /** 入驻确认弹窗（Activity 销毁时一并关闭）。 */
    private var joinConfirmDialog: Dialog? = null
    /** 入驻请求进行中，避免重复触发网络请求。 */
    private var joinInProgress = false
    /** 从星球测试页返回时是否刷新入驻状态。 */
    private var shouldRefreshStatusOnResume = false
    /** 星球状态查询中，避免重复返回时反复拉取。 */
    private var statusRefreshInProgress = false

    /**
     * Resolved again on every read and may be null; the network calls receive it as is, and only
     * openPlanetTestPage trims and checks it.
     */
    private val accessToken: String?
        get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMyPlanetJoinBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.root.setBackgroundColor(
            ContextCompat.getColor(this, android.R.color.white),
        )
        binding.toolbar.tvToolbarTitle.setTextColor(
            ContextCompat.getColor(this, R.color.mine_label),
        )
        binding.toolbar.tvToolbarTitle.text = "我的星球"
        binding.toolbar.btnBack.setOnClickListener { finish() }

        setupCodeInputPasteSupport()

        // 主按钮：非空校验 → 确认弹窗 → 用户确认后发起入驻请求。
        binding.btnJoinWithCode.setOnClickListener {
            // 校验口令是否为空。
            val code = binding.etPlanetCode.text?.toString()?.trim().orEmpty()
            // The code is trimmed first, so input made only of spaces counts as empty.
            if (code.isEmpty()) {
                Toast.makeText(this, "请输入入驻口令", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // 弹出确认弹窗。
            showJoinConfirmDialog(code)
        }

        binding.btnStartJourney.setOnClickListener {
            openPlanetTestPage()
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before refreshing, so one return from the test page causes one
        // refresh, not one per later resume.
        if (shouldRefreshStatusOnResume) {
            shouldRefreshStatusOnResume = false
            refreshPlanetStatusAndNavigateIfJoined()
        }
    }

    /** 支持输入框长按粘贴系统剪切板中的入驻口令。 */
    private fun setupCodeInputPasteSupport() {
        binding.etPlanetCode.setOnLongClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // 读取系统剪切板中的文本并过滤前后空白，仅在输入框为空时写入，避免覆盖已输入内容
            val text = clipboard.primaryClip
                ?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)
                ?.coerceToText(this)
                ?.toString()
                ?.trim()
                .orEmpty()
            // Pastes only into an empty field. For example, clip "  AB12 " into an empty field
            // gives "AB12" with the cursor at 4 and returns true; if the field already holds text,
            // nothing changes and false lets the default long-press handling run.
            val shouldFocusInput = text.isNotEmpty() && binding.etPlanetCode.text.isNullOrEmpty()
            if (shouldFocusInput) {
                binding.etPlanetCode.setText(text)
                binding.etPlanetCode.setSelection(text.length)
            }
            shouldFocusInput
        }
    }

    /**
     * 命名：showJoinConfirmDialog
     * API：无
     * 请求参数：invitationCode
     * 页面元素：入驻确认弹窗
     * 返回字段：无
     * 页面流转：输入入驻口令 → 弹出确认弹窗 → 确认入驻并调用入驻请求
     */
    private fun showJoinConfirmDialog(invitationCode: String) {
        // Any earlier dialog is closed first, so at most one confirm dialog is showing.
        joinConfirmDialog?.dismiss()
        val dialogBinding = DialogPlanetJoinConfirmBinding.inflate(LayoutInflater.from(this))
        val modalDialog = Dialog(this, R.style.Theme_EncryptionDemo_Dialog)
        joinConfirmDialog = modalDialog
        modalDialog.setContentView(dialogBinding.root)
        modalDialog.setCancelable(true)
        modalDialog.setCanceledOnTouchOutside(true)

        dialogBinding.btnConfirmJoin.setOnClickListener {
            // Closing first and calling the request afterwards is safe from double taps because
            // requestJoinPlanet ignores calls while joinInProgress is set.
            modalDialog.dismiss()
            requestJoinPlanet(invitationCode)
        }

        modalDialog.setOnDismissListener {
            // When an older dialog's dismiss callback runs after a newer dialog has been stored,
            // this identity check keeps it from clearing the newer reference.
            if (joinConfirmDialog === modalDialog) {
                joinConfirmDialog = null
            }
        }
        modalDialog.show()

        // Sizing runs after show(). For example, at density 3.0 the width is 256 × 3.0 = 768 px.
        modalDialog.window?.apply {
            // 用透明背景替换系统默认背景
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // 弹窗宽度 256dp；高度随内容自适应
            val widthPx = (256 * resources.displayMetrics.density).toInt()
            setLayout(widthPx, android.view.WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }
    }

    /**
     * 命名：requestJoinPlanet
     * 请求参数：invitationCode, accessToken
     * 页面元素：Toast 提示
     * 返回字段：code, result, message, requestId
     * 页面流转：入驻成功 → 按 myPlanet 状态进入详情页或关闭当前页；失败则保持当前页
     */
    private fun requestJoinPlanet(invitationCode: String) {
        // 请求进行中时忽略重复调用。
        if (joinInProgress) return
        // Set before the coroutine starts, so a second confirm before the request finishes is
        // dropped; finally clears it even on failure or cancellation.
        joinInProgress = true
        lifecycleScope.launch {
            try {
                LogCollector.addLog(
                    "MyPlanet",
                    "joinPlanet invitationCode length=${invitationCode.length}",
                    LogCollector.LogLevel.INFO,
                )
                val response = withContext(Dispatchers.IO) {
                    ApiService.requestJoinPlanet(invitationCode, accessToken)
                }
                // code==1 或服务端 result=success 视为成功。
                val success = response.code == 1 || response.result.equals("success", ignoreCase = true)
                if (!success) {
                    Toast.makeText(
                        this@MyPlanetJoinActivity,
                        response.message.ifBlank { "入驻失败" },
                        Toast.LENGTH_LONG,
                    ).show()
                    LogCollector.addLog(
                        "MyPlanet",
                        "joinPlanet 失败 code=${response.code}, message=${response.message}, requestId=${response.requestId}",
                        LogCollector.LogLevel.WARN,
                    )
                    // 入驻失败时维持当前页。
                    return@launch
                }
                Toast.makeText(this@MyPlanetJoinActivity, "入驻成功", Toast.LENGTH_SHORT).show()
                LogCollector.addLog(
                    "MyPlanet",
                    "joinPlanet 成功 code=${response.code}",
                    LogCollector.LogLevel.SUCCESS,
                )
                // 与返回刷新一致：入驻成功后按 myPlanet.status 进入详情页，否则关闭当前页。
                refreshPlanetStatusAndNavigateIfJoined(fallbackFinish = true)
            } finally {
                joinInProgress = false
            }
        }
    }

    private fun openPlanetTestPage() {
        val token = accessToken?.trim().orEmpty()
        if (token.isEmpty()) {
            Toast.makeText(this, "登录态失效，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }

        // Adds the trimmed token as a "token" query parameter; Uri.Builder encodes it.
        val targetUri = Uri.parse(PLANET_TEST_URL).buildUpon()
            .appendQueryParameter("token", token)
            .build()
        // Only the base address is logged, so the token does not appear in the log.
        LogCollector.addLog("MyPlanet", "打开星球测试页 uri=$PLANET_TEST_URL", LogCollector.LogLevel.INFO)
        // Set before the browser opens, so the onResume that follows the return starts a status
        // refresh.
        shouldRefreshStatusOnResume = true
        LegalDocuments.openInBrowser(this, targetUri.toString())
    }

    private fun refreshPlanetStatusAndNavigateIfJoined(fallbackFinish: Boolean = false) {
        // Drops repeated calls, such as several quick resumes, while a query is still running.
        if (statusRefreshInProgress) return
        statusRefreshInProgress = true

        lifecycleScope.launch {
            try {
                LogCollector.addLog("MyPlanet", "返回后刷新 myPlanet 状态", LogCollector.LogLevel.INFO)
                val response = withContext(Dispatchers.IO) {
                    ApiService.requestMyPlanet(accessToken)
                }
                // If the activity started finishing during the request, the response is discarded.
                if (isFinishing) return@launch

                // A negative code or an empty decrypted payload counts as failure; nothing is
                // parsed.
                if (response.code < 0 || response.decryptedData.isEmpty()) {
                    LogCollector.addLog(
                        "MyPlanet",
                        "刷新 myPlanet 失败 code=${response.code}, message=${response.message}",
                        LogCollector.LogLevel.WARN,
                    )
                    if (fallbackFinish) finish()
                    return@launch
                }

                val planetInfo = MyPlanetInfo.parseFromDecrypted(response.decryptedData)
                if (planetInfo == null) {
                    LogCollector.addLog("MyPlanet", "刷新 myPlanet 解析失败", LogCollector.LogLevel.WARN)
                    if (fallbackFinish) finish()
                    return@launch
                }

                LogCollector.addLog(
                    "MyPlanet",
                    "刷新 myPlanet status=${planetInfo.status}",
                    LogCollector.LogLevel.SUCCESS,
                )
                // Only status 1 opens the detail page. Other statuses keep this page open unless
                // the call came from a successful join.
                if (planetInfo.status == 1) {
                    val nextIntent = Intent(this@MyPlanetJoinActivity, MyPlanetDetailActivity::class.java).apply {
                        // The detail screen gets the token and the parsed planet info as extras
                        // under the literal keys "access_token" and "planet_info".
                        putExtra("access_token", accessToken)
                        putExtra("planet_info", planetInfo as Serializable)
                    }
                    startActivity(nextIntent)
                    // Finishing after startActivity takes the join page off the back stack, so
                    // Back from the detail page does not return to it.
                    finish()
                } else if (fallbackFinish) {
                    finish()
                }
            } finally {
                statusRefreshInProgress = false
            }
        }
    }

    override fun onDestroy() {
        // Closes a dialog that is still showing so its window does not outlive the activity.
        joinConfirmDialog?.dismiss()
        joinConfirmDialog = null
        super.onDestroy()
    }

    companion object {
        /** 从会话透传的 access_token。 */
        const val EXTRA_ACCESS_TOKEN = "access_token"

        /** 星球测试页基础地址；进入时需在 query 中携带 token。 */
        private const val PLANET_TEST_URL = "https://planet-test.example/planet/"
    }
}
