/*
 * Lets the user edit a group's notice and publish it. onCreate checks the group id from the
 * intent, pre-fills the editor and keeps a length counter up to date as the text changes. The
 * publish button trims the text, resolves a session token and sends the update off the main
 * thread. On a non-negative result code it returns the trimmed notice to the caller with RESULT_OK
 * and closes. Otherwise it shows the server message and stays open.
 */
package com.syrotro.app

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivityEditGroupNoticeBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 编辑群公告
 * Intent extras:
 *   EXTRA_GROUP_ID (Int)        - 群 ID（必填）
 *   EXTRA_GROUP_NOTICE (String) - 当前群公告（用于预填）
 *   EXTRA_ACCESS_TOKEN (String) - token，由 SessionTokenResolver 解析
 * 发布成功后 setResult(RESULT_OK) 并将新公告内容放入返回值（key=EXTRA_GROUP_NOTICE）。
 */
class EditGroupNoticeActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_GROUP_ID = "extra_group_id"
        const val EXTRA_GROUP_NOTICE = "extra_group_notice"
        const val EXTRA_ACCESS_TOKEN = "extra_access_token"
        const val MAX_LEN = 100
    }

    private lateinit var binding: ActivityEditGroupNoticeBinding

    /**
     * Read once on first access. A missing extra gives -1, which onCreate rejects along with zero
     * and negative ids.
     */
    private val groupId: Int by lazy {
        intent.getIntExtra(EXTRA_GROUP_ID, -1)
    }

    /**
     * A getter, so the token is resolved afresh on every read rather than cached.
     */
    private val accessToken: String?
        get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The return right after finish is needed because binding is not yet assigned, and the
        // code below would touch it.
        if (groupId <= 0) {
            Toast.makeText(this, "缺少 groupId", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        binding = ActivityEditGroupNoticeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 预填当前公告
        val currentNotice = intent.getStringExtra(EXTRA_GROUP_NOTICE) ?: ""
        binding.etNotice.setText(currentNotice)
        // Places the cursor at the end, so for a 12-character notice it sits at index 12.
        binding.etNotice.setSelection(currentNotice.length)
        // Must come after binding is assigned, since updateCount writes to tvCount.
        updateCount(currentNotice.length)

        // 字数监听
        binding.etNotice.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateCount(s?.length ?: 0)
            }
        })

        // 返回
        binding.btnBack.setOnClickListener { finish() }

        // 发布
        binding.btnPublish.setOnClickListener { publish() }
    }

    /**
     * Shows the raw length against MAX_LEN, e.g. "37/100". Spaces that publish later trims are
     * still counted here.
     */
    private fun updateCount(len: Int) {
        binding.tvCount.text = "$len/$MAX_LEN"
    }

    private fun publish() {
        val notice = binding.etNotice.text?.toString()?.trim() ?: ""
        val token = accessToken

        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabled while the request runs so repeated taps do not send duplicate updates. It is
        // re-enabled when any result arrives.
        binding.btnPublish.isEnabled = false
        val loading = Toast.makeText(this, "发布中...", Toast.LENGTH_SHORT)
        loading.show()

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiService.requestUpdateGroupNotice(
                    groupId,
                    notice, // 公告内容取自 etNotice，允许空字符串（清空公告）
                    accessToken
                )
            }

            loading.cancel()
            binding.btnPublish.isEnabled = true

            // Any code of zero or above counts as success. The returned extra holds the trimmed
            // text that was sent, which may be empty.
            if (result.code >= 0) {
                Toast.makeText(this@EditGroupNoticeActivity, "发布成功", Toast.LENGTH_SHORT).show()
                LogCollector.addLog("EditGroupNotice",
                    "updateGroupNotice 成功 groupId=$groupId", LogCollector.LogLevel.SUCCESS)
                setResult(RESULT_OK, Intent().putExtra(EXTRA_GROUP_NOTICE, notice))
                finish()
            } else {
                Toast.makeText(
                    this@EditGroupNoticeActivity,
                    "发布失败: ${result.message}",
                    Toast.LENGTH_SHORT
                ).show()
                LogCollector.addLog("EditGroupNotice",
                    "updateGroupNotice 失败 code=${result.code}, msg=${result.message}",
                    LogCollector.LogLevel.WARN)
            }
        }
    }
}
