/*
 * Click callback that opens ImageViewerActivity with every image URL and the tapped index.
 */
package com.syrotro.app.ui

import android.content.Intent

import com.syrotro.app.ImageViewerActivity

class OpenImageViewerAction(
    private val fragment: HomeFragment
) : (List<String>, Int) -> Unit {
    override fun invoke(allImages: List<String>, index: Int) {
        Intent(fragment.requireContext(), ImageViewerActivity::class.java).also { intent ->
            intent.putStringArrayListExtra("image_urls", ArrayList(allImages))
            intent.putExtra("image_index", index)
            fragment.startActivity(intent)
        }
    }
}
