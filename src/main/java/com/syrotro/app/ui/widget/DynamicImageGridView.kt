/*
 * Shows a list of image URLs as a grid inside a RecyclerView, with one, two or three columns
 * chosen by how many non-blank URLs there are, and it sizes its own height from its width.
 * bindImages filters the URLs, refreshes the span count and spacing decoration when the count or
 * column count changes, then replaces the adapter list. Once that list is committed, it posts a
 * rebind of every item. Each cell bind works out its size from the grid's current width, and a
 * holder retries later by posting while that width is still zero. Image loads get a coroutine
 * scope owned by the view, whose children are cancelled on detach.
 */
package com.syrotro.app.ui.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.R
import com.syrotro.app.utils.DynamicImageLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlin.math.ceil
import kotlin.math.max

/**
 * 基于 RecyclerView 的图片网格；列数随图片数量变化，高度按宽度自适应
 */
class DynamicImageGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * A SupervisorJob stops one failing child from cancelling its siblings. Detach cancels only
     * the children, so the scope still works after the view is attached again.
     */
    private val imageLoadJob = SupervisorJob()
    private val imageLoadScope = CoroutineScope(imageLoadJob + Dispatchers.Main.immediate)
    private var imageClickListener: ((List<String>, Int) -> Unit)? = null
    /**
     * onMeasure and the reload guards read this list, which is set straight away, while the
     * adapter's currentList only changes after submitList commits.
     */
    private var displayedUrls: List<String> = emptyList()
    /**
     * These cached values start at one column and zero images, so the first non-empty bind always
     * rebuilds the layout.
     */
    private var currentSpanCount = 1
    private var currentImageCount = 0

    private val imageAdapter = ImageAdapter()
    private val spacingDecoration = GridSpacingDecoration()

    init {
        isNestedScrollingEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        itemAnimator = null
        setHasFixedSize(false)
        adapter = imageAdapter
        layoutManager = GridLayoutManager(context, 1)
        addItemDecoration(spacingDecoration)
    }

    fun setOnImageClickListener(listener: ((List<String>, Int) -> Unit)?) {
        imageClickListener = listener
    }

    fun bindImages(urls: List<String>) {
        val normalized = urls.filter { it.isNotBlank() }
        displayedUrls = normalized

        isVisible = normalized.isNotEmpty()
        if (normalized.isEmpty()) {
            imageAdapter.submitList(emptyList())
            requestLayout()
            return
        }

        val newSpanCount = spanCountFor(normalized.size)
        // Going from 3 to 4 images keeps 2 columns but still counts as a change, because the span
        // lookup and the decoration both capture the image count.
        if (newSpanCount != currentSpanCount || normalized.size != currentImageCount) {
            currentSpanCount = newSpanCount
            currentImageCount = normalized.size
            spacingDecoration.update(newSpanCount, normalized.size)
            updateGridLayout(newSpanCount, normalized.size)
        }

        // Submitting null first clears the list, so the new list is inserted whole rather than
        // diffed. Every cell then binds again with the new count, which matters because cell sizes
        // depend on that count.
        imageAdapter.submitList(null)
        imageAdapter.submitList(ArrayList(normalized)) {
            requestLayout()
            scheduleReloadImages()
        }
    }

    /**
     * Posts the rebind so it runs after layout. While the width is still zero it posts itself
     * again until a width exists. notifyItemRangeChanged then rebinds every item against the
     * current width.
     */
    private fun scheduleReloadImages() {
        post {
            if (displayedUrls.isEmpty()) return@post
            val gridWidth = width
            if (gridWidth <= 0) {
                post { scheduleReloadImages() }
                return@post
            }
            val count = imageAdapter.itemCount
            if (count > 0) {
                imageAdapter.notifyItemRangeChanged(0, count)
            }
        }
    }

    private fun updateGridLayout(spanCount: Int, imageCount: Int) {
        val manager = layoutManager as? GridLayoutManager ?: return
        manager.spanCount = spanCount
        // A lone image spans the whole row, and every other item takes one column.
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (imageCount == 1) spanCount else 1
            }
        }
        requestLayout()
    }

    /**
     * With a width of 1000, spacing of 10 and 5 images (3 columns), each cell is (1000 - 20) / 3 =
     * 326.
     */
    private fun cellWidthPx(imageCount: Int, gridWidth: Int): Int {
        if (gridWidth <= 0) return 0
        if (imageCount <= 1) return gridWidth
        val spanCount = spanCountFor(imageCount)
        val spacing = resources.getDimensionPixelSize(R.dimen.dynamic_image_spacing)
        return (gridWidth - spacing * (spanCount - 1)) / spanCount
    }

    /**
     * A single image gets a 4:3 landscape cell, so 800 wide gives 600 high and never less than 1.
     * Cells in a multi-image grid are square.
     */
    private fun cellHeightPx(imageCount: Int, cellWidth: Int): Int {
        if (cellWidth <= 0) return 0
        return if (imageCount <= 1) {
            (cellWidth * 0.75f).toInt().coerceAtLeast(1)
        } else {
            cellWidth
        }
    }

    /**
     * With 5 images at width 1000 and spacing 10, the cell is 326 over 2 rows, giving 326 * 2 + 10
     * = 662.
     */
    private fun gridHeightPx(imageCount: Int, gridWidth: Int): Int {
        val cellW = cellWidthPx(imageCount, gridWidth)
        val cellH = cellHeightPx(imageCount, cellW)
        if (cellH <= 0) return 0
        if (imageCount <= 1) return cellH
        val spanCount = spanCountFor(imageCount)
        val rows = ceil(imageCount.toDouble() / spanCount).toInt()
        val spacing = resources.getDimensionPixelSize(R.dimen.dynamic_image_spacing)
        return cellH * rows + spacing * (rows - 1).coerceAtLeast(0)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        scheduleReloadImages()
    }

    /**
     * Cancels pending loads before the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        imageLoadJob.cancelChildren()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only width matters here, since every cell size comes from the width.
        if (w > 0 && w != oldw && displayedUrls.isNotEmpty()) {
            scheduleReloadImages()
        }
    }

    /**
     * A cell with no usable size is deferred through the holder. Otherwise the load target is the
     * larger side, so a single 800x600 cell requests 800.
     */
    private fun bindCell(holder: ImageViewHolder, imageCount: Int, url: String) {
        val gridW = width
        val cellW = cellWidthPx(imageCount, gridW)
        val cellH = cellHeightPx(imageCount, cellW)
        if (cellW <= 0 || cellH <= 0) {
            holder.scheduleBind(imageCount, url)
            return
        }
        holder.applyCellSize(cellH)
        holder.loadImage(url, max(cellW, cellH))
    }

    /**
     * Forces an exact height worked out from the width. When the width spec's size is zero, the
     * intrinsic height is zero too, and the parent's height spec is kept.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val count = displayedUrls.size
        if (count == 0) {
            super.onMeasure(widthSpec, heightSpec)
            return
        }
        val gridWidth = MeasureSpec.getSize(widthSpec)
        val intrinsic = gridHeightPx(count, gridWidth)
        val heightSpec2 = if (intrinsic > 0) {
            MeasureSpec.makeMeasureSpec(intrinsic, MeasureSpec.EXACTLY)
        } else {
            heightSpec
        }
        super.onMeasure(widthSpec, heightSpec2)
    }

    /**
     * Maps 0 or 1 image to 1 column, 2 to 4 images to 2 columns, and 5 or more to 3 columns.
     */
    private fun spanCountFor(imageCount: Int): Int = when {
        imageCount <= 1 -> 1
        imageCount <= 4 -> 2
        else -> 3
    }

    /**
     * A URL is both the identity and the content of an item, so duplicate URLs compare equal.
     */
    private object DiffCallback : DiffUtil.ItemCallback<String>() {
        override fun areItemsTheSame(oldItem: String, newItem: String): Boolean = oldItem == newItem
        override fun areContentsTheSame(oldItem: String, newItem: String): Boolean = oldItem == newItem
    }

    private inner class GridSpacingDecoration : ItemDecoration() {

        private var spanCount = 1
        private var imageCount = 0

        fun update(spanCount: Int, imageCount: Int) {
            this.spanCount = spanCount
            this.imageCount = imageCount
        }

        /**
         * Splits the spacing between neighbouring columns so every cell loses the same width. With
         * spacing 9 and 3 columns, the left/right offsets are 0/6, 3/3 and 6/0. That adds up to
         * the 2 * spacing that cellWidthPx subtracts.
         */
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: State,
        ) {
            // A single image gets no spacing at all.
            if (imageCount < 2) return
            val spacing = resources.getDimensionPixelSize(R.dimen.dynamic_image_spacing)
            val pos = parent.getChildAdapterPosition(view)
            if (pos == NO_POSITION) return
            val col = pos % spanCount
            outRect.left = col * spacing / spanCount
            outRect.right = spacing - (col + 1) * spacing / spanCount
            // Every row after the first gets top spacing, which matches the gaps that gridHeightPx
            // adds between rows.
            if (pos >= spanCount) {
                outRect.top = spacing
            }
        }
    }

    private inner class ImageAdapter : ListAdapter<String, ImageViewHolder>(DiffCallback) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_dynamic_image, parent, false)
            // Replaces the inflated params. The height is set later by applyCellSize.
            view.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            )
            return ImageViewHolder(view)
        }

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            val urls = currentList
            val imageCount = urls.size
            val url = urls[position]
            bindCell(holder, imageCount, url)
            // The listener captures the list and position as they were at bind time. The full
            // rebind after each submit keeps them current.
            holder.itemView.setOnClickListener {
                if (position in urls.indices) {
                    imageClickListener?.invoke(urls, position)
                }
            }
        }

        /**
         * Clears the holder before recycling so that a deferred bind or a pending load cannot land
         * on a reused view.
         */
        override fun onViewRecycled(holder: ImageViewHolder) {
            holder.clear()
            super.onViewRecycled(holder)
        }
    }

    private inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.ivImage)
        private var pendingUrl: String? = null

        fun applyCellSize(cellHeight: Int) {
            val lp = itemView.layoutParams
            lp.width = LayoutParams.MATCH_PARENT
            lp.height = cellHeight
            itemView.layoutParams = lp
        }

        // Retries binding once the grid has a width, unless the holder got another url meanwhile
        fun scheduleBind(imageCount: Int, url: String) {
            pendingUrl = url
            post {
                if (pendingUrl != url) return@post
                bindCell(this, imageCount, url)
            }
        }

        fun loadImage(url: String, targetSizePx: Int) {
            // A real load cancels any deferred bind that is still waiting in scheduleBind.
            pendingUrl = null
            DynamicImageLoader.loadInto(imageView, url, targetSizePx, imageLoadScope)
        }

        fun clear() {
            pendingUrl = null
            DynamicImageLoader.clearPending(imageView)
            imageView.setImageDrawable(null)
        }
    }
}
