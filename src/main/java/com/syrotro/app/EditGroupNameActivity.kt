/*
 * Lets the user rename a group and hands the new name back to the caller. The group id and
 * starting name come from intent extras, and a missing or non-positive id ends the screen before
 * any layout is set. A text watcher keeps the character counter in step with the field. Confirm
 * checks the trimmed name and a session token, sends the update on the IO dispatcher, and on
 * success returns the name with RESULT_OK before finishing.
 */
package com.syrotro.app

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.syrotro.app.databinding.ActivityEditGroupNameBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditGroupNameActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEditGroupNameBinding
    /**
     * A missing extra yields -1, which onCreate rejects; lazy, so the intent is read once.
     */
    private val groupId: Int by lazy { intent.getIntExtra(EXTRA_GROUP_ID, -1) }
    /**
     * Re-resolved on every read rather than cached.
     */
    private val accessToken: String
        get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    companion object {
        const val EXTRA_GROUP_ID = "extra_group_id"
        const val EXTRA_GROUP_NAME = "extra_group_name"
        const val EXTRA_ACCESS_TOKEN = "extra_access_token"
        // Shown as the counter's denominator, so a 12-character name reads 12/30.
        const val MAX_LEN = 30
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before inflation leaves binding uninitialised, so nothing on this path may
        // touch it.
        if (groupId <= 0) {
            Toast.makeText(this, "缺少 groupId", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        binding = ActivityEditGroupNameBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val currentName = intent.getStringExtra(EXTRA_GROUP_NAME) ?: ""
        binding.etGroupName.setText(currentName)
        // Places the cursor after the prefilled text.
        binding.etGroupName.setSelection(currentName.length)
        // The watcher is attached only after setText, so the initial count has to be set by hand
        // here.
        updateCount(currentName.length)

        binding.etGroupName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateCount(s?.length ?: 0)
            }
        })

        binding.btnBack.setOnClickListener { finish() }
        binding.btnConfirm.setOnClickListener { confirm() }
    }

    private fun updateCount(len: Int) {
        binding.tvCount.text = "$len/$MAX_LEN"
    }

    private fun confirm() {
        // Trimming means a name made only of spaces is rejected as empty.
        val newName = binding.etGroupName.text?.toString()?.trim() ?: ""
        if (newName.isEmpty()) {
            Toast.makeText(this, "群聊名称不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        val token = accessToken
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        // Stays disabled until the request finishes to block repeat taps, and is re-enabled on
        // both outcomes.
        binding.btnConfirm.isEnabled = false
        val loadingToast = Toast.makeText(this, "保存中...", Toast.LENGTH_SHORT)
        loadingToast.show()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiService.requestUpdateGroupName(groupId, newName, accessToken)
            }
            // The loading toast is cancelled once the result arrives, whichever way it went.
            loadingToast.cancel()
            binding.btnConfirm.isEnabled = true
            if (result.code >= 0) {
                Toast.makeText(this@EditGroupNameActivity, "修改成功", Toast.LENGTH_SHORT).show()
                LogCollector.addLog("EditGroupName", "updateGroupName 成功 groupId=$groupId", LogCollector.LogLevel.SUCCESS)
                // The result intent reuses EXTRA_GROUP_NAME as the key for the saved, trimmed
                // name.
                setResult(RESULT_OK, Intent().putExtra(EXTRA_GROUP_NAME, newName))
                finish()
            } else {
                Toast.makeText(this@EditGroupNameActivity, "修改失败: ${result.message}", Toast.LENGTH_SHORT).show()
                LogCollector.addLog("EditGroupName", "updateGroupName 失败 code=${result.code}, msg=${result.message}", LogCollector.LogLevel.WARN)
            }
        }
    }
}
