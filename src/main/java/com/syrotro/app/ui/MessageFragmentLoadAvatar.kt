package com.syrotro.app.ui

import android.graphics.BitmapFactory
import android.widget.ImageView

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun MessageFragment.loadAvatar(url: String, imageView: ImageView) {
    imageView.tag = url
    val bitmap = withContext(Dispatchers.IO) {
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            response.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        } catch (e: Exception) {
            null
        }
    }
    if (bitmap != null && imageView.tag == url) {
        imageView.setImageBitmap(bitmap)
    }
}
