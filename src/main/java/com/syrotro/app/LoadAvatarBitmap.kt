/*
 * Downloads an image from a URL and decodes it to a Bitmap, returning null on an exception or an
 * empty body. The extension builds a new client with 10-second timeouts and logs any failure. The
 * class reuses the shared avatar client from SelectFriendsForGroupActivity and fails silently.
 * Both block on execute(), so callers must keep them off the main thread.
 */
package com.syrotro.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.syrotro.app.utils.LogCollector
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 加载头像图片
 */
internal fun MembershipActivity.loadAvatarBitmap(url: String): Bitmap? {
    return try {
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
        
        val request = Request.Builder().url(url).build()
        val response = client.newCall(request).execute()
        
        // decodeByteArray returns null for bytes that don't form a decodable image, so null also
        // covers bad data.
        response.body?.bytes()?.let { bytes ->
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    } catch (e: Exception) {
        LogCollector.addLog("Membership", "加载头像失败: ${e.message}", LogCollector.LogLevel.ERROR)
        null
    }
}

class LoadAvatarBitmap(private val url: String) {
    suspend operator fun invoke(): Bitmap? {
        return try {
            val request = Request.Builder().url(url).build()
            val response = SelectFriendsForGroupActivity.avatarHttpClient.newCall(request).execute()
            val bytes = response.body?.bytes() ?: return null
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            null
        }
    }
}
