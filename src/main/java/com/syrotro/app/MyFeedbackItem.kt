/*
 * Immutable record of six strings for one feedback entry, compared by value.
 */
package com.syrotro.app

data class MyFeedbackItem(
    val typeText: String,
    val reportedName: String,
    val reason: String,        // 具体原因
    val feedbackTime: String,
    val feedbackNo: String,
    val statusText: String
)
