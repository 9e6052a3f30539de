/*
 * Downloads each member avatar with OkHttp, passes the bitmaps to GroupAvatarComposer.compose and
 * keeps the result in an LRU cache shared by all callers. A failed download only turns its cell
 * into a placeholder.
 */
package com.syrotro.app.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.annotation.ColorInt
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 为聊天群生成"微信风格"拼接头像。
 * 输入：成员头像 URL 列表；输出：拼接后的 bitmap。
 * 带缓存（按 URL 顺序 + 目标尺寸为 key），多个会话共享同一份成员头像的组合也能命中。
 */
object GroupAvatarLoader {

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val cache = object : LruCache<String, Bitmap>(
        ((Runtime.getRuntime().maxMemory() / 16).toInt()).coerceAtLeast(4 * 1024 * 1024)
    ) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /**
     * 加载 + 拼接。结果缓存以 URLs 串联为 key。
     * 任意成员加载失败将使用占位色填充相应位置，不影响其它成员。
     */
    suspend fun loadComposed(
        urls: List<String>,
        sizePx: Int,
        @ColorInt bgColor: Int,
        @ColorInt placeholderColor: Int
    ): Bitmap? {
        if (urls.isEmpty() || sizePx <= 0) return null

        // URLs ["a","b"] at 120 px give "a|b@120", so both order and size change the key.
        val cacheKey = urls.joinToString("|") + "@" + sizePx
        cache.get(cacheKey)?.let { if (!it.isRecycled) return it else cache.remove(cacheKey) }

        // Downloads run one after another via blocking execute on the calling thread.
        val bitmaps: List<Bitmap?> = urls.map { url -> loadBitmap(url) }
        val composed = GroupAvatarComposer.compose(bitmaps, sizePx, bgColor, placeholderColor)
        // The result is cached only if every non-blank URL decoded, so a failed load is retried on
        // the next call.
        if (composed != null && urls.indices.none { bitmaps[it] == null && urls[it].isNotBlank() }) cache.put(cacheKey, composed)
        return composed
    }

    private fun loadBitmap(url: String): Bitmap? {
        if (url.isBlank()) return null
        return try {
            val req = Request.Builder().url(url).build()
            val resp = httpClient.newCall(req).execute()
            val bytes = resp.body?.bytes() ?: return null
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        }
    }
}
