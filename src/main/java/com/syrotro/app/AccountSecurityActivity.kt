/*
 * Account-and-security screen whose two rows each open another screen. Each row passes the access
 * token under that screen's own EXTRA_ACCESS_TOKEN key, and the back button only finishes this
 * screen.
 */
package com.syrotro.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.syrotro.app.databinding.ActivityAccountSecurityBinding
import com.syrotro.app.utils.SessionTokenResolver

/**
 * 账号与安全：登录设备记录、注销账号。
 */
class AccountSecurityActivity : AppCompatActivity() {
    companion object {
        /**
         * Key this screen hands to SessionTokenResolver.resolve to look up its own token; the
         * child screens get the token under their own constants, not this one.
         */
        const val EXTRA_ACCESS_TOKEN = "access_token"
    }

    private lateinit var binding: ActivityAccountSecurityBinding

    /**
     * Resolved again on each call, so every screen opened from here gets the token as it is at
     * that moment.
     */
    private fun getAccessToken(): String = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSecurityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }

        binding.rowLoginHistory.setOnClickListener {
            startActivity(
                Intent(this, LoginDeviceHistoryActivity::class.java)
                    .putExtra(LoginDeviceHistoryActivity.EXTRA_ACCESS_TOKEN, getAccessToken())
            )
        }
        binding.rowDeleteAccount.setOnClickListener {
            startActivity(
                Intent(this, DeleteAccountAgreementActivity::class.java)
                    .putExtra(DeleteAccountAgreementActivity.EXTRA_ACCESS_TOKEN, getAccessToken())
            )
        }
    }
}
