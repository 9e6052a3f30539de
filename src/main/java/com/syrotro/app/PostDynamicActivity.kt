/*
 * Builds a page for composing a circle post from text, up to nine images and a visibility range,
 * then publishes it. Every add or remove path changes selectedImageUris and then rebuilds the
 * three-column grid, which ends with an add cell while there is room. Images can come from the
 * system photo picker, an album page on older systems, or the camera. On send, each image is
 * shrunk and re-encoded as JPEG off the main thread and uploaded in order. The returned URLs,
 * joined with commas, are sent with the text and range to the release call. The camera URI, the
 * selections and the range are saved in the instance state and restored in onCreate.
 */
package com.syrotro.app

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.syrotro.app.databinding.ActivityPostDynamicBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.SessionTokenResolver

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 发布圈子动态页：正文 + 可选图片（多选）+ 可见范围 + 提交；调用上传接口与发布圈子接口。
 */
class PostDynamicActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any view is touched; using it earlier throws because it is
     * lateinit.
     */
    private lateinit var binding: ActivityPostDynamicBinding
    /**
     * Set just before the camera is launched and read back in the takePicture callback; it is
     * saved with the instance state so the result still finds it after recreation.
     */
    private var cameraPhotoUri: Uri? = null

    /**
     * Caps the selection, sets which picker launchers are registered (counts 2 up to this value)
     * and decides whether the grid shows an add cell.
     */
    private val maxImages = 9
    /** 固定 3 列 */
    private val imageColumns = 3
    /**
     * Gap in dp between cells and between rows, converted to pixels by imageCellGapPx.
     */
    private val imageCellGapDp = 8
    /**
     * These two horizontal insets in dp are subtracted from the screen width before the width is
     * split into cells.
     */
    private val contentPaddingStartDp = 34
    private val contentPaddingEndDp = 31

    /**
     * Holds the selected images; list order is both the grid order and the upload order.
     */
    private val selectedImageUris = mutableListOf<Uri>()

    /**
     * Used when exactly one slot remains, since the multiple-pick contract accepts only limits
     * above one.
     */
    private val pickSingleVisualLauncher =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) addImageIfAllowed(uri)
        }

    /**
     * Maps a free-slot count to a picker limited to that many images; it is insertion-ordered from
     * 2 up to maxImages.
     */
    private val pickMultipleVisualLaunchers = linkedMapOf<Int, ActivityResultLauncher<PickVisualMediaRequest>>()
    /**
     * Launchers must be registered while the activity is being constructed, so one is made up
     * front for every count that can occur.
     */
    init {
        for (count in 2..maxImages) {
            // For example, with 3 images already chosen, 6 slots are free and launchImagePicker
            // uses the launcher stored under key 6.
            pickMultipleVisualLaunchers[count] =
                registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(count)) { uris ->
                    addImagesIfAllowed(uris)
                }
        }
    }

    /**
     * Result path for the album page used below Android 13; it returns only when that page
     * finishes.
     */
    private val pickAlbumLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            // The album page returns its picks under the "result_uris" extra; a missing or empty
            // list adds nothing.
            val uris = result.data?.getParcelableArrayListExtra<Uri>("result_uris")
            if (!uris.isNullOrEmpty()) addImagesIfAllowed(uris)
        }

    /**
     * success is false when the user backs out; in that case the empty cache file is left and
     * nothing is added.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success && cameraPhotoUri != null) {
            addImageIfAllowed(cameraPhotoUri!!)
        }
    }

    /** 可见范围：1=好友圈 2=半径圈，默认半径圈 */
    private var rangeValue = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPostDynamicBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Allows line breaks in the post text while keeping plain text input.
        binding.etContent.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        binding.btnCancel.setOnClickListener { finish() }
        binding.btnSend.setOnClickListener { doReleaseCircle() }
        // The camera's result can reach a recreated page, so the photo's URI and the choices so far
        // come back from the saved state.
        savedInstanceState?.let {
            cameraPhotoUri = it.getParcelable(STATE_CAMERA_PHOTO_URI)
            selectedImageUris.addAll(it.getParcelableArrayList<Uri>(STATE_SELECTED_IMAGES).orEmpty())
            rangeValue = it.getInt(STATE_RANGE, rangeValue)
            binding.tvRange.text = if (rangeValue == 1) "好友圈" else "半径圈"
        }
        // Runs even with nothing selected, so the grid starts with just the add cell.
        refreshSelectedImages()

        // 可见范围选择
        binding.rowVisibility.setOnClickListener {
            // Dialog index 0 maps to range 1 and index 1 to range 2, so the checked item is
            // rangeValue - 1.
            val items = arrayOf("好友圈", "半径圈")
            AlertDialog.Builder(this)
                .setTitle("可见范围")
                .setSingleChoiceItems(items, rangeValue - 1) { dialog, which ->
                    rangeValue = which + 1
                    binding.tvRange.text = if (rangeValue == 1) "好友圈" else "半径圈"
                    dialog.dismiss()
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /**
     * If permission is granted, launchCamera runs again and now passes its permission check.
     */
    private val requestCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera() else Toast.makeText(this, "需要相机权限才能拍照", Toast.LENGTH_SHORT).show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(STATE_CAMERA_PHOTO_URI, cameraPhotoUri)
        // Copied into an ArrayList because the Bundle API takes that type.
        outState.putParcelableArrayList(STATE_SELECTED_IMAGES, ArrayList(selectedImageUris))
        outState.putInt(STATE_RANGE, rangeValue)
    }

    /**
     * Read fresh from the session each time, so every API call uses whatever token is current.
     */
    private fun getAccessToken(): String? =
        SessionTokenResolver.resolve(this, "access_token")

    private fun launchCamera() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The camera continues only after the grant, through requestCamera's callback.
            requestCamera.launch(android.Manifest.permission.CAMERA)
            return
        }
        // A timestamped name in cacheDir gives each shot its own file, so a new photo does not
        // overwrite an earlier one that is still selected.
        val file = java.io.File(cacheDir, "post_${System.currentTimeMillis()}.jpg")
        // The authority must match a FileProvider declared with a path covering cacheDir;
        // otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(applicationContext, "${packageName}.fileprovider", file)
        cameraPhotoUri = uri
        takePicture.launch(uri)
    }

    private fun showAddImageDialog() {
        // Checked again here because the add cell can be tapped while a result is still pending.
        if (selectedImageUris.size >= maxImages) {
            Toast.makeText(this, "最多选择${maxImages}张图片", Toast.LENGTH_SHORT).show()
            return
        }
        val items = arrayOf("从相册选择", "拍照")
        AlertDialog.Builder(this)
            .setTitle("添加图片 (${selectedImageUris.size}/$maxImages)")
            .setItems(items) { _, which ->
                when (which) {
                    0 -> launchImagePicker()
                    1 -> launchCamera()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun launchImagePicker() {
        // For example, with 7 images chosen maxPick is 2, so the picker registered for 2 is
        // launched.
        val maxPick = maxImages - selectedImageUris.size
        if (maxPick <= 0) {
            Toast.makeText(this, "最多选择${maxImages}张图片", Toast.LENGTH_SHORT).show()
            return
        }
        // On Android 13 and above the system photo picker is used; older versions go to
        // AlbumMultiPickActivity with the same limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            if (maxPick == 1) pickSingleVisualLauncher.launch(request)
            else pickMultipleVisualLaunchers[maxPick]?.launch(request)
        } else {
            pickAlbumLauncher.launch(AlbumMultiPickActivity.createIntent(this, maxPick))
        }
    }

    /**
     * Example: widthPixels 1080 and density 3 give padding 195 and gap 24, so available width is
     * 885 and each cell is (885 - 48) / 3 = 279 px square.
     */
    private fun imageCellSizePx(): Int {
        val density = resources.displayMetrics.density
        val paddingPx = ((contentPaddingStartDp + contentPaddingEndDp) * density).toInt()
        val gapPx = imageCellGapPx()
        val availableWidth = resources.displayMetrics.widthPixels - paddingPx
        return (availableWidth - gapPx * (imageColumns - 1)) / imageColumns
    }

    private fun imageCellGapPx(): Int {
        val density = resources.displayMetrics.density
        return (imageCellGapDp * density).toInt()
    }

    /** 按九宫格渲染：已选图 + 1 个「+」（未满 9 张时）；右上角删除 */
    private fun refreshSelectedImages() {
        val container = binding.containerSelectedImages
        container.removeAllViews()
        val cellSize = imageCellSizePx()
        val gapPx = imageCellGapPx()
        // With 4 images there are 5 items, giving a row of 3 and a row of 2. With 9 images there
        // is no add cell.
        val totalItems = selectedImageUris.size + if (selectedImageUris.size < maxImages) 1 else 0
        var itemIndex = 0
        while (itemIndex < totalItems) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // childCount counts the rows already added, so only the second and later rows
                    // get a top gap.
                    if (container.childCount > 0) topMargin = gapPx
                }
            }
            for (col in 0 until imageColumns) {
                if (itemIndex >= totalItems) break
                val isLastInRow = col == imageColumns - 1
                // The last column gets no end margin, so three cells and two gaps fill the
                // available width exactly.
                val marginEd = if (isLastInRow) 0 else gapPx
                if (itemIndex < selectedImageUris.size) {
                    // The delete handler captures this index. Every add or remove rebuilds the
                    // grid, so the captured indices always match the list.
                    row.addView(createImageCell(selectedImageUris[itemIndex], itemIndex, cellSize, marginEd))
                } else {
                    row.addView(createAddPhotoCell(cellSize, marginEd))
                }
                itemIndex++
            }
            container.addView(row)
        }
    }

    /** 已选图片格子：方形占位（与 + 一致尺寸）+ 右上角删除 */
    private fun createImageCell(uri: Uri, index: Int, size: Int, marginEnd: Int): View {
        val density = resources.displayMetrics.density
        val deleteSizeDp = 20
        val deleteMarginDp = 4
        val deleteSizePx = (deleteSizeDp * density).toInt()
        val deleteMarginPx = (deleteMarginDp * density).toInt()
        val frame = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(size, size).apply { this.marginEnd = marginEnd }
        }
        val imageView = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageURI(uri)
        }
        frame.addView(imageView)
        val deleteBtn = TextView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                deleteSizePx,
                deleteSizePx,
                Gravity.END or Gravity.TOP
            ).apply {
                topMargin = deleteMarginPx
                this.marginEnd = deleteMarginPx
            }
            gravity = Gravity.CENTER
            text = "×"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            setBackgroundResource(R.drawable.bg_post_image_delete_btn)
            contentDescription = "删除图片"
            // Removes by position, which relies on the grid being rebuilt after every change.
            setOnClickListener { removeImageAt(index) }
        }
        frame.addView(deleteBtn)
        return frame
    }

    /**
     * 「+」入口：背景为 [R.drawable.bg_image_upload_area]；
     * foreground 为系统 selectableItemBackground
     */
    private fun createAddPhotoCell(size: Int, marginEnd: Int): View {
        val frame = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(size, size).apply { this.marginEnd = marginEnd }
            setBackgroundResource(R.drawable.bg_image_upload_area)
            isClickable = true
            isFocusable = true
            // Theme 内为 resourceId，须 resolveAttribute 后再 getDrawable；误传 attr id 会崩溃
            val outValue = android.util.TypedValue()
            theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            foreground = ContextCompat.getDrawable(context, outValue.resourceId)
        }
        val density = resources.displayMetrics.density
        val iconSizePx = (50 * density).toInt()
        val iconView = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(iconSizePx, iconSizePx, Gravity.CENTER)
            contentDescription = "添加图片"
            // The icon does not take taps, so they reach the frame and open the add dialog.
            isClickable = false
            isFocusable = false
            setImageResource(R.drawable.ic_image_upload_plus)
        }
        frame.addView(iconView)
        frame.setOnClickListener { showAddImageDialog() }
        return frame
    }

    private fun addImagesIfAllowed(uris: List<Uri>) {
        // A cancelled picker returns an empty list, and the grid is then left as it is.
        if (uris.isEmpty()) return
        val remaining = maxImages - selectedImageUris.size
        if (remaining <= 0) return
        // Excess picks are dropped in order: with 7 chosen and 4 returned, only the first 2 are
        // kept and the limit toast is shown.
        selectedImageUris.addAll(uris.take(remaining))
        if (uris.size > remaining) {
            Toast.makeText(this, "最多选择${maxImages}张图片", Toast.LENGTH_SHORT).show()
        }
        refreshSelectedImages()
    }

    private fun addImageIfAllowed(uri: Uri) {
        // Single-image results share the list path so the limit check stays in one place.
        addImagesIfAllowed(listOf(uri))
    }

    private fun removeImageAt(index: Int) {
        // An out-of-range index is ignored rather than throwing.
        if (index < 0 || index >= selectedImageUris.size) return
        selectedImageUris.removeAt(index)
        refreshSelectedImages()
    }

    private fun doReleaseCircle() {
        // Trimmed, so whitespace-only text counts as empty.
        val content = binding.etContent.text?.toString()?.trim() ?: ""
        if (content.isEmpty() && selectedImageUris.isEmpty()) {
            Toast.makeText(this, "请输入内容或添加图片", Toast.LENGTH_SHORT).show()
            return
        }
        val accessToken = getAccessToken()
        if (accessToken.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        // Blocks repeated sends until the coroutine ends. Every exit path below turns the button
        // back on.
        binding.btnSend.isEnabled = false
        val loadingToast = Toast.makeText(this, "发布中...", Toast.LENGTH_SHORT)
        loadingToast.show()
        // The images are taken as they stand at the tap; removing one meanwhile changes only the page.
        val imageUris = selectedImageUris.toList()
        // lifecycleScope ties the job to the activity, so it stops if the page is destroyed.
        lifecycleScope.launch {
            val urlList = mutableListOf<String>()
            for (i in imageUris.indices) {
                // Decoding and compressing run on the IO dispatcher. An empty result means that
                // image could not be processed.
                val bytes = withContext(Dispatchers.IO) { uriToJpegBytes(imageUris[i]) }
                if (bytes.isEmpty()) {
                    loadingToast.cancel()
                    binding.btnSend.isEnabled = true
                    Toast.makeText(this@PostDynamicActivity, "第${i + 1}张图片处理失败", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // Files are named by their 1-based position, such as image_1.jpg.
                val uploadResult = ApiService.requestCommonUpload(bytes, "image_${i + 1}.jpg", "image/jpeg", getAccessToken())
                val imgUrl = ApiService.getUploadedUrl(uploadResult)
                // An upload counts as failed if no URL comes back or the code is negative. The
                // loop stops there, and images already uploaded are not rolled back.
                if (imgUrl.isNullOrEmpty() || uploadResult.code < 0) {
                    loadingToast.cancel()
                    binding.btnSend.isEnabled = true
                    Toast.makeText(this@PostDynamicActivity, "第${i + 1}张图片上传失败: ${uploadResult.message}", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                urlList.add(imgUrl)
            }
            // Without images this is an empty string, so a text-only post still goes through.
            val imgurlStr = urlList.joinToString(",")
            val locType = ""
            val geom = ""
            val result = ApiService.requestReleaseCircle(content, imgurlStr, rangeValue, locType, geom, getAccessToken())
            loadingToast.cancel()
            binding.btnSend.isEnabled = true
            // A non-negative code means success. RESULT_OK is returned to the launching page
            // before the page closes.
            if (result.code >= 0) {
                Toast.makeText(this@PostDynamicActivity, "发布成功", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            } else {
                Toast.makeText(this@PostDynamicActivity, "发布失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns JPEG bytes, or an empty array on any failure, which doSend reports as a processing
     * error.
     */
    private fun uriToJpegBytes(uri: Uri): ByteArray {
        return try {
            // The first pass reads only the dimensions, so the full image is not loaded.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, options)
            }
            val width = options.outWidth
            val height = options.outHeight
            // Dimensions of zero or less mean the stream could not be decoded.
            if (width <= 0 || height <= 0) return byteArrayOf()
            val maxDim = 1280
            // Example: a 2000x1500 image gives 2000 / 1280 = 1, raised to at least 2, so it
            // decodes at about 1000x750 and needs no further scaling.
            val inSampleSize = if (width <= maxDim && height <= maxDim) 1
            else if (width > height) (width / maxDim).coerceAtLeast(2)
            else (height / maxDim).coerceAtLeast(2)
            // The stream is opened again because the bounds pass has already consumed the first
            // one.
            contentResolver.openInputStream(uri)?.use { stream ->
                val decodeOptions = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
                val bitmap = BitmapFactory.decodeStream(stream, null, decodeOptions) ?: return byteArrayOf()
                val scaled = if (bitmap.width > maxDim || bitmap.height > maxDim) {
                    // When sampling still leaves the long side above 1280, the image is scaled so
                    // that side becomes 1280. For example, 2560x1920 becomes 1280x960.
                    val scale = (maxDim.toFloat() / maxOf(bitmap.width, bitmap.height)).coerceAtMost(1f)
                    val newW = (bitmap.width * scale).toInt().coerceAtLeast(1)
                    val newH = (bitmap.height * scale).toInt().coerceAtLeast(1)
                    // The sampled bitmap is freed once the scaled copy exists.
                    Bitmap.createScaledBitmap(bitmap, newW, newH, true).also { bitmap.recycle() }
                } else bitmap
                try {
                    val out = ByteArrayOutputStream()
                    // Encodes as JPEG at quality 85 into memory for the upload.
                    scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
                    out.toByteArray()
                } finally {
                    // Frees whichever bitmap was compressed, either the scaled copy or the decoded
                    // original.
                    scaled.recycle()
                }
            } ?: byteArrayOf()
        } catch (_: Exception) {
            // Any exception, such as a missing URI or running out of memory, ends up as an empty
            // array.
            byteArrayOf()
        }
    }

    companion object {
        const val EXTRA_ACCESS_TOKEN = "access_token"
        /**
         * Bundle keys shared by onSaveInstanceState and the restore step in onCreate.
         */
        private const val STATE_CAMERA_PHOTO_URI = "camera_photo_uri"
        private const val STATE_SELECTED_IMAGES = "selected_images"
        private const val STATE_RANGE = "range"
    }
}
