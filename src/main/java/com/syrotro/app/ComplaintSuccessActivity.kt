/*
 * Shows the feedback number passed in the launch intent and offers a link to email support. A
 * missing or blank number shows "--". Tapping the support text opens a mail app with a mailto
 * SENDTO intent; if starting it throws, for example when no app can handle it, the address appears
 * in a long toast instead.
 */
package com.syrotro.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class ComplaintSuccessActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_FEEDBACK_NO = "feedback_no"
        private const val SUPPORT_EMAIL = "support@mail.example"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint_success)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        // Trimming makes a number that is only whitespace count as blank, so it also shows "--".
        val feedbackNo = intent.getStringExtra(EXTRA_FEEDBACK_NO)?.trim().orEmpty()
        findViewById<TextView>(R.id.tvFeedbackNo).text = feedbackNo.ifBlank { "--" }

        findViewById<TextView>(R.id.tvSupportEmail).setOnClickListener {
            openSupportEmail()
        }
    }

    private fun openSupportEmail() {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:$SUPPORT_EMAIL")
        }
        try {
            startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(this, SUPPORT_EMAIL, Toast.LENGTH_LONG).show()
        }
    }
}
