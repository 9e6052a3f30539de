/*
 * Shows a short message as a Snackbar attached to the given anchor view, short duration by
 * default.
 */
package com.syrotro.app.utils

import android.view.View
import com.google.android.material.snackbar.Snackbar

/** 统一轻提示：基于 Snackbar 显示 */
object AppToast {

    fun show(anchor: View, message: CharSequence, duration: Int = Snackbar.LENGTH_SHORT) {
        Snackbar.make(anchor, message, duration).show()
    }
}
