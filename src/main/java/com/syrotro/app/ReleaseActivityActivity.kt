/*
 * Builds and submits a group-activity post from a form with a title, content, address, per-capita
 * amount, three date-times, a people count, a visibility range and up to nine images. Click
 * listeners write each picked value into a field of the activity. onSaveInstanceState and the
 * restore block in onCreate carry those fields across recreation. Images arrive from the gallery
 * or the camera, with a permission request first if needed, and both paths end in
 * addImageIfAllowed. On send, doRelease validates the form, re-encodes each image off the main
 * thread, uploads the images one by one, and posts the joined URLs with the other fields only if
 * every upload succeeded.
 */
package com.syrotro.app

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivityReleaseActivityBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.SessionTokenResolver
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReleaseActivityActivity : AppCompatActivity() {
    private lateinit var binding: ActivityReleaseActivityBinding

    /**
     * Each time field holds epoch milliseconds, or null until picked. doRelease refuses to send
     * while any is null, and later relies on that when it uses !!.
     */
    private var statrTimeMillis: Long? = null
    private var endTimeMillis: Long? = null
    private var upToTimeMillis: Long? = null
    /**
     * The minus and plus buttons keep this within 0..99.
     */
    private var peopleNum: Int = 0
    /**
     * This value is 1-based: 1 means the first visibility option and 2 the second. The dialog
     * converts it to and from its 0-based choice index.
     */
    private var rangeValue: Int = 2

    /**
     * The order of this list decides the upload order and the file names img_1.jpg, img_2.jpg and
     * so on.
     */
    private val selectedImageUris = mutableListOf<Uri>()
    /**
     * TakePicture reports only success, so this keeps the URI handed to the camera to know which
     * file to add.
     */
    private var cameraPhotoUri: Uri? = null
    /**
     * Display and payload share this format, so the times sent match the minute-precision text
     * shown.
     */
    private val dateTimeFormat = SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault())

    /**
     * The launchers are registered as field initializers because the Activity Result API requires
     * registration before the activity is started. A null URI, from backing out of the picker, is
     * ignored.
     */
    private val pickImage: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { addImageIfAllowed(it) }
    }
    /**
     * On failure or cancel nothing is added.
     */
    private val takePicture: ActivityResultLauncher<Uri> = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) cameraPhotoUri?.let { addImageIfAllowed(it) }
    }
    /**
     * Once permission is granted, launchCamera runs again and this time passes its permission
     * check.
     */
    private val requestCamera: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera() else Toast.makeText(this, "需要相机权限才能拍照", Toast.LENGTH_SHORT).show()
    }

    /**
     * The token is looked up at each use, so every upload call and the final request each resolve
     * it again.
     */
    private fun getAccessToken(): String? {
        return SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReleaseActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnCancel.setOnClickListener { finish() }
        binding.btnSend.setOnClickListener { doRelease() }

        binding.rowStartTime.setOnClickListener {
            pickDateTime { ms ->
                statrTimeMillis = ms
                binding.tvStartTime.text = dateTimeFormat.format(ms)
            }
        }
        binding.rowEndTime.setOnClickListener {
            pickDateTime { ms ->
                endTimeMillis = ms
                binding.tvEndTime.text = dateTimeFormat.format(ms)
            }
        }
        binding.rowUpToTime.setOnClickListener {
            pickDateTime { ms ->
                upToTimeMillis = ms
                binding.tvUpToTime.text = dateTimeFormat.format(ms)
            }
        }

        binding.btnPeopleMinus.setOnClickListener {
            if (peopleNum > 0) {
                peopleNum--
                binding.tvPeopleNum.text = peopleNum.toString()
            }
        }
        binding.btnPeoplePlus.setOnClickListener {
            if (peopleNum < 99) {
                peopleNum++
                binding.tvPeopleNum.text = peopleNum.toString()
            }
        }

        binding.rowVisibility.setOnClickListener {
            val options = arrayOf("好友圈", "半径圈")
            AlertDialog.Builder(this)
                .setTitle("可见范围")
                .setSingleChoiceItems(options, rangeValue - 1) { dialog, which ->
                    rangeValue = which + 1
                    binding.tvRange.text = options[which]
                    dialog.dismiss()
                }
                .setNegativeButton("取消", null)
                .show()
        }

        binding.areaAddPhoto.setOnClickListener {
            // The limit is checked here as well as in addImageIfAllowed, so the dialog is not
            // offered when the list is full. The title shows the count, for example "(3/9)".
            if (selectedImageUris.size >= 9) {
                Toast.makeText(this, "最多选择9张图片", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            AlertDialog.Builder(this)
                .setTitle("添加图片 (${selectedImageUris.size}/9)")
                .setItems(arrayOf("从相册选择", "拍照")) { _, which ->
                    when (which) {
                        0 -> pickImage.launch("image/*")
                        1 -> launchCamera()
                    }
                }
                .setNegativeButton("取消", null)
                .show()
        }

        // The camera's result can reach a recreated page, so the photo's URI and the choices so far
        // come back from the saved state.
        savedInstanceState?.let { state ->
            cameraPhotoUri = state.getParcelable(STATE_CAMERA_PHOTO_URI)
            selectedImageUris.addAll(state.getParcelableArrayList<Uri>(STATE_SELECTED_IMAGES).orEmpty())
            // Times are saved only when non-null, so a missing key restores null rather than 0.
            fun time(key: String) = if (state.containsKey(key)) state.getLong(key) else null
            statrTimeMillis = time(STATE_START_TIME)?.also { binding.tvStartTime.text = dateTimeFormat.format(it) }
            endTimeMillis = time(STATE_END_TIME)?.also { binding.tvEndTime.text = dateTimeFormat.format(it) }
            upToTimeMillis = time(STATE_UP_TO_TIME)?.also { binding.tvUpToTime.text = dateTimeFormat.format(it) }
            // getInt falls back to 0 when the key is missing, which matches the initial people
            // count. The range falls back to its current value of 2.
            peopleNum = state.getInt(STATE_PEOPLE_NUM)
            rangeValue = state.getInt(STATE_RANGE, rangeValue)
            // The thumbnails are views, not saved state, so they are rebuilt from the restored
            // list.
            refreshSelectedImages()
        }
        // This runs on both fresh and restored starts. The range label shows the first option only
        // for 1; any other value shows the second.
        binding.tvPeopleNum.text = peopleNum.toString()
        binding.tvRange.text = if (rangeValue == 1) "好友圈" else "半径圈"
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(STATE_CAMERA_PHOTO_URI, cameraPhotoUri)
        outState.putParcelableArrayList(STATE_SELECTED_IMAGES, ArrayList(selectedImageUris))
        statrTimeMillis?.let { outState.putLong(STATE_START_TIME, it) }
        endTimeMillis?.let { outState.putLong(STATE_END_TIME, it) }
        upToTimeMillis?.let { outState.putLong(STATE_UP_TO_TIME, it) }
        outState.putInt(STATE_PEOPLE_NUM, peopleNum)
        outState.putInt(STATE_RANGE, rangeValue)
    }

    /**
     * A date dialog is chained to a time dialog, and both share one Calendar that starts at now.
     * onPicked fires only after both are confirmed; cancelling either dialog gives no callback.
     */
    private fun pickDateTime(onPicked: (Long) -> Unit) {
        val calendar = Calendar.getInstance()
        DatePickerDialog(
            this,
            { _, year, month, day ->
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, day)
                TimePickerDialog(
                    this,
                    { _, hour, minute ->
                        calendar.set(Calendar.HOUR_OF_DAY, hour)
                        calendar.set(Calendar.MINUTE, minute)
                        // Seconds and milliseconds are zeroed so the stored value equals exactly
                        // the minute shown.
                        calendar.set(Calendar.SECOND, 0)
                        calendar.set(Calendar.MILLISECOND, 0)
                        onPicked(calendar.timeInMillis)
                    },
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    true
                ).show()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    /**
     * Without permission, this requests it and returns. The permission callback then calls back
     * into this method.
     */
    private fun launchCamera() {
        val permission = Manifest.permission.CAMERA
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            requestCamera.launch(permission)
            return
        }
        // A timestamped name in cacheDir gives each shot its own file, so an earlier photo still
        // in the list is not overwritten. The authority is built from the package name and must
        // match the provider's declared authority.
        val photoFile = File(cacheDir, "activity_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(applicationContext, "${packageName}.fileprovider", photoFile)
        cameraPhotoUri = uri
        takePicture.launch(uri)
    }

    /**
     * All thumbnails are cleared and rebuilt from the list every time. This keeps the index
     * captured by each click listener equal to that image's current position.
     */
    private fun refreshSelectedImages() {
        binding.scrollSelectedImages.visibility = if (selectedImageUris.isEmpty()) View.GONE else View.VISIBLE
        binding.containerSelectedImages.removeAllViews()
        // 120 dp is converted to pixels; for example, at density 3 this gives 360 px. The 12
        // margin is in raw pixels.
        val imageSizePx = (120 * resources.displayMetrics.density).toInt()
        for ((index, uri) in selectedImageUris.withIndex()) {
            val iv = ImageView(this).apply {
                val lp = ViewGroup.MarginLayoutParams(imageSizePx, imageSizePx).apply {
                    marginEnd = 12
                }
                layoutParams = lp
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageURI(uri)
                // Tapping a thumbnail removes that image.
                setOnClickListener { removeImageAt(index) }
            }
            binding.containerSelectedImages.addView(iv)
        }
    }

    private fun addImageIfAllowed(uri: Uri) {
        // Results beyond nine are dropped silently, which covers camera or gallery results that
        // arrive after the list is full.
        if (selectedImageUris.size >= 9) return
        selectedImageUris.add(uri)
        refreshSelectedImages()
    }

    private fun removeImageAt(index: Int) {
        // Indices outside the list are ignored.
        if (index in selectedImageUris.indices) {
            selectedImageUris.removeAt(index)
            refreshSelectedImages()
        }
    }

    /**
     * Checks run in this order: title, start, end, sign-up deadline, then login. Only the first
     * missing item is reported. Content, address and per-capita may be empty.
     */
    private fun doRelease() {
        val title = binding.etTitle.text?.toString()?.trim().orEmpty()
        if (title.isEmpty()) {
            Toast.makeText(this, "请输入组局标题", Toast.LENGTH_SHORT).show()
            return
        }
        if (statrTimeMillis == null) {
            Toast.makeText(this, "请选择开始时间", Toast.LENGTH_SHORT).show()
            return
        }
        if (endTimeMillis == null) {
            Toast.makeText(this, "请选择结束时间", Toast.LENGTH_SHORT).show()
            return
        }
        if (upToTimeMillis == null) {
            Toast.makeText(this, "请选择报名截止时间", Toast.LENGTH_SHORT).show()
            return
        }
        if (getAccessToken().isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        val content = binding.etContent.text?.toString()?.trim().orEmpty()
        val address = binding.etAddress.text?.toString()?.trim().orEmpty()
        val perCapita = binding.etPerCapita.text?.toString()?.trim().orEmpty()

        // The button stays disabled while sending, to block duplicate posts. Every exit path of
        // the coroutine re-enables it.
        binding.btnSend.isEnabled = false
        val loadingToast = Toast.makeText(this, "发布中...", Toast.LENGTH_SHORT)
        loadingToast.show()

        // The images are taken as they stand at the tap; removing one meanwhile changes only the page.
        val imageUris = selectedImageUris.toList()
        lifecycleScope.launch {
            val imageUrls = mutableListOf<String>()
            // Images are processed one at a time. The first failure, in encoding or upload, aborts
            // the whole send, and nothing is posted.
            for (i in imageUris.indices) {
                val bytes = withContext(Dispatchers.IO) { uriToJpegBytes(imageUris[i]) }
                if (bytes.isEmpty()) {
                    loadingToast.cancel()
                    binding.btnSend.isEnabled = true
                    Toast.makeText(this@ReleaseActivityActivity, "第${i + 1}张图片处理失败", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                val fileName = "img_${i + 1}.jpg"
                val uploadResult = ApiService.requestCommonUpload(bytes, fileName, "image/jpeg", getAccessToken())
                val url = ApiService.getUploadedUrl(uploadResult)
                // The upload counts as failed when the result has a negative code or no URL.
                if (url.isNullOrEmpty() || uploadResult.code < 0) {
                    loadingToast.cancel()
                    binding.btnSend.isEnabled = true
                    Toast.makeText(this@ReleaseActivityActivity, "第${i + 1}张图片上传失败: ${uploadResult.message}", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                imageUrls.add(url)
            }

            // The URLs are joined with commas. With no images this is an empty string.
            val images = imageUrls.joinToString(",")
            val statrTime = dateTimeFormat.format(statrTimeMillis!!)
            val endTime = dateTimeFormat.format(endTimeMillis!!)
            val upToTime = dateTimeFormat.format(upToTimeMillis!!)
            // The address field is sent as the address name; the address detail and group-chat
            // values are sent empty.
            val addressName = address
            val addressDetail = ""
            val gchatGroup = ""
            val res = ApiService.requestReleaseActivity(
                title, content, images,
                statrTime, endTime,
                addressName, addressDetail, gchatGroup, perCapita,
                peopleNum, upToTime, rangeValue,
                getAccessToken()
            )

            loadingToast.cancel()
            binding.btnSend.isEnabled = true

            // Any non-negative code counts as success, which returns RESULT_OK to the caller.
            if (res.code >= 0) {
                Toast.makeText(this@ReleaseActivityActivity, "发布成功", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            } else {
                Toast.makeText(this@ReleaseActivityActivity, "发布失败: ${res.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Downsamples so the longer edge is at most 1280 px and re-encodes as JPEG; empty on any failure.
    private fun uriToJpegBytes(uri: Uri): ByteArray {
        return try {
            // The first pass decodes bounds only, reading the size without allocating pixels. The
            // stream is then reopened for the real decode.
            val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(uri)?.use { stream ->
                android.graphics.BitmapFactory.decodeStream(stream, null, opts)
            }
            val w = opts.outWidth
            val h = opts.outHeight
            // An unreadable image yields an empty array, which doRelease reports as a processing
            // failure.
            if (w <= 0 || h <= 0) return ByteArray(0)
            val maxEdge = 1280
            // For example, with 4000x3000, width is the longer edge, so the sample is 4000/1280 =
            // 3. The decoder rounds this down to a power of two, 2, which gives 2000x1500. The
            // exact scaling step below finishes the resize.
            val sample = if (w <= maxEdge && h <= maxEdge) 1
            else if (w > h) (w / maxEdge).coerceAtLeast(2) else (h / maxEdge).coerceAtLeast(2)
            contentResolver.openInputStream(uri)?.use { stream ->
                val decodeOpts = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
                val decoded = android.graphics.BitmapFactory.decodeStream(stream, null, decodeOpts) ?: return@use ByteArray(0)
                var bmp = decoded
                try {
                    if (bmp.width > maxEdge || bmp.height > maxEdge) {
                        // Continuing the example, the scale is 1280/2000 = 0.64, which gives
                        // 1280x960. coerceAtLeast(1) keeps very thin images from reaching zero
                        // width or height.
                        val scale = (maxEdge.toFloat() / max(bmp.width, bmp.height)).coerceAtMost(1f)
                        val sw = (bmp.width * scale).toInt().coerceAtLeast(1)
                        val sh = (bmp.height * scale).toInt().coerceAtLeast(1)
                        val scaled = android.graphics.Bitmap.createScaledBitmap(bmp, sw, sh, true)
                        bmp.recycle()
                        bmp = scaled
                    }
                    val out = java.io.ByteArrayOutputStream()
                    // The bitmap is re-encoded as JPEG at quality 85, whatever the source format
                    // was.
                    bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
                    out.toByteArray()
                } finally {
                    // The finally block frees the bitmap whether or not compress succeeds.
                    bmp.recycle()
                }
            } ?: ByteArray(0)
        } catch (e: Exception) {
            ByteArray(0)
        }
    }

    companion object {
        /**
         * This key is public so callers can pass the token under it; getAccessToken hands the same
         * key to SessionTokenResolver.resolve.
         */
        const val EXTRA_ACCESS_TOKEN = "access_token"
        private const val DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm"
        /**
         * The STATE_ keys name the saved-state bundle entries written in onSaveInstanceState and
         * read back in onCreate.
         */
        private const val STATE_CAMERA_PHOTO_URI = "camera_photo_uri"
        private const val STATE_SELECTED_IMAGES = "selected_images"
        private const val STATE_START_TIME = "start_time"
        private const val STATE_END_TIME = "end_time"
        private const val STATE_UP_TO_TIME = "up_to_time"
        private const val STATE_PEOPLE_NUM = "people_num"
        private const val STATE_RANGE = "range"
    }
}
