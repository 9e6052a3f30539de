/*
 * Intro screen for turning on minor mode. The confirm button opens MinorModePasswordActivity with
 * the token and mode "open" through passwordLauncher. When that screen returns RESULT_OK, this one
 * passes RESULT_OK back to its caller and closes; any other result leaves it open.
 */
package com.syrotro.app

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.syrotro.app.utils.SessionTokenResolver

class MinorModeOpenIntroActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_ACCESS_TOKEN = "access_token"
    }

    private fun getAccessToken(): String? = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private val passwordLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_minor_mode_open_intro)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btnConfirmOpen).setOnClickListener {
            val intent = Intent(this, MinorModePasswordActivity::class.java)
            // The literal key matches EXTRA_ACCESS_TOKEN's value.
            intent.putExtra("access_token", getAccessToken())
            intent.putExtra("mode", "open")
            passwordLauncher.launch(intent)
        }
    }
}
