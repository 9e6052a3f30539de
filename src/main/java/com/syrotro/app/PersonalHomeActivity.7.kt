package com.syrotro.app

import androidx.appcompat.app.AppCompatActivity

// Private nested data classes that model profile activity comments and profile activities.
class PersonalHomeActivity : AppCompatActivity() {

    // ─── Data models ───

    private data class ProfileActivityCommentItem(
        val id: Long?,
        val parentId: Long?,
        val nickname: String,
        val profilePicture: String?,
        val context: String,
        val commentTime: String?,
        val area: String?
    )

    /**
     * Counts are stored apart from their lists, so nothing here keeps commentSum equal to
     * comments.size or registeredNum equal to registeredNames.size, or keeps registeredNum within
     * totalNum. Omitted comments default to empty.
     */
    private data class ProfileActivityItem(
        val id: Long? = null,
        val nickname: String,
        val avatar: String?,
        val postTime: String,
        val title: String,
        val content: String,
        val images: List<String>,
        val startTime: String,
        val endTime: String,
        val destination: String,
        val cost: String,
        val registeredNum: Int,
        val totalNum: Int,
        val registeredNames: List<String>,
        val status: String,
        val comments: List<ProfileActivityCommentItem> = emptyList(),
        val commentSum: Int = 0,
        val isSignedUpByMe: Boolean = false,
        val signUpDeadlinePassed: Boolean = false
    )

}
