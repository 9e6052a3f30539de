/*
 * Makes a callback that, given image URLs and an index, starts ImageViewerActivity from the parent
 * view's context with both as extras.
 */
package com.syrotro.app

import android.content.Intent
import android.view.ViewGroup

internal fun dynamicsImageViewerCallback(parent: ViewGroup): (List<String>, Int) -> Unit = { allImages, index ->
    val ctx = parent.context
    val intent = Intent(ctx, ImageViewerActivity::class.java)
    intent.putStringArrayListExtra("image_urls", ArrayList(allImages))
    intent.putExtra("image_index", index)
    ctx.startActivity(intent)
}
