package com.syrotro.app.ui

import android.graphics.Bitmap
import android.widget.ImageView

/**
 * Keeps the bind-time position so a late bitmap can be matched against the holder.
 */
internal class BoundAvatarCallback(private val boundPosition: Int, private val vh: MessageFragment.ConversaAdapter.VH, private val avatarView: ImageView) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        // Skip the result if the view holder has been rebound to another position meanwhile
        if (boundPosition == vh.adapterPosition && bitmap != null) {
            avatarView.setImageBitmap(bitmap)
            // Removes the placeholder background only once a real bitmap is shown.
            avatarView.background = null
        }
    }
}
