/*
 * Shows a full-screen, swipeable pager of remote images. onCreate reads a URL list and a start
 * index from the launching intent and closes at once if the list is missing or empty. Otherwise it
 * gives the list to a pager adapter. Each bound page clears its image and tags the view with its
 * URL. It then downloads and decodes the image on the IO dispatcher inside lifecycleScope, and
 * sets the bitmap only if the tag still matches. A failed load leaves the page black.
 */
package com.syrotro.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.databinding.ActivityImageViewerBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

class ImageViewerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_URLS = "image_urls"
        const val EXTRA_INDEX = "image_index"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityImageViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val urls = intent.getStringArrayListExtra(EXTRA_URLS)
        if (urls.isNullOrEmpty()) {
            finish()
            return
        }
        // The list is known to be non-empty here, so the range is valid. The index is clamped into
        // it: with 3 URLs, 7 becomes 2 and -1 becomes 0.
        val index = intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(0, urls.lastIndex)

        binding.btnClose.setOnClickListener { finish() }
        binding.viewPager.adapter = UrlPagerAdapter(urls)
        // Passing false jumps straight to the start page with no scroll animation.
        binding.viewPager.setCurrentItem(index, false)
    }

    private inner class UrlPagerAdapter(
        private val urls: List<String>
    ) : RecyclerView.Adapter<UrlPagerAdapter.Vh>() {
        inner class Vh(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
            val iv = ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(0xFF000000.toInt())
            }
            return Vh(iv)
        }

        override fun onBindViewHolder(holder: Vh, position: Int) {
            val url = urls[position]
            // The tag records which URL this recycled holder currently belongs to. The coroutine
            // below checks it after the download.
            holder.imageView.tag = url
            // Clears the previous page's bitmap so a reused view does not show a stale image while
            // loading.
            holder.imageView.setImageDrawable(null)
            lifecycleScope.launch {
                val bmp = withContext(Dispatchers.IO) { loadBitmap(url) }
                // Skip if the holder was rebound to another URL meanwhile
                if (holder.imageView.tag == url) bmp?.let { holder.imageView.setImageBitmap(it) }
            }
        }

        override fun getItemCount(): Int = urls.size

        /**
         * Builds a new client and runs a blocking call, which is why onBindViewHolder runs it on
         * Dispatchers.IO. It returns null when the request throws, the body is absent, or
         * BitmapFactory cannot decode the bytes.
         */
        fun loadBitmap(url: String): Bitmap? {
            return try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()
                val request = Request.Builder().url(url).build()
                client.newCall(request).execute().body?.bytes()?.let { bytes ->
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            } catch (e: Exception) {
                null
            }
        }
    }
}
