/*
 * Shows a two-tab screen (step log and response result) driven by ConfigViewModel, plus an
 * optional login-info panel filled from intent extras. onCreate inflates the binding, gets the
 * ViewModel, reuses or creates the two fragments, then wires buttons, the pager, the LiveData
 * observers and the login panel in that order. Buttons either call viewModel.fetchConfig, copy the
 * active tab's text, clear the log, or run a local encryption walk-through on a background
 * coroutine that reports each step to LogCollector. The uiState observer drives the loading state
 * and status text and moves the pager to the result tab, while the resultText observer pushes text
 * into the result fragment.
 */
package com.syrotro.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.syrotro.app.databinding.ActivityMainBinding
import com.syrotro.app.ui.LogFragment
import com.syrotro.app.ui.ResultFragment
import com.syrotro.app.utils.EncryptionManager
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.viewmodel.ConfigViewModel
import com.syrotro.app.viewmodel.ConfigViewModel.RequestType
import com.syrotro.app.viewmodel.ConfigViewModel.UiState
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The activity holds the fragment instances itself and hands them to the pager, so it can call
 * into them directly when results arrive.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var viewModel: ConfigViewModel
    /**
     * These are the same objects that ViewPagerAdapter.createFragment returns, so
     * resultFragment.updateResult reaches the fragment shown in the pager.
     */
    private lateinit var logFragment: LogFragment
    private lateinit var resultFragment: ResultFragment

    companion object {
        /**
         * Intent extra keys read by displayLoginInfoIfPresent; only the code extra decides whether
         * the panel is shown at all.
         */
        const val EXTRA_LOGIN_CODE = "login_code"
        const val EXTRA_LOGIN_MESSAGE = "login_message"
        const val EXTRA_LOGIN_REQUEST_ID = "login_request_id"
        const val EXTRA_LOGIN_DATA = "login_data"
    }
    
    /**
     * The ViewModel is obtained through ViewModelProvider and outlives configuration changes,
     * while both fragments are reused when the pager restored them, or else created anew.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 初始化 ViewModel
        viewModel = ViewModelProvider(this).get(ConfigViewModel::class.java)
        
        // 初始化 Fragments
        logFragment = (supportFragmentManager.findFragmentByTag("f0") as? LogFragment) ?: LogFragment()
        // FragmentStateAdapter tags its fragments "f" plus the item id, and item ids default to
        // positions, so after recreation the restored instances are picked up instead of fresh
        // ones the pager would not display.
        resultFragment = (supportFragmentManager.findFragmentByTag("f1") as? ResultFragment) ?: ResultFragment()
        
        // The fragment fields must be assigned before this point because the adapter's
        // createFragment returns them, and reading an unset lateinit throws.
        setupUI()
        setupViewPager()
        observeViewModel()
        displayLoginInfoIfPresent()
        
        LogCollector.addLog("App", "应用启动成功", LogCollector.LogLevel.INFO)
        LogCollector.addLog("App", "等待用户操作", LogCollector.LogLevel.INFO)
    }
    
    private fun displayLoginInfoIfPresent() {
        // Int.MIN_VALUE serves as the "no code" marker, so a caller that really passes
        // Int.MIN_VALUE would also get the panel hidden.
        val code = intent.getIntExtra(EXTRA_LOGIN_CODE, Int.MIN_VALUE)
        
        if (code == Int.MIN_VALUE) {
            // 没有登录信息，隐藏区块
            binding.loginInfoSection.visibility = android.view.View.GONE
            return
        }
        
        val sb = StringBuilder()
        
        // 基本信息
        val message = intent.getStringExtra(EXTRA_LOGIN_MESSAGE) ?: ""
        // Missing extras become empty strings; an empty requestId drops its line and empty data
        // skips the field listing entirely.
        val requestId = intent.getStringExtra(EXTRA_LOGIN_REQUEST_ID) ?: ""
        val dataJson = intent.getStringExtra(EXTRA_LOGIN_DATA) ?: ""
        
        sb.append("code: $code\n")
        sb.append("message: $message\n")
        if (requestId.isNotEmpty()) {
            sb.append("requestId: $requestId\n")
        }
        
        // 动态解析 data 字段，显示所有数据接口字段
        if (dataJson.isNotEmpty()) {
            sb.append("\n接口返回字段：\n")
            try {
                val gson = Gson()
                // Malformed JSON, or text that is not a JSON object, raises an exception that
                // lands in the catch below, which prints the raw string instead.
                val dataObj = gson.fromJson(dataJson, JsonObject::class.java)
                
                // 遍历所有字段
                dataObj.keySet().sorted().forEach { key ->
                    val value = dataObj.get(key)
                    // Primitives show their raw text (numbers and booleans included, via
                    // asString), nested objects and arrays collapse to a placeholder, and JSON
                    // null prints "null".
                    val valueStr = when {
                        value?.isJsonPrimitive == true -> value.asString
                        value?.isJsonObject == true -> "[对象]"
                        value?.isJsonArray == true -> "[数组]"
                        value?.isJsonNull == true -> "null"
                        else -> value?.toString() ?: ""
                    }
                    
                    // 对于长字符串，只显示前80个字符
                    if (valueStr.length > 80) {
                        // For example, a 120-character token prints its first 80 characters
                        // followed by "...".
                        sb.append("  $key: ${valueStr.take(80)}...\n")
                    } else {
                        sb.append("  $key: $valueStr\n")
                    }
                }
            } catch (e: Exception) {
                // 解析失败，直接显示原始 JSON
                sb.append("  $dataJson\n")
            }
        }
        
        binding.tvLoginInfo.text = sb.toString()
        binding.loginInfoSection.visibility = android.view.View.VISIBLE
    }
    
    private fun setupUI() {
        // 获取配置按钮
        binding.btnConfig.setOnClickListener {
            LogCollector.addLog("Main", "用户点击获取配置", LogCollector.LogLevel.INFO)
            // The empty string is passed straight to fetchConfig; what it means is decided inside
            // ConfigViewModel.
            viewModel.fetchConfig("")
        }
        
        // 清空日志按钮
        binding.btnClear.setOnClickListener {
            LogCollector.clearLogs()
            Toast.makeText(this, "日志已清空", Toast.LENGTH_SHORT).show()
        }
        
        // 复制按钮
        binding.btnCopy.setOnClickListener {
            // Copy acts on the visible tab: position 0 delegates to LogCollector, position 1
            // copies the current value of viewModel.resultText, and a null value only shows a
            // toast.
            when (binding.viewPager.currentItem) {
                // Tab 0: 步骤日志
                0 -> {
                    LogCollector.copyToClipboard(this)
                }
                
                // Tab 1: 响应结果
                1 -> {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val resultText = viewModel.resultText.value
                    
                    if (resultText != null) {
                        val clip = ClipData.newPlainText("响应结果", resultText)
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(this, "结果已复制", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "没有结果可复制", Toast.LENGTH_SHORT).show()
                    }
                }
                
                else -> {
                    LogCollector.addLog("Main", "未知的选项卡位置", LogCollector.LogLevel.WARN)
                }
            }
        }
        
        // 测试加密流程按钮
        binding.btnTest.text = "测试加密"
        binding.btnTest.setOnClickListener {
            LogCollector.addLog("Main", "用户点击测试加密", LogCollector.LogLevel.INFO)
            testLoginEncryption()
        }
    }
    
    private fun setupViewPager() {
        val adapter = ViewPagerAdapter(this)
        binding.viewPager.adapter = adapter
        
        // Titles are chosen by position and must stay in step with createFragment's order and the
        // copy button's position checks.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = when (position) {
                0 -> "步骤日志"
                1 -> "响应结果"
                else -> "Tab ${position}"
            }
        }.attach()
    }
    
    private fun observeViewModel() {
        // With the activity as lifecycle owner, states are delivered only while it is at least
        // started, and the observer is removed when it is destroyed.
        viewModel.uiState.observe(this) { state ->
            when (state) {
                is UiState.Idle -> {
                    showLoading(false)
                    binding.tvStatus.text = "状态：等待操作"
                }

                is UiState.Loading -> {
                    showLoading(true)
                    val apiName = when (state.requestType) {
                        RequestType.CONFIG -> "获取配置"
                        RequestType.LOGIN -> "手机号登录"
                        else -> "未知请求"
                    }
                    binding.tvStatus.text = "状态：正在${apiName}..."
                }

                is UiState.Success -> {
                    showLoading(false)
                    val apiName = when (state.requestType) {
                        RequestType.CONFIG -> "获取配置"
                        RequestType.LOGIN -> "手机号登录"
                        else -> "未知请求"
                    }
                    // Codes 0 and 1 both count as success; any other code is shown with its
                    // number, so code 500 produces the warning text containing 500.
                    binding.tvStatus.text = when (state.code) {
                        0 -> "✅ ${apiName}成功"
                        1 -> "✅ ${apiName}成功"
                        else -> "⚠️ ${apiName}完成（状态码: ${state.code}）"
                    }
                    
                    // 更新结果显示
                    viewModel.resultText.value?.let { result ->
                        resultFragment.updateResult(result)
                    }
                    
                    Toast.makeText(this, "获取配置成功！", Toast.LENGTH_SHORT).show()
                    // 切换到结果页
                    binding.viewPager.setCurrentItem(1)
                }

                is UiState.Error -> {
                    showLoading(false)
                    binding.tvStatus.text = "❌ 请求失败"
                    val errorMessage = "错误信息：\n${state.message}\n\n建议：\n1. 检查网络连接\n2. 确认接口地址正确\n3. 查看日志中的详细错误信息"
                    
                    // The error text goes only to the fragment and not into viewModel.resultText,
                    // so tab 1's copy button still copies whatever resultText holds.
                    resultFragment.updateResult(errorMessage)
                    
                    // 切换到结果页
                    binding.viewPager.setCurrentItem(1)
                    
                    Toast.makeText(this, "请求失败", Toast.LENGTH_LONG).show()
                }
                else -> {
                    LogCollector.addLog("Main", "收到未知的UI状态", LogCollector.LogLevel.WARN)
                }
            }
        }
        
        // LiveData also delivers the current value on registration if one is already set, so a
        // restored activity shows the last result at once.
        viewModel.resultText.observe(this) { result ->
            resultFragment.updateResult(result)
        }
    }
    
    /**
     * All four buttons are disabled together while loading, so no new request, clear or copy can
     * start until a non-loading state re-enables them.
     */
    private fun showLoading(show: Boolean) {
        binding.progressBar.visibility = if (show) View.VISIBLE else View.GONE
        binding.btnConfig.isEnabled = !show
        binding.btnTest.isEnabled = !show
        binding.btnClear.isEnabled = !show
        binding.btnCopy.isEnabled = !show
    }
    
    private fun testLoginEncryption() {
        LogCollector.addLog("Test", "=== 测试登录接口加密流程 ===", LogCollector.LogLevel.INFO)
        
        // Runs on the IO dispatcher in GlobalScope, so the work is not tied to the activity and
        // keeps running if it is destroyed; LogCollector.addLog is therefore called from a
        // background thread here.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // 1. 生成 AES Key 和 IV
                val (keyBytes, keyHex) = EncryptionManager.generateRandomKey()
                val (ivBytes, ivHex) = EncryptionManager.generateRandomIV()
                LogCollector.addLog("Test", "AES Key: $keyHex", LogCollector.LogLevel.DEBUG)
                LogCollector.addLog("Test", "AES IV: $ivHex", LogCollector.LogLevel.DEBUG)
                
                // 2. 准备登录业务参数
                val loginParams = mapOf(
                    "params" to mapOf(
                        "deviceName" to "Android",
                        "deviceNo" to "",
                        "deviceType" to "ANDROID",
                        "mobile" to "13800000000",  // 测试手机号
                        "smsCode" to "202305"
                    )
                )
                val paramsJson = Gson().toJson(loginParams)
                LogCollector.addLog("Test", "登录业务参数JSON: $paramsJson", LogCollector.LogLevel.DEBUG)
                
                // 3. AES 加密业务参数（核心加密）
                val encryptedParams = EncryptionManager.aesEncrypt(paramsJson, keyBytes, ivBytes)
                LogCollector.addLog("Test", "AES加密结果(Base64): $encryptedParams", LogCollector.LogLevel.DEBUG)
                
                // 4. RSA 加密 AES 密钥信息
                val appSecInfo = mapOf(
                    "keyHex" to keyHex,
                    "ivHex" to ivHex
                )
                val appSecJson = Gson().toJson(appSecInfo)
                LogCollector.addLog("Test", "appSec JSON: $appSecJson", LogCollector.LogLevel.DEBUG)
                val encryptedAppSec = EncryptionManager.rsaEncrypt(appSecJson)
                LogCollector.addLog("Test", "RSA加密结果(Base64): $encryptedAppSec", LogCollector.LogLevel.DEBUG)
                
                // 5. 构建最终请求 JSON
                val finalRequest = mapOf(
                    "appSec" to encryptedAppSec,
                    "params" to encryptedParams
                )
                // The result has exactly two fields, appSec and params; nothing is sent, the JSON
                // is only written to the log.
                val finalJson = Gson().toJson(finalRequest)
                LogCollector.addLog("Test", "最终请求JSON: $finalJson", LogCollector.LogLevel.DEBUG)
                
                LogCollector.addLog("Test", "✅ 登录接口加密流程测试完成", LogCollector.LogLevel.SUCCESS)
            } catch (e: Exception) {
                // An exception from key generation, encryption or Gson ends the walk-through with
                // one ERROR entry carrying its message.
                LogCollector.addLog("Test", "❌ 测试失败: ${e.message}", LogCollector.LogLevel.ERROR)
            }
        }
    }
    
    // ViewPager2 适配器
    inner class ViewPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
        /**
         * Fixed at two pages, which keeps positions to 0 and 1.
         */
        override fun getItemCount(): Int = 2
        
        /**
         * Returns the activity's own fragment fields rather than new instances; the else branch
         * falls back to the log fragment.
         */
        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> logFragment
                1 -> resultFragment
                else -> logFragment
            }
        }
    }
}
