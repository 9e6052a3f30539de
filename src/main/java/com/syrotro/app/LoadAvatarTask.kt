/*
 * Loads an avatar bitmap on the IO dispatcher, then caches and shows it only if the view still
 * wants that URL.
 */
package com.syrotro.app

import android.widget.ImageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadAvatarTask(
    private val imageView: ImageView,
    private val url: String,
    private val activity: SelectFriendsForGroupActivity
) {
    suspend operator fun invoke() {
        val bitmap = withContext(Dispatchers.IO) {
            LoadAvatarBitmap(url).invoke()
        }
        // The tag check drops a result if the view's tag changed to another URL during loading; a
        // null bitmap leaves the view untouched.
        if (imageView.tag == url && bitmap != null) {
            activity.avatarCache.put(url, bitmap)
            imageView.setImageBitmap(bitmap)
            imageView.background = null
        }
    }
}
