package com.syrotro.app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import kotlinx.coroutines.launch

/**
 * 调试页面（MainActivity）ViewModel：发起配置等接口请求，并把响应整理成结果页文本。
 */
class ConfigViewModel : ViewModel() {

    enum class RequestType {
        CONFIG,
        LOGIN
    }

    sealed class UiState {
        object Idle : UiState()
        data class Loading(val requestType: RequestType) : UiState()
        data class Success(val requestType: RequestType, val code: Int) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _uiState = MutableLiveData<UiState>(UiState.Idle)
    val uiState: LiveData<UiState> = _uiState

    /**
     * Set only for a completed request, before Success is posted, so the Success observer can
     * read it. An error leaves the previous text in place.
     */
    private val _resultText = MutableLiveData<String>()
    val resultText: LiveData<String> = _resultText

    /**
     * 获取配置
     */
    fun fetchConfig(userId: String) {
        // Loading is set before the coroutine starts, so the UI disables its buttons at once.
        _uiState.value = UiState.Loading(RequestType.CONFIG)
        viewModelScope.launch {
            LogCollector.addLog("Config", "开始请求配置接口", LogCollector.LogLevel.INFO)
            val result = ApiService.requestConfig(userId)
            // As in LoginViewModel, any non-negative code counts as a completed request.
            if (result.code >= 0) {
                LogCollector.addLog("Config", "配置接口返回，状态码: ${result.code}", LogCollector.LogLevel.SUCCESS)
                _resultText.value = formatResult(result)
                _uiState.value = UiState.Success(RequestType.CONFIG, result.code)
            } else {
                LogCollector.addLog("Config", "配置接口失败: ${result.message}", LogCollector.LogLevel.ERROR)
                _uiState.value = UiState.Error(result.message)
            }
        }
    }

    /**
     * code/message/requestId，再加上解密后的 data（能解析为 JSON 时格式化显示，否则原样显示）。
     */
    private fun formatResult(result: ApiService.ApiResult): String {
        val sb = StringBuilder()
        sb.append("code: ${result.code}\n")
        sb.append("message: ${result.message}\n")
        if (result.requestId.isNotEmpty()) {
            sb.append("requestId: ${result.requestId}\n")
        }
        if (result.decryptedData.isNotEmpty()) {
            sb.append("\ndata:\n")
            val pretty = try {
                val el: JsonElement = JsonParser.parseString(result.decryptedData)
                GsonBuilder().setPrettyPrinting().create().toJson(el)
            } catch (_: Exception) {
                result.decryptedData
            }
            sb.append(pretty)
        }
        return sb.toString()
    }
}
