/*
 * Fetches an avatar URL over HTTP on Dispatchers.IO and decodes the bytes with BitmapFactory. Back
 * in the caller's context, it puts the bitmap into the friend detail page's avatar view, so the
 * caller needs to be on the main thread for that view update.
 */
package com.syrotro.app

import android.graphics.BitmapFactory

import com.syrotro.app.utils.LogCollector

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 加载好友详情页头像。只设置位图，不改裁剪：头像的圆角或官方描边由页面的 outline 决定。
 * A failed request or undecodable bytes leave the view unchanged.
 */
internal suspend fun loadAvatarImage(url: String, activity: FriendDetailActivity) {
    val bitmap = withContext(Dispatchers.IO) {
        try {
            // A new client with 10-second connect and read timeouts is built on each call.
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().use { response ->
                response.body?.bytes()?.let { bytes ->
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            }
        } catch (e: Exception) {
            LogCollector.addLog("FriendDetail", "加载头像失败: ${e.message}", LogCollector.LogLevel.ERROR)
            null
        }
    }
    if (bitmap != null) {
        activity.binding.ivAvatar.setImageBitmap(bitmap)
    }
}
