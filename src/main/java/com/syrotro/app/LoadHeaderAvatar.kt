/*
 * Downloads an avatar image from a URL on an IO thread with 10-second connect and read timeouts,
 * decodes it to a bitmap and applies it to the header avatar view.
 */
package com.syrotro.app

import com.syrotro.app.utils.AvatarImageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PersonalHomeActivity.loadHeaderAvatarTask(url: String) {
    val bitmap = withContext(Dispatchers.IO) {
        try {
            val client = okhttp3.OkHttpClient.Builder()
                .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                .build()

            val request = okhttp3.Request.Builder()
                .url(url)
                .build()

            val response = client.newCall(request).execute()
            val bytes = response.body?.bytes()
            if (bytes != null) {
                android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } else null
        } catch (_: Exception) {
            null
        }
    }

    bitmap?.let {
        AvatarImageUtils.applyProfileHeaderAvatarBitmap(binding.ivAvatar, it)
    }
}
