/*
 * Sets a loaded avatar on a member row, but only while that row still shows the requested
 * position.
 */
package com.syrotro.app

import android.graphics.Bitmap

internal class AvatarLoadedCallback(
    private val boundPosition: Int,
    private val holder: GroupDetailActivity.MembersAdapter.MemberViewHolder
) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        // Skips recycled rows and null bitmaps.
        if (boundPosition == holder.adapterPosition && bitmap != null) {
            holder.binding.ivAvatar.setImageBitmap(bitmap)
            holder.binding.ivAvatar.background = null
        }
    }
}
