/*
 * Fetches an image URL synchronously with OkHttp, blocking the calling thread, and decodes the
 * response bytes into a bitmap, giving null on any failure.
 */
package com.syrotro.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

internal class DynamicDetailActivityLoadAvatarBitmap(
    private val url: String
) {
    fun run(): Bitmap? {
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val req = Request.Builder().url(url).build()
            val resp = client.newCall(req).execute()
            // A missing body yields null, and BitmapFactory returns null when the bytes are not a
            // decodable image.
            resp.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        } catch (_: Exception) {
            null
        }
    }
}
