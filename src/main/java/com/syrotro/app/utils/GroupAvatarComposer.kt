/*
 * Draws member avatars into one square bitmap. getCellRects places a destination square for each
 * member on a 2×2 or 3×3 grid and recentres partial rows. compose paints the background, then
 * draws each avatar center-cropped into its square, or a placeholder fill where the avatar is
 * missing. parseAvatarUrls splits a comma-separated field into at most nine URLs, which matches
 * the nine cells.
 */
package com.syrotro.app.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import androidx.annotation.ColorInt

/**
 * 微信风格群头像：用多个成员头像拼接成一张图。
 * 布局规则：
 *  - 1 人：整幅成员原图
 *  - 2 人：左右两图（垂直居中）
 *  - 3 人：上 1 居中 + 下 2
 *  - 4 人：2×2
 *  - 5 人：上 2（左移）+ 下 3，整体上移
 *  - 6 人：上 3 + 下 3（整体上移）
 *  - 7 人：上 1 居中 + 下 3×2
 *  - 8 人：上 2（左移）+ 下 3×2
 *  - 9 人：3×3
 */
object GroupAvatarComposer {

    /**
     * 解析 avatar 字段：单 URL → 1 项；逗号分隔多 URL → 多项（取前 9）。
     */
    fun parseAvatarUrls(raw: String?): List<String> =
        raw?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.take(9)
            ?: emptyList()

    /**
     * 将若干成员头像贴到一张画布上。
     * @param avatars 每个成员的头像 bitmap（按列表顺序）
     * @param sizePx 输出方图边长（像素）
     * @param bgColor 画布背景色（建议白色 0xFFFFFFFF）
     * @param placeholderColor 头像缺失时填充颜色
     */
    fun compose(
        avatars: List<Bitmap?>,
        sizePx: Int,
        @ColorInt bgColor: Int,
        @ColorInt placeholderColor: Int
    ): Bitmap? {
        val n = avatars.size
        // Returns null rather than a blank bitmap when there are no avatars or the size is not
        // positive.
        if (n <= 0 || sizePx <= 0) return null
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Painted first so the gaps between cells show bgColor.
        canvas.drawColor(bgColor)

        val rects = getCellRects(sizePx.toFloat(), n)
        val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val placeholderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = placeholderColor }

        // The loop runs over the cells, not the avatars, so any avatar after the ninth is never
        // drawn.
        rects.forEachIndexed { i, dst ->
            val src = avatars.getOrNull(i)
            // A recycled bitmap gets the placeholder, the same as a null one.
            if (src != null && !src.isRecycled) {
                drawBitmapCenterCrop(canvas, src, dst, bitmapPaint)
            } else {
                canvas.drawRect(dst, placeholderPaint)
            }
        }
        return bmp
    }

    /** 各成员头像的目标矩形（与 [compose] 共用）。 */
    internal fun getCellRects(size: Float, count: Int): List<RectF> {
        if (count <= 0) return emptyList()
        if (count == 1) return listOf(RectF(0f, 0f, size, size))

        val cols: Int
        val rows: Int
        val cell: Float
        val gap: Float

        // With size 100, up to four members get gap 10 and cell 35, starting at 10 and 55; five or
        // more get gap 5 and cell 80/3.
        if (count <= 4) {
            gap = size * 0.10f
            cell = (size - gap * 3f) / 2f
            cols = 2
            rows = 2
        } else {
            gap = size * 0.10f / 2f
            cell = (size - gap * 4f) / 3f
            cols = 3
            rows = 3
        }

        val rects = ArrayList<RectF>(cols * rows)
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                val left = gap + c * (cell + gap)
                val top = gap + r * (cell + gap)
                rects += RectF(left, top, left + cell, top + cell)
            }
        }
        // Each case drops leading grid cells and recentres the rest; for size 100 with two
        // members, the bottom row moves up 22.5 and spans 32.5 to 67.5.
        when (count) {
            2 -> {
                rects.removeAt(0)
                rects.removeAt(0)
                val vShift = (gap + cell) / 2f
                rects.forEach { it.offset(0f, -vShift) }
            }
            3 -> {
                rects.removeAt(0)
                val leftShift = (size - cell) / 2f
                // The lone top cell is centred horizontally, at (100-35)/2 = 32.5 for size 100.
                rects[0].left = leftShift
                rects[0].right = leftShift + cell
            }
            5 -> {
                repeat(4) { rects.removeAt(0) }
                val vShift = (gap + cell) / 2f
                rects.forEachIndexed { i, r ->
                    if (i < 2) r.offset(-vShift, 0f)
                    r.offset(0f, -vShift)
                }
            }
            6 -> {
                repeat(3) { rects.removeAt(0) }
                val vShift = (gap + cell) / 2f
                rects.forEach { it.offset(0f, -vShift) }
            }
            7 -> {
                rects.removeAt(0)
                rects.removeAt(0)
                val leftShift = (size - cell) / 2f
                rects[0].left = leftShift
                rects[0].right = leftShift + cell
            }
            8 -> {
                rects.removeAt(0)
                val hShift = (gap + cell) / 2f
                for (i in 0..1) {
                    rects[i].offset(-hShift, 0f)
                }
            }
        }
        return rects.take(count)
    }

    /** 居中裁剪 + 缩放绘制：保持比例填满 dest，多余部分裁切 */
    private fun drawBitmapCenterCrop(c: Canvas, src: Bitmap, dest: RectF, paint: Paint) {
        val sw = src.width
        val sh = src.height
        val srcRatio = sw.toFloat() / sh
        val dstRatio = dest.width() / dest.height()
        val srcRect: Rect = if (srcRatio > dstRatio) {
            // A wider source is cropped horizontally: a 200×100 image drawn into a square uses a
            // 100-wide window at x 50, and coerceAtMost keeps rounding inside the bitmap.
            val targetW = (sh * dstRatio).toInt().coerceAtMost(sw)
            val x0 = (sw - targetW) / 2
            Rect(x0, 0, x0 + targetW, sh)
        } else {
            val targetH = (sw / dstRatio).toInt().coerceAtMost(sh)
            val y0 = (sh - targetH) / 2
            Rect(0, y0, sw, y0 + targetH)
        }
        c.drawBitmap(src, srcRect, dest, paint)
    }
}
