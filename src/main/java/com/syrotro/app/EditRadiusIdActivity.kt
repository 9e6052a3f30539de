/*
 * Lets the user change their radius ID. The screen is prefilled from an intent extra, input is
 * filtered as it is typed, and a counter tracks the length. On confirm, submit checks the ID
 * locally and resolves an access token. It then sends the update on the IO dispatcher and, on
 * success, returns the new ID to the caller before finishing.
 */
package com.syrotro.app

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivityEditRadiusIdBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.SessionTokenResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 修改半径号 */
class EditRadiusIdActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEditRadiusIdBinding

    companion object {
        /** 半径号长度范围 6-20 位 */
        const val MIN_LEN = 6
        const val MAX_LEN = 20

        /** 仅允许数字、英文字母、英文下划线 */
        private val VALID_PATTERN = Regex("^[a-zA-Z0-9_]*$")

        const val EXTRA_RADIUS_ID = "radius_id"
        const val EXTRA_ACCESS_TOKEN = "access_token"
    }

    /**
     * Re-resolved on every read rather than cached, so each access calls SessionTokenResolver
     * again.
     */
    private val accessToken: String?
        get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditRadiusIdBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val curId = intent.getStringExtra(EXTRA_RADIUS_ID) ?: ""
        binding.etRadiusId.setText(curId)
        // Puts the cursor after the prefilled text.
        binding.etRadiusId.setSelection(curId.length)
        // Called directly because the watcher is attached only afterwards, so setText does not
        // reach it; a prefilled "abc" shows "3/20".
        updateCount(curId.length)

        // 过滤非法字符 + 限制最大长度
        binding.etRadiusId.filters = arrayOf(
            InputFilter.LengthFilter(MAX_LEN),
            InputFilter { source, _, _, _, _, _ ->
                source.filter { it.isLetterOrDigit() || it == '_' }
            }
        )

        binding.etRadiusId.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null Editable counts as length 0.
                updateCount(s?.length ?: 0)
            }
        })

        // 标题栏
        binding.toolbar.tvToolbarTitle.text = "修改半径号"
        binding.toolbar.btnConfirm.visibility = android.view.View.VISIBLE
        binding.toolbar.btnBack.setOnClickListener { finish() }
        binding.toolbar.btnConfirm.setOnClickListener { submit() }
    }

    private fun updateCount(len: Int) {
        binding.tvCount.text = "$len/$MAX_LEN"
    }

    private fun submit() {
        val newId = binding.etRadiusId.text?.toString()?.trim() ?: ""

        // 本地验证
        if (newId.length < MIN_LEN) {
            Toast.makeText(this, "请设置${MIN_LEN}-${MAX_LEN}个字符", Toast.LENGTH_SHORT).show()
            return
        }
        if (newId.length > MAX_LEN) {
            Toast.makeText(this, "最多${MAX_LEN}个字符", Toast.LENGTH_SHORT).show()
            return
        }
        // isLetterOrDigit also accepts non-ASCII letters such as 'é', which this ASCII-only
        // pattern rejects here.
        if (!VALID_PATTERN.matches(newId)) {
            Toast.makeText(this, "仅可包括数字、英文字母、英文下划线", Toast.LENGTH_SHORT).show()
            return
        }

        val token = accessToken
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        // Stays disabled while the request runs, which blocks a second submit. It is re-enabled
        // once any result arrives.
        binding.toolbar.btnConfirm.isEnabled = false
        // Kept in a variable so it can be cancelled when the request returns.
        val loading = Toast.makeText(this, "保存中...", Toast.LENGTH_SHORT)
        loading.show()

        // lifecycleScope cancels this coroutine if the activity is destroyed.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiService.requestUpdateUser(
                    type = 4,
                    unumber = newId,
                    accessToken = accessToken
                )
            }
            loading.cancel()
            binding.toolbar.btnConfirm.isEnabled = true

            // Any non-negative code counts as success: 0 succeeds, while -1 shows the server
            // message.
            if (result.code >= 0) {
                Toast.makeText(this@EditRadiusIdActivity, "修改成功", Toast.LENGTH_SHORT).show()
                // 返回新的半径号并关闭自己
                val data = Intent().putExtra(EXTRA_RADIUS_ID, newId)
                setResult(RESULT_OK, data)
                finish()
            } else {
                Toast.makeText(this@EditRadiusIdActivity,
                    "修改失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
