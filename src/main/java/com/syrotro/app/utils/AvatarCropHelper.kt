/*
 * Copies an avatar source image into an avatar_crop folder under the cache directory and returns a
 * FileProvider Uri for the copy. It returns null if the source cannot be opened, if the copy is
 * empty, or if any step throws.
 */
package com.syrotro.app.utils

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * 将头像源图拷贝到 cacheDir，并返回对应的 FileProvider Uri。
 */
object AvatarCropHelper {

    fun copyToCache(context: Context, sourceUri: Uri): Uri? {
        return try {
            val cropDir = File(context.cacheDir, "avatar_crop").apply { mkdirs() }
            // Millisecond timestamps give each copy its own file name.
            val out = File(cropDir, "src_${System.currentTimeMillis()}.jpg")
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                FileOutputStream(out).use { input.copyTo(it) }
            } ?: return null
            // An empty or missing file means nothing usable was read.
            if (!out.exists() || out.length() <= 0) return null
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", out)
        } catch (e: Exception) {
            LogCollector.addLog("AvatarCrop", "拷贝源图失败: ${e.message}", LogCollector.LogLevel.ERROR)
            null
        }
    }
}
