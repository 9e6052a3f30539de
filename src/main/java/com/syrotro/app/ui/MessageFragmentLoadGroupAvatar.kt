package com.syrotro.app.ui

import android.graphics.Bitmap

import com.syrotro.app.utils.GroupAvatarLoader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MessageFragment.loadGroupAvatar(
    urls: List<String>,
    sizePx: Int,
    bgColor: Int,
    placeholderColor: Int,
    callback: (Bitmap?) -> Unit
) {
    val bitmap = withContext(Dispatchers.IO) { GroupAvatarLoader.loadComposed(urls, sizePx, bgColor, placeholderColor) }
    callback(bitmap)
}
