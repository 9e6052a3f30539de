/*
 * Shows user avatars as circles. Every apply path first sets center-crop scaling and an oval clip
 * on the ImageView, then shows either the placeholder drawable or a bitmap. loadInto downloads on
 * the IO dispatcher, then, back on the caller's context, shows the decoded bitmap or the
 * placeholder. It uses the view's tag to skip results for a view that has since been given another
 * URL.
 */
package com.syrotro.app.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import com.syrotro.app.R
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 头像显示：圆形裁切、占位图、设置位图，以及按 URL 加载。
 */
object AvatarImageUtils {

    /**
     * Created on first use and shared by all loadInto calls.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    private val circleOutline = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // The oval spans the view's current bounds, so the clip is a circle only when width
            // equals height.
            outline.setOval(0, 0, view.width, view.height)
        }
    }

    /** 圆形裁切、居中铺满 */
    fun prepareCircleAvatar(iv: ImageView) {
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        iv.outlineProvider = circleOutline
        // Without this, the outline does not clip the image.
        iv.clipToOutline = true
    }

    fun applyAvatarPlaceholder(iv: ImageView) {
        prepareCircleAvatar(iv)
        iv.setImageResource(R.drawable.bg_avatar_placeholder)
    }

    fun applyAvatarBitmap(iv: ImageView, bitmap: Bitmap) {
        prepareCircleAvatar(iv)
        iv.setImageBitmap(bitmap)
    }

    /** 个人主页头部的大头像，同样是圆形 */
    fun prepareProfileHeaderAvatar(iv: ImageView) = prepareCircleAvatar(iv)

    fun applyProfileHeaderAvatarBitmap(iv: ImageView, bitmap: Bitmap) = applyAvatarBitmap(iv, bitmap)

    /** 下载并显示头像；空 URL 或失败时显示占位图 */
    suspend fun loadInto(url: String, iv: ImageView) {
        iv.tag = url
        val bitmap = if (url.isBlank()) null else withContext(Dispatchers.IO) {
            runCatching {
                client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    resp.body?.bytes()?.takeIf { resp.isSuccessful }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                }
            }.getOrNull()
        }
        // Another loadInto on the same view changed the tag meanwhile, so this older result is
        // dropped.
        if (iv.tag != url) return
        if (bitmap != null) applyAvatarBitmap(iv, bitmap) else applyAvatarPlaceholder(iv)
    }
}
