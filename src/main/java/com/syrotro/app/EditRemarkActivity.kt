/*
 * Lets the user edit a remark for another user, shown in a text field seeded from the launching
 * intent with a live "length/24" counter. On confirm, the text is trimmed and checked against the
 * session token and user id, then sent on the IO dispatcher to one of two update endpoints chosen
 * by friend type. On success the trimmed remark goes back to the caller as an OK result and the
 * screen closes; on failure the server message is shown and the user can retry.
 */
package com.syrotro.app

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivityEditRemarkBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.SessionTokenResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditRemarkActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_REMARK = "remark"
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val EXTRA_USER_ID = "user_id"
        const val EXTRA_FRIEND_TYPE = "friend_type"
        const val MAX_LEN = 24
    }

    private lateinit var binding: ActivityEditRemarkBinding

    /**
     * A getter, so SessionTokenResolver.resolve runs again on every read, once for the check in
     * submit and again for the request.
     */
    private val accessToken: String?
        get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)
    /**
     * A missing extra gives -1, which becomes null; zero passes here but is rejected in submit.
     */
    private val userId: Int?
        get() = intent.getIntExtra(EXTRA_USER_ID, -1).takeIf { it >= 0 }
    private val friendType: Int
        get() = intent.getIntExtra(EXTRA_FRIEND_TYPE, 1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditRemarkBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // With no extra the field starts empty; the cursor goes to the end and the counter starts
        // at, for example, "5/24" for a five-character remark.
        val remark = intent.getStringExtra(EXTRA_REMARK) ?: ""
        binding.etRemark.setText(remark)
        binding.etRemark.setSelection(remark.length)
        updateCount(remark.length)

        binding.etRemark.addTextChangedListener(object : TextWatcher {
            // Counts the untrimmed text, so trailing spaces show in the counter although submit
            // removes them.
            override fun afterTextChanged(s: Editable?) = updateCount(s?.length ?: 0)
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        binding.btnBack.setOnClickListener { finish() }
        binding.btnConfirm.setOnClickListener { submit() }
    }

    private fun updateCount(len: Int) {
        binding.tvCount.text = "$len/$MAX_LEN"
    }

    private fun submit() {
        // Blank input becomes an empty string and is still sent.
        val remark = binding.etRemark.text?.toString()?.trim() ?: ""
        if (accessToken.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        val uid = userId
        if (uid == null || uid <= 0) {
            Toast.makeText(this, "用户ID无效", Toast.LENGTH_SHORT).show()
            return
        }
        // Stays disabled while the request runs, so repeated taps cannot send duplicates; it is
        // re-enabled on both outcomes.
        binding.btnConfirm.isEnabled = false
        val loadingToast = Toast.makeText(this, "保存中...", Toast.LENGTH_SHORT)
        loadingToast.show()
        lifecycleScope.launch {
            // Friend type 2 is a friend of a friend and uses a separate endpoint
            val result = withContext(Dispatchers.IO) {
                if (friendType == 2) {
                    ApiService.requestUpdateFriendsOfFriends(uid, remark, accessToken = accessToken)
                } else {
                    ApiService.requestUpdateFriend(uid, remark, accessToken = accessToken)
                }
            }
            loadingToast.cancel()
            binding.btnConfirm.isEnabled = true
            // Any non-negative code counts as success, and the caller gets the trimmed remark
            // under the same key it passed in.
            if (result.code >= 0) {
                Toast.makeText(this@EditRemarkActivity, "修改成功", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK, Intent().putExtra(EXTRA_REMARK, remark))
                finish()
            } else {
                Toast.makeText(this@EditRemarkActivity, "修改失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
