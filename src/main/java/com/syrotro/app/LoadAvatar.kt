/*
 * Downloads an image off the main thread and decodes it to a bitmap, with any network or decode
 * error giving null. One overload applies the bitmap to an ImageView. The other stores it in the
 * group screen's cache and passes it to a callback.
 */
package com.syrotro.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView

import com.syrotro.app.utils.AvatarImageUtils

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun loadAvatar(url: String, iv: ImageView) {
    // Tagging the view with the URL lets the later check drop a result if the view has since been
    // tagged with another URL.
    iv.tag = url
    val bitmap = withContext(Dispatchers.IO) {
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            val bytes = response.body?.bytes()
            if (bytes != null) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
        } catch (e: Exception) {
            null
        }
    }
    if (bitmap != null && iv.tag == url) AvatarImageUtils.applyAvatarBitmap(iv, bitmap)
}

internal suspend fun loadAvatar(
    callback: (Bitmap?) -> Unit,
    url: String,
    activity: GroupDetailActivity
) {
    val bitmap = withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .build()
                GroupDetailActivity.avatarHttpClient.newCall(request).execute().body?.bytes()?.let { bytes ->
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            } catch (e: Exception) {
                null
            }
        }
        if (bitmap != null) {
            activity.avatarCache.put(url, bitmap)
        }
        // The callback still runs when loading fails and receives null.
        callback(bitmap)
}
