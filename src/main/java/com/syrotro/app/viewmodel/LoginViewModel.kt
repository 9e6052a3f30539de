/*
 * Runs two login flows, SMS code and one-click token, and publishes their progress through
 * uiState. Each call sets Loading at once, then a coroutine on viewModelScope fills in a blank
 * device number, calls ApiService and ends in Success or Error. On success the response fields are
 * stored in lastLoginResult before uiState turns Success, so an observer reacting to Success can
 * read them.
 */
package com.syrotro.app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import kotlinx.coroutines.launch

/**
 * 登录页面ViewModel
 */
class LoginViewModel : ViewModel() {

    /**
     * The state starts as Idle. Each login call moves it to Loading and then to either Success or
     * Error.
     */
    sealed class LoginUiState {
        object Idle : LoginUiState()
        object Loading : LoginUiState()
        object Success : LoginUiState()
        data class Error(val message: String) : LoginUiState()
    }

    data class LoginResultData(
        val code: Int,
        val message: String,
        val requestId: String,
        val decryptedData: String
    )

    private val _uiState = MutableLiveData<LoginUiState>(LoginUiState.Idle)
    val uiState: LiveData<LoginUiState> = _uiState

    /**
     * Stays null until the first success. A later failure does not clear it, so it keeps the last
     * successful result.
     */
    private var _lastLoginResult: LoginResultData? = null
    val lastLoginResult: LoginResultData? get() = _lastLoginResult

    /**
     * 验证码登录
     */
    fun login(mobile: String, smsCode: String, deviceName: String, deviceNo: String, deviceType: String) {
        // This is set before the launch, so observers see Loading even before the request starts.
        _uiState.value = LoginUiState.Loading
        viewModelScope.launch {
            LogCollector.addLog("Login", "开始请求登录接口", LogCollector.LogLevel.INFO)

            // A blank value, meaning empty or whitespace only, is replaced by a fresh six-digit id
            // such as ANDROID_DEVICE_482913. It is generated again on each call and never stored.
            val actualDeviceNo = if (deviceNo.isBlank()) {
                "ANDROID_DEVICE_${(100000..999999).random()}"
            } else {
                deviceNo
            }

            val result = ApiService.requestMobileLogin(
                mobile,
                smsCode,
                deviceName,
                actualDeviceNo,
                deviceType
            )
            // Any non-negative code counts as success, including 0. A code of -1, for example,
            // produces Error carrying the returned message.
            if (result.code >= 0) {
                LogCollector.addLog("Login", "登录成功，状态码: ${result.code}", LogCollector.LogLevel.SUCCESS)
                // This is assigned before Success is posted, so lastLoginResult is already filled
                // when observers react.
                _lastLoginResult = LoginResultData(
                    code = result.code,
                    message = result.message,
                    requestId = result.requestId,
                    decryptedData = result.decryptedData
                )
                _uiState.value = LoginUiState.Success
            } else {
                LogCollector.addLog("Login", "登录失败: ${result.message}", LogCollector.LogLevel.ERROR)
                _uiState.value = LoginUiState.Error(result.message)
            }
        }
    }

    /**
     * 免密一键登录
     */
    fun oneClickLogin(mobileToken: String, deviceName: String, deviceNo: String, deviceType: String = "ANDROID") {
        _uiState.value = LoginUiState.Loading
        viewModelScope.launch {
            LogCollector.addLog("Login", "开始请求一键登录接口", LogCollector.LogLevel.INFO)

            val actualDeviceNo = if (deviceNo.isBlank()) {
                "ANDROID_DEVICE_${(100000..999999).random()}"
            } else {
                deviceNo
            }

            // Unlike requestMobileLogin, deviceType is passed here before deviceName.
            val result = ApiService.requestOneClickLogin(
                mobileToken,
                actualDeviceNo,
                deviceType,
                deviceName
            )
            if (result.code >= 0) {
                LogCollector.addLog("Login", "一键登录成功，状态码: ${result.code}", LogCollector.LogLevel.SUCCESS)
                _lastLoginResult = LoginResultData(
                    code = result.code,
                    message = result.message,
                    requestId = result.requestId,
                    decryptedData = result.decryptedData
                )
                _uiState.value = LoginUiState.Success
            } else {
                LogCollector.addLog("Login", "一键登录失败: ${result.message}", LogCollector.LogLevel.ERROR)
                _uiState.value = LoginUiState.Error(result.message)
            }
        }
    }
}
