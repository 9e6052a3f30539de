/*
 * Shows the invitation code passed in by the caller and, on request, asks the server for a new
 * one, then displays it and hands it back. A tap on the change button checks for a session token,
 * then calls ApiService on the IO dispatcher inside lifecycleScope and handles the result on the
 * main thread. The decrypted response text goes through parseInvitationCode, which accepts several
 * JSON shapes and falls back to the raw text. The new code reaches the caller through setResult.
 */
package com.syrotro.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivityUpdateInvitationCodeBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateInvitationCodeActivity : AppCompatActivity() {

    /**
     * Intent extra keys: the incoming current code, the token key passed to SessionTokenResolver,
     * and the result key that carries the new code.
     */
    companion object {
        const val EXTRA_INVITATION_CODE = "invitation_code"
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val EXTRA_NEW_INVITATION_CODE = "new_invitation_code"
    }

    private lateinit var binding: ActivityUpdateInvitationCodeBinding
    private var currentInvitationCode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUpdateInvitationCodeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra leaves an empty code on screen.
        currentInvitationCode = intent.getStringExtra(EXTRA_INVITATION_CODE) ?: ""
        binding.tvInvitationCode.setText(currentInvitationCode)

        // 设置 toolbar
        binding.toolbar.tvToolbarTitle.text = "更新邀请码"

        binding.toolbar.btnBack.setOnClickListener {
            finish()
        }

        binding.btnChange.setOnClickListener {
            updateInvitationCode()
        }
    }

    private fun getAccessToken(): String? {
        return SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)
    }

    private fun updateInvitationCode() {
        val token = getAccessToken()
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        // The button stays disabled until a response arrives, so repeated taps cannot start
        // overlapping requests. It is re-enabled whatever the outcome.
        binding.btnChange.isEnabled = false
        val loadingToast = Toast.makeText(this, "更新中...", Toast.LENGTH_SHORT)
        loadingToast.show()

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiService.requestUpdateInvitationCode(getAccessToken())
            }

            loadingToast.cancel()
            binding.btnChange.isEnabled = true

            // Success needs a non-negative result code and non-empty decrypted data. On failure no
            // result is set, so the caller gets the default canceled result.
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                val newCode = parseInvitationCode(result.decryptedData)
                if (!newCode.isNullOrEmpty()) {
                    currentInvitationCode = newCode
                    binding.tvInvitationCode.setText(newCode)
                    Toast.makeText(this@UpdateInvitationCodeActivity, "更新成功", Toast.LENGTH_SHORT).show()
                    // 通知调用者
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_NEW_INVITATION_CODE, newCode))
                } else {
                    Toast.makeText(this@UpdateInvitationCodeActivity, "更新成功，但未获取到新邀请码", Toast.LENGTH_SHORT).show()
                    // The caller still gets RESULT_OK here, but without the new-code extra.
                    setResult(RESULT_OK)
                }
            } else {
                Toast.makeText(this@UpdateInvitationCodeActivity, "更新失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shapes are tried in order: a quoted string, a primitive "data", then "invitationCode" and
     * "inviteCode" under a "data" object or at the top level.
     */
    private fun parseInvitationCode(decryptedData: String): String? {
        return try {
            val trimmed = decryptedData.trim()
            // 如果是带引号的纯字符串，直接去掉引号
            if (trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
                // For example, "\"AB12\"" yields AB12.
                Gson().fromJson(trimmed, String::class.java)
            } else {
                val jsonObject = Gson().fromJson(trimmed, JsonObject::class.java)
                // A primitive "data" value is taken as the code itself; an object wrapper is
                // unwrapped; otherwise keys are read from the top level.
                val dataValue = jsonObject.get("data")
                // For example, {"data":"X9"} yields X9, and a numeric data value of 123 yields
                // "123".
                if (dataValue != null && dataValue.isJsonPrimitive) {
                    return dataValue.asString
                }
                val dataObj = if (jsonObject.has("data") && jsonObject.get("data").isJsonObject) {
                    jsonObject.getAsJsonObject("data")
                } else {
                    jsonObject
                }

                // For {"data":{"inviteCode":"Q7"}}, invitationCode is absent, so the next lookup
                // returns Q7.
                val invitationCode = dataObj.get("invitationCode")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                if (invitationCode != null) {
                    return invitationCode
                }

                val inviteCode = dataObj.get("inviteCode")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                if (inviteCode != null) {
                    return inviteCode
                }

                // With neither key present, no code is returned.
                return null
            }
        } catch (e: Exception) {
            LogCollector.addLog("UpdateInvitationCode", "解析邀请码异常: ${e.message}，原始数据: $decryptedData", LogCollector.LogLevel.ERROR)
            // If parsing throws, for example when plain text cannot be read as a JSON object, the
            // trimmed raw text is used with any surrounding quotes removed.
            decryptedData.trim().removeSurrounding("\"")
        }
    }
}
