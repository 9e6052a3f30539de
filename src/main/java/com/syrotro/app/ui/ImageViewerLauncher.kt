/*
 * Starts ImageViewerActivity with the image URL list and a starting index, using the parent view
 * group's context.
 */
package com.syrotro.app.ui

import android.content.Intent
import android.view.ViewGroup

import com.syrotro.app.ImageViewerActivity

internal class ImageViewerLauncher(
    private val parent: ViewGroup
) : (List<String>, Int) -> Unit {
    override fun invoke(allImages: List<String>, i: Int) {
        val context = parent.context
        val intent = Intent(context, ImageViewerActivity::class.java).apply {
            // The copy is needed because putStringArrayListExtra accepts only an ArrayList, not
            // any List.
            putStringArrayListExtra("image_urls", ArrayList(allImages))
            putExtra("image_index", i)
        }
        context.startActivity(intent)
    }
}
