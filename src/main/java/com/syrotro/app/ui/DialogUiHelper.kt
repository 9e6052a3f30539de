/*
 * Gives dialogs a transparent window background and a width capped at 340dp, leaving at least 16dp
 * on each side. One overload takes a DialogFragment and is called from onStart; the other takes a
 * plain Dialog.
 */
package com.syrotro.app.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * 弹窗共用 UI：窗口背景与宽度，供各 DialogFragment 在 onStart 中调用。
 */
object DialogUiHelper {

    fun applyCenterDialogWindow(dialogFragment: DialogFragment) {
        // Returns silently if the dialog or window does not exist yet.
        val dialog = dialogFragment.dialog ?: return
        val window = dialog.window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val density = dialogFragment.resources.displayMetrics.density
        val marginPx = (16 * density).toInt()
        val maxWidthPx = (340 * density).toInt()
        val availableWidth = dialogFragment.resources.displayMetrics.widthPixels - marginPx * 2
        // At density 2.75 on a 1080px screen, the cap is 935 and the available width is 992, so
        // width is 935. At density 3 on a 720px screen, the cap is 1020 and the available width is
        // 624, so width is 624.
        val width = maxWidthPx.coerceAtMost(availableWidth)
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun applyCenterDialogWindow(dialog: Dialog) {
        val window = dialog.window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Display metrics come from the window's context, since no fragment is available here.
        val density = window.context.resources.displayMetrics.density
        val marginPx = (16 * density).toInt()
        val maxWidthPx = (340 * density).toInt()
        val availableWidth = window.context.resources.displayMetrics.widthPixels - marginPx * 2
        window.setLayout(maxWidthPx.coerceAtMost(availableWidth), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
