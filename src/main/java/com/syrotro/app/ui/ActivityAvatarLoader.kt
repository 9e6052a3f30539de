/*
 * Downloads an avatar with OkHttp on the IO dispatcher and decodes it into a bitmap. It then
 * applies the bitmap to the image view, and any network or decode exception just leaves the view
 * unchanged.
 */
package com.syrotro.app.ui

import android.graphics.BitmapFactory
import android.widget.ImageView

import com.syrotro.app.utils.AvatarImageUtils

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun loadActivityAvatar(url: String, imageView: ImageView) {
    // Tagging the view with this URL lets the final check skip a stale bitmap if a later load has
    // retagged the view meanwhile.
    imageView.tag = url
    val bitmap = withContext(Dispatchers.IO) {
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            response.body?.bytes()?.let { bytes ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (e: Exception) { null }
    }
    if (bitmap != null && imageView.tag == url) AvatarImageUtils.applyAvatarBitmap(imageView, bitmap)
}
