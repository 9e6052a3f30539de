/*
 * Shows a group notice passed in the launching intent, with a back button that closes the screen.
 */
package com.syrotro.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.syrotro.app.databinding.ActivityGroupNoticeViewBinding

/**
 * 群公告查看页。
 */
class GroupNoticeViewActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent key for the notice text.
         */
        const val EXTRA_GROUP_NOTICE = "extra_group_notice"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityGroupNoticeViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes empty, so absent or blank notices show the fallback message.
        val notice = intent.getStringExtra(EXTRA_GROUP_NOTICE).orEmpty()
        binding.tvNotice.text = if (notice.isBlank()) "暂无群公告" else notice
        binding.btnBack.setOnClickListener { finish() }
    }
}
