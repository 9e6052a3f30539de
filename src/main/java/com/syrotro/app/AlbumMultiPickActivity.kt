/*
 * Lets the user pick images from the device in a three-column grid, up to a capped number, and
 * returns them in tap order as a list of content URIs. onCreate wires the grid and buttons, then
 * either loads images at once or requests read storage permission, whose callback loads the images
 * or shows the empty view. imageUris backs the grid, and the adapter reads selectedUris to draw
 * masks and pick numbers. Each tap toggles one URI, redraws every cell and refreshes the title and
 * Done button. Done puts the selection into the result Intent under RESULT_URIS.
 */
package com.syrotro.app

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.databinding.ActivityAlbumMultiPickBinding
import com.syrotro.app.databinding.ItemAlbumImagePickBinding

class AlbumMultiPickActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAlbumMultiPickBinding
    private lateinit var adapter: AlbumImageAdapter

    /**
     * The value is read lazily because the intent is only read on first use, after the activity is
     * created. A missing extra gives 9, and zero or negative values become 1.
     */
    private val maxCount by lazy {
        intent.getIntExtra(EXTRA_MAX_COUNT, 9).coerceAtLeast(1)
    }

    private val imageUris = mutableListOf<Uri>()
    /**
     * Insertion order matters because bind shows index + 1 as the pick number and the result list
     * keeps the same order. After picks A, B and C, removing A makes B show 1 and C show 2.
     */
    private val selectedUris = linkedSetOf<Uri>()

    /**
     * Cell height in pixels is the screen width minus two 4dp spacings, divided by GRID_SPAN. At
     * width 1080 and density 3 the spacing is 12, so the height is (1080 - 24) / 3 = 352.
     */
    private val cellSizePx by lazy {
        val spacing = (4 * resources.displayMetrics.density).toInt()
        (resources.displayMetrics.widthPixels - spacing * 2) / GRID_SPAN
    }

    /**
     * The launcher is registered in a field initializer, so registration happens before the
     * activity starts, as the result API requires.
     */
    private val requestStoragePermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            loadImages()
        } else {
            showEmptyState()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAlbumMultiPickBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adapter = AlbumImageAdapter()
        binding.rvImages.layoutManager = GridLayoutManager(this, GRID_SPAN)
        binding.rvImages.adapter = adapter

        binding.btnCancel.setOnClickListener { finish() }
        binding.btnDone.setOnClickListener { finishWithSelection() }

        updateTitleAndDone()

        if (hasStoragePermission()) {
            loadImages()
        } else {
            requestStoragePermission.launch(requiredStoragePermission())
        }
    }

    private fun requiredStoragePermission(): String {
        return Manifest.permission.READ_EXTERNAL_STORAGE
    }

    private fun hasStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, requiredStoragePermission()) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Rebuilds the list newest first by DATE_ADDED, reading only row IDs. Each ID is appended to
     * the collection URI to form one content URI per image. A null cursor leaves the list empty,
     * which leads to the empty state.
     */
    private fun loadImages() {
        imageUris.clear()

        val projection = arrayOf(MediaStore.Images.Media._ID)
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"

        contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            sortOrder
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                imageUris.add(uri)
            }
        }

        if (imageUris.isEmpty()) {
            showEmptyState()
        } else {
            binding.tvEmpty.visibility = View.GONE
            binding.rvImages.visibility = View.VISIBLE
            adapter.notifyDataSetChanged()
        }
    }

    private fun showEmptyState() {
        binding.tvEmpty.visibility = View.VISIBLE
        binding.rvImages.visibility = View.GONE
    }

    /**
     * Tapping a selected image removes it. Tapping an unselected one adds it, unless the cap is
     * reached; then a toast is shown and nothing is redrawn.
     */
    private fun toggleSelection(uri: Uri) {
        if (selectedUris.contains(uri)) {
            selectedUris.remove(uri)
        } else {
            if (selectedUris.size >= maxCount) {
                Toast.makeText(this, "最多选择${maxCount}张图片", Toast.LENGTH_SHORT).show()
                return
            }
            selectedUris.add(uri)
        }
        // The whole list is refreshed because removing one pick shifts the numbers shown on other
        // selected cells.
        adapter.notifyDataSetChanged()
        updateTitleAndDone()
    }

    private fun updateTitleAndDone() {
        binding.tvTitle.text = "选择图片 (${selectedUris.size}/$maxCount)"
        // Done is disabled and dimmed while nothing is picked, and finishWithSelection also checks
        // for an empty selection.
        binding.btnDone.isEnabled = selectedUris.isNotEmpty()
        binding.btnDone.alpha = if (selectedUris.isEmpty()) 0.4f else 1f
    }

    private fun finishWithSelection() {
        if (selectedUris.isEmpty()) return
        val resultIntent = Intent().apply {
            // Copying the linked set into an ArrayList keeps the tap order in the result.
            putParcelableArrayListExtra(RESULT_URIS, ArrayList(selectedUris))
        }
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    private inner class AlbumImageAdapter : RecyclerView.Adapter<AlbumImageAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemBinding = ItemAlbumImagePickBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            // Each cell's height is fixed at cellSizePx and its width fills its grid column.
            itemBinding.root.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                cellSizePx
            )
            return ViewHolder(itemBinding)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(imageUris[position])
        }

        override fun getItemCount(): Int = imageUris.size

        inner class ViewHolder(private val itemBinding: ItemAlbumImagePickBinding) :
            RecyclerView.ViewHolder(itemBinding.root) {

            fun bind(uri: Uri) {
                // indexOf scans the set in insertion order and returns -1 when the URI is not
                // selected.
                val index = selectedUris.indexOf(uri)
                val isSelected = index >= 0

                itemBinding.ivImage.setImageURI(uri)
                itemBinding.viewMask.visibility = if (isSelected) View.VISIBLE else View.GONE
                itemBinding.tvOrder.visibility = if (isSelected) View.VISIBLE else View.GONE
                if (isSelected) {
                    itemBinding.tvOrder.text = (index + 1).toString()
                }

                // The listener is set on every bind because recycled holders are rebound to other
                // URIs.
                itemBinding.root.setOnClickListener { toggleSelection(uri) }
            }
        }
    }

    companion object {
        const val EXTRA_MAX_COUNT = "max_count"
        const val RESULT_URIS = "result_uris"
        private const val GRID_SPAN = 3

        /**
         * The cap is clamped to at least 1 here as well as where the extra is read.
         */
        fun createIntent(context: Context, maxCount: Int): Intent {
            return Intent(context, AlbumMultiPickActivity::class.java)
                .putExtra(EXTRA_MAX_COUNT, maxCount.coerceAtLeast(1))
        }
    }
}
