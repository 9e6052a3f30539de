/*
 * Tracks the on-screen keyboard height for a root view and calls back only when the normalized
 * height changes. install wires three triggers (insets dispatch, global layout, and one posted
 * pass) into one shared closure that drops small heights and repeated values. Each trigger
 * measures with detectKeyboardHeight, which takes the largest of the IME bottom inset and how far
 * the root or content view reaches below the visible display frame. The returned Handle detaches
 * the insets and layout listeners.
 */
package com.syrotro.app.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import kotlin.ranges.coerceAtLeast

/**
 * Reports IME height using WindowInsets plus viewport shrink detection
 * against the root's visible display frame.
 */
object ImeKeyboardInsetsHelper {

    /**
     * Heights below this many dp are reported as 0 rather than as a keyboard.
     */
    private const val MIN_KEYBOARD_HEIGHT_DP = 80

    fun install(rootView: View, onKeyboardHeightChanged: (Int) -> Unit): Handle {
        // For example, a density of 2.75 gives a threshold of 220 px.
        val minKeyboardHeightPx =
            (MIN_KEYBOARD_HEIGHT_DP * rootView.resources.displayMetrics.density).toInt()
        // Starts at -1 so the first report always fires, even when the height is 0.
        var lastReported = -1

        fun report(heightPx: Int) {
            // With a 220 px threshold, a measured 150 px becomes 0 and a measured 800 px stays
            // 800.
            val normalized = if (heightPx < minKeyboardHeightPx) 0 else heightPx
            if (normalized != lastReported) {
                lastReported = normalized
                onKeyboardHeightChanged(normalized)
            }
        }

        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
            report(detectKeyboardHeight(rootView))
            // Returns the insets unchanged so child views still receive them.
            insets
        }

        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            report(detectKeyboardHeight(rootView))
        }
        rootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        // Queues one measurement so an initial value is reported even if no insets or layout event
        // arrives.
        rootView.post { report(detectKeyboardHeight(rootView)) }

        return Handle(
            removeInsetsListener = {
                ViewCompat.setOnApplyWindowInsetsListener(rootView, null)
            },
            removeLayoutListener = {
                if (rootView.viewTreeObserver.isAlive) {
                    rootView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
                }
            }
        )
    }

    fun detectKeyboardHeight(anchorView: View): Int {
        val imeHeight = ViewCompat.getRootWindowInsets(anchorView)
            ?.getInsets(WindowInsetsCompat.Type.ime())
            ?.bottom ?: 0
        val rootView = anchorView.rootView
        val visibleFrame = Rect()
        rootView.getWindowVisibleDisplayFrame(visibleFrame)
        // For example, a root 2400 px tall with a visible bottom of 1600 gives 800; the clamp
        // turns negative gaps into 0.
        val rootHeightDiff = (rootView.height - visibleFrame.bottom).coerceAtLeast(0)
        val contentHeightDiff = (
            (rootView.findViewById<View>(android.R.id.content) ?: rootView).height -
                visibleFrame.bottom
            ).coerceAtLeast(0)
        // The largest of the three signals wins, so any one of them can detect the keyboard.
        return maxOf(imeHeight, rootHeightDiff, contentHeightDiff)
    }

    class Handle(
        private val removeInsetsListener: () -> Unit,
        private val removeLayoutListener: () -> Unit
    ) {
        fun dispose() {
            removeInsetsListener()
            removeLayoutListener()
        }
    }
}
