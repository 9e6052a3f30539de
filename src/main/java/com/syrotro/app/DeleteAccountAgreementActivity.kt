/*
 * Keeps the delete-account button locked until all five acknowledgement boxes are ticked, then
 * opens DeleteAccountVerifyActivity. The access token comes from SessionTokenResolver and is
 * passed on under EXTRA_ACCESS_TOKEN. refreshButtonState works out the button's enabled state,
 * alpha and tint from the boxes; it runs on every checkbox change and once at startup.
 */
package com.syrotro.app

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.syrotro.app.utils.SessionTokenResolver

class DeleteAccountAgreementActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ACCESS_TOKEN = "access_token"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account_agreement)

        val back = findViewById<TextView>(R.id.btnBack)
        val c1 = findViewById<CheckBox>(R.id.checkAsset)
        val c2 = findViewById<CheckBox>(R.id.checkVirtual)
        val c3 = findViewById<CheckBox>(R.id.checkStatus)
        val c4 = findViewById<CheckBox>(R.id.checkIrreversible)
        val c5 = findViewById<CheckBox>(R.id.checkAgreement)
        val btn = findViewById<TextView>(R.id.btnConfirmDelete)

        fun refreshButtonState() {
            val enabled = c1.isChecked && c2.isChecked && c3.isChecked && c4.isChecked && c5.isChecked
            btn.isEnabled = enabled
            // If any box is unticked, the button is dimmed to 0.55 alpha and tinted grey; once all
            // five are ticked it goes to full alpha and blue.
            btn.alpha = if (enabled) 1f else 0.55f
            val color = ContextCompat.getColorStateList(
                this,
                if (enabled) R.color.app_blue else R.color.hint_gray,
            )
            btn.backgroundTintList = color
        }

        listOf(c1, c2, c3, c4, c5).forEach { checkbox ->
            checkbox.setOnCheckedChangeListener { _, _ -> refreshButtonState() }
        }

        back.setOnClickListener { finish() }
        btn.setOnClickListener {
            // Checks the enabled state again, so the verify screen opens only when all five boxes
            // are ticked.
            if (!btn.isEnabled) return@setOnClickListener
            startActivity(
                Intent(this, DeleteAccountVerifyActivity::class.java)
                    .putExtra(EXTRA_ACCESS_TOKEN, getAccessToken())
            )
        }

        // Runs once so the button matches the boxes' starting state, because the listeners fire
        // only when a box changes.
        refreshButtonState()
    }

    /**
     * Returns whatever SessionTokenResolver gives for this key; a null result is passed on as a
     * null extra.
     */
    private fun getAccessToken(): String? {
        return SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)
    }
}
