/*
 * Lets the user edit a short signature and save it through ApiService. onCreate fills the field
 * from the launching intent's signature extra, shows a live length counter and wires the toolbar
 * buttons. Confirm runs submit, which checks for a token, sends the trimmed text on the IO
 * dispatcher, and on success hands that text back to the caller as RESULT_OK before finishing.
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
import com.syrotro.app.databinding.ActivityEditSignatureBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.SessionTokenResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditSignatureActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SIGNATURE    = "signature"
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val MAX_LEN            = 18
    }

    private lateinit var binding: ActivityEditSignatureBinding

    /**
     * Resolved again on every read, so submit reads it once for its login check and again inside
     * the IO block.
     */
    private val accessToken: String?
        get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditSignatureBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val currentSig = intent.getStringExtra(EXTRA_SIGNATURE) ?: ""
        binding.etSignature.setText(currentSig)
        // Puts the caret after the prefilled text.
        binding.etSignature.setSelection(currentSig.length)
        // The watcher is attached only after setText, so the starting count has to be set by hand
        // here.
        updateCount(currentSig.length)

        binding.etSignature.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { updateCount(s?.length ?: 0) }
        })

        binding.toolbar.tvToolbarTitle.text = "修改签名"
        binding.toolbar.btnConfirm.visibility = View.VISIBLE
        binding.toolbar.btnBack.setOnClickListener { finish() }
        binding.toolbar.btnConfirm.setOnClickListener { submit() }
    }

    private fun updateCount(len: Int) {
        // Five characters show as "5/18"; MAX_LEN is used only for this label.
        binding.tvCount.text = "$len/$MAX_LEN"
    }

    private fun submit() {
        val sig   = binding.etSignature.text?.toString()?.trim() ?: ""
        val token = accessToken

        // A null or empty token stops here, before the button is disabled or any request is made.
        if (token.isNullOrEmpty()) { Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show(); return }

        // Blocks repeat taps while the request runs; it is re-enabled once a result arrives,
        // whether it succeeded or failed.
        binding.toolbar.btnConfirm.isEnabled = false
        val loadingToast = Toast.makeText(this, "保存中...", Toast.LENGTH_SHORT)
        loadingToast.show()

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiService.requestUpdateUser(2, personalitySign = sig, accessToken = accessToken)
            }
            loadingToast.cancel()
            binding.toolbar.btnConfirm.isEnabled = true

            // Any non-negative code counts as success, and the caller gets the trimmed text under
            // EXTRA_SIGNATURE.
            if (result.code >= 0) {
                Toast.makeText(this@EditSignatureActivity, "修改成功", Toast.LENGTH_SHORT).show()
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_SIGNATURE, sig))
                finish()
            } else {
                Toast.makeText(this@EditSignatureActivity, "修改失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
