package com.syrotro.app

/**
 * 投诉原因选项。The id stays a string as parsed; ComplaintActivity turns it into a number only
 * when it submits.
 */
data class ComplaintOption(
    val id: String,   // 选项 ID
    val text: String  // 原因文案
)
