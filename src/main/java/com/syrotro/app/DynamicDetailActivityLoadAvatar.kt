/*
 * Downloads and decodes an avatar bitmap on the IO dispatcher, then back on the caller's context
 * applies it to the given image view.
 */
package com.syrotro.app

import android.widget.ImageView

import com.syrotro.app.utils.AvatarImageUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DynamicDetailActivityLoadAvatar(
    private val url: String,
    private val iv: ImageView
) {
    suspend fun run() {
        val bitmap = withContext(Dispatchers.IO) {
            DynamicDetailActivityLoadAvatarBitmap(url).run()
        }
        // A null bitmap from any failure leaves the view unchanged.
        bitmap?.let { AvatarImageUtils.applyAvatarBitmap(iv, it) }
    }
}
