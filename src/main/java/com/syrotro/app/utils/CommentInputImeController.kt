/*
 * Switches an activity window's soft-keyboard behaviour per page and helps keep views visible
 * above the keyboard. Each setup method pairs setDecorFitsSystemWindows with a soft-input mode.
 * The main hub stops fitting system windows and uses adjust-nothing. The comment input and detail
 * pages fit system windows so that adjust-resize can shrink the layout, and they differ only in
 * the initial keyboard state.
 */
package com.syrotro.app.utils

import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

/**
 * 评论输入条相关的页面级软键盘模式切换。
 */
object CommentInputImeController {

    /** 主界面：edge-to-edge，键盘弹出时不调整布局 */
    fun deactivateForMainHub(activity: AppCompatActivity) {
        // Without decor fitting, content draws under the system bars and the layout must handle
        // insets itself.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        activity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
    }

    /** 评论输入页：显示键盘，并随键盘调整布局大小 */
    fun activate(activity: AppCompatActivity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, true)
        activity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
    }

    /** 动态详情页：初始隐藏键盘，键盘弹出时调整布局大小 */
    fun setupDetailPage(activity: AppCompatActivity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, true)
        activity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
    }

    /** 立即及延时后各请求一次，使目标在键盘弹出、布局调整后仍可见 */
    fun scrollIntoView(target: View, extraBottomPx: Int = 0) {
        target.post {
            // The rect is in the target's own coordinates, and extraBottomPx extends it below the
            // view; false lets the scroll animate.
            target.requestRectangleOnScreen(
                Rect(0, 0, target.width, target.height + extraBottomPx), false
            )
        }
        // Repeated after 280 ms so that a layout resize caused by the keyboard does not leave the
        // target hidden.
        target.postDelayed({
            target.requestRectangleOnScreen(
                Rect(0, 0, target.width, target.height + extraBottomPx), false
            )
        }, 280L)
    }
}
