/*
 * Fetches an image over HTTP on the IO dispatcher, decodes it to a bitmap and applies it to the
 * ImageView only if the view is still tagged with that URL.
 */
package com.syrotro.app

import android.graphics.BitmapFactory
import android.widget.ImageView

import com.syrotro.app.utils.AvatarImageUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import java.util.concurrent.TimeUnit

internal suspend fun loadActivityAvatar(url: String, imageView: ImageView) {
    // The tag is compared after the download, so a view rebound to another URL in the meantime
    // keeps its newer image.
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
        } catch (e: Exception) {
            // Any failure gives null, which leaves the view unchanged.
            null
        }
    }
    if (bitmap != null && imageView.tag == url) {
        AvatarImageUtils.applyAvatarBitmap(imageView, bitmap)
    }
}
