package com.syrotro.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import okhttp3.Request

class LoadAvatarBitmap(private val url: String) {
    suspend operator fun invoke(): Bitmap? {
        // A missing body, an exception or undecodable bytes all yield null.
        return try {
            val request = Request.Builder().url(url).build()
            // execute() blocks the calling thread, so callers must stay off the main thread.
            val response = SelectFriendsForGroupActivity.avatarHttpClient.newCall(request).execute()
            val bytes = response.body?.bytes() ?: return null
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            null
        }
    }
}
