/*
 * Loads images into ImageViews at a requested size. loadInto cancels the view's earlier job and
 * serves a cached bitmap if one is present. Otherwise it downloads and subsamples on the IO
 * dispatcher and caches the result. Two view tags hold the expected URL and the running Job.
 * clearPending resets both, so a late result for a recycled view fails the URL check and is
 * discarded.
 */
package com.syrotro.app.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import com.syrotro.app.R
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 动态图片 / 头像加载：按目标尺寸采样解码并缓存。
 * 视图上以 tag 记下当前 url 与加载任务，复用的视图换了 url 时旧结果被丢弃。
 */
object DynamicImageLoader {

    private const val TAG = "DynamicImageLoader"

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Bounded by bitmap bytes rather than entry count, about 16 MiB in total.
     */
    private val cache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun loadInto(iv: ImageView, url: String, sizePx: Int, scope: CoroutineScope) {
        clearPending(iv)
        // The size is part of the key, so the same URL at 120 and 240 px is cached twice.
        val key = "$url#$sizePx"
        cache.get(key)?.let {
            iv.setImageBitmap(it)
            return
        }
        iv.setTag(R.id.tag_dynamic_image_url, url)
        val job = scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                runCatching { download(url, sizePx) }
                    .onFailure { LogCollector.addLog(TAG, "图片加载失败: ${it.message}", LogCollector.LogLevel.WARN) }
                    .getOrNull()
            }
            // clearPending or a newer loadInto replaced the URL tag, so this bitmap is neither
            // cached nor shown.
            if (iv.getTag(R.id.tag_dynamic_image_url) != url) return@launch
            iv.setTag(R.id.tag_dynamic_image_job, null)
            // On failure the view keeps whatever image it already had.
            if (bitmap != null) {
                cache.put(key, bitmap)
                iv.setImageBitmap(bitmap)
            }
        }
        iv.setTag(R.id.tag_dynamic_image_job, job)
    }

    fun clearPending(iv: ImageView) {
        (iv.getTag(R.id.tag_dynamic_image_job) as? Job)?.cancel()
        iv.setTag(R.id.tag_dynamic_image_job, null)
        iv.setTag(R.id.tag_dynamic_image_url, null)
    }

    private fun download(url: String, sizePx: Int): Bitmap? {
        val bytes = client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) return null
            resp.body?.bytes()
        } ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Doubles the sample while one more halving still keeps both sides at least sizePx. For
        // 1000x800 and 200 it stops at 4, giving 250x200. A sizePx of 0 or less keeps full size.
        while (sizePx > 0 && bounds.outWidth / (sample * 2) >= sizePx && bounds.outHeight / (sample * 2) >= sizePx) {
            sample *= 2
        }
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }
}
