/*
 * Lets the user edit a nickname and submits it to the server. onCreate fills the field from the
 * launching intent and keeps a live "length/max" counter. submit() checks the trimmed text and an
 * access token, then calls ApiService.requestUpdateUser off the main thread. On success it stores
 * the nickname in the companion, returns it as an RESULT_OK result and finishes. On failure it
 * shows the server message and stays open.
 */
package com.syrotro.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivityEditNameBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditNameActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, so updateCount and submit can only run after that.
     */
    lateinit var binding: ActivityEditNameBinding

    /**
     * Resolved on each call; submit calls it once to check for a login and again inside the
     * request.
     */
    fun getAccessToken(): String? =
        SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    companion object {
        const val EXTRA_NICKNAME = "nickname"

        const val EXTRA_ACCESS_TOKEN = "access_token"
        // Only displayed in the counter text.
        const val MAX_NICKNAME_LEN = 24

        /** 最近一次提交成功的昵称 */
        var lastEditedNickname: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditNameBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes an empty field; the cursor is placed at the end.
        val initial = intent.getStringExtra(EXTRA_NICKNAME) ?: ""
        binding.etNickname.setText(initial)
        binding.etNickname.setSelection(initial.length)
        // The counter is set here because the listener is attached after setText.
        updateCount(initial.length)

        binding.etNickname.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Typing "abc" shows "3/24".
                updateCount(s?.length ?: 0)
            }
        })

        binding.toolbar.tvToolbarTitle.text = "修改名字"
        binding.toolbar.btnConfirm.visibility = View.VISIBLE

        binding.toolbar.btnBack.setOnClickListener { finish() }
        binding.toolbar.btnConfirm.setOnClickListener { submit() }
    }

    private fun updateCount(len: Int) {
        binding.tvCount.text = "$len/$MAX_NICKNAME_LEN"
    }

    private fun submit() {
        // Whitespace-only input trims to empty and is rejected.
        val nickname = binding.etNickname.text?.toString()?.trim() ?: ""
        if (nickname.isEmpty()) {
            Toast.makeText(this, "请输入名字", Toast.LENGTH_SHORT).show()
            return
        }
        val token = getAccessToken()
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabling blocks repeat taps while the request runs; it is re-enabled whatever the
        // outcome.
        binding.toolbar.btnConfirm.isEnabled = false
        val loadingToast = Toast.makeText(this, "保存中...", Toast.LENGTH_SHORT)
        loadingToast.show()
        lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) {
                ApiService.requestUpdateUser(
                    type = 1,
                    nickname = nickname,
                    accessToken = getAccessToken()
                )
            }
            loadingToast.cancel()
            binding.toolbar.btnConfirm.isEnabled = true
            // Any code of zero or above counts as success.
            if (res.code >= 0) {
                Toast.makeText(this@EditNameActivity, "修改成功", Toast.LENGTH_SHORT).show()
                lastEditedNickname = nickname
                LogCollector.addLog("EditName", "修改成功，已设置 lastEditedNickname=$nickname，即将 finish", LogCollector.LogLevel.INFO)
                // The caller receives the trimmed nickname under the same key it was launched
                // with.
                val data = Intent().putExtra(EXTRA_NICKNAME, nickname)
                setResult(Activity.RESULT_OK, data)
                finish()
            } else {
                Toast.makeText(this@EditNameActivity, "修改失败: ${res.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
