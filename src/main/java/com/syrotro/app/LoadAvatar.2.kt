package com.syrotro.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun loadAvatar(
    callback: (Bitmap?) -> Unit,
    url: String,
    activity: GroupDetailActivity
) {
    // Any network or decode failure yields null, so the callback still runs.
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
        // Failed loads are not cached, so a later bind retries the same URL.
        if (bitmap != null) {
            activity.avatarCache.put(url, bitmap)
        }
        callback(bitmap)
}
