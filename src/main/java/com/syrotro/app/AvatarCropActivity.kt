/*
 * Lets the user crop a chosen image to a square and hands the saved crop's URI back to the caller.
 * Callers build the launch intent with createIntent and read the answer with resultUri. onCreate
 * sets up the toolbar, leaves at once if the source URI is missing, sets up a fixed 1:1 crop view
 * and loads the image asynchronously. confirmCrop starts an async crop into a new cache file, and
 * the crop-complete listener either returns RESULT_OK with the output URI or shows an error and
 * stays open. The cropping flag and the disabled confirm button keep just one crop running at a
 * time.
 */
package com.syrotro.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.canhub.cropper.CropImageView
import com.syrotro.app.databinding.ActivityAvatarCropBinding
import com.syrotro.app.utils.LogCollector
import java.io.File

/**
 * 头像裁剪页。
 */
class AvatarCropActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SOURCE_URI = "source_uri"
        const val EXTRA_RESULT_URI = "result_uri"

        /**
         * The source URI travels as a string extra, and the read-grant flag lets this activity
         * open a content URI that the caller holds.
         */
        fun createIntent(context: Context, sourceUri: Uri): Intent =
            Intent(context, AvatarCropActivity::class.java).apply {
                putExtra(EXTRA_SOURCE_URI, sourceUri.toString())
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

        /**
         * Gives null when data is null or the extra is missing or blank, so a crop that was backed
         * out of yields null rather than an empty Uri.
         */
        fun resultUri(data: Intent?): Uri? =
            data?.getStringExtra(EXTRA_RESULT_URI).orEmpty().takeIf { it.isNotBlank() }?.let(Uri::parse)
    }

    private lateinit var binding: ActivityAvatarCropBinding
    /**
     * Set by confirmCrop and cleared by the crop-complete listener, so repeated taps while a crop
     * is running are ignored.
     */
    private var cropping = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAvatarCropBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.root.setBackgroundColor(getColor(R.color.white))
        binding.toolbar.tvToolbarTitle.text = "裁剪头像"
        binding.toolbar.btnConfirm.visibility = View.VISIBLE
        binding.toolbar.btnConfirm.text = "确定"
        binding.toolbar.btnBack.setOnClickListener { finish() }
        binding.toolbar.btnConfirm.setOnClickListener { confirmCrop() }

        // With no source extra the page finishes without calling setResult, so the caller gets the
        // default RESULT_CANCELED.
        val sourceUri = intent.getStringExtra(EXTRA_SOURCE_URI)?.let(Uri::parse)
        if (sourceUri == null) {
            Toast.makeText(this, "图片无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        binding.cropImageView.apply {
            // Together with setFixedAspectRatio below, this keeps the crop window square and stops
            // the user from changing its shape.
            setAspectRatio(1, 1)
            setFixedAspectRatio(true)
            guidelines = CropImageView.Guidelines.ON
            setOnCropImageCompleteListener { _, result ->
                cropping = false
                binding.toolbar.btnConfirm.isEnabled = true
                if (result.isSuccessful) {
                    val output = result.uriContent
                    // A result marked successful but carrying no URI is handled like a failure,
                    // and the page stays open.
                    if (output == null) {
                        Toast.makeText(this@AvatarCropActivity, "裁剪失败，请重试", Toast.LENGTH_SHORT).show()
                        return@setOnCropImageCompleteListener
                    }
                    setResult(
                        Activity.RESULT_OK,
                        Intent().putExtra(EXTRA_RESULT_URI, output.toString()),
                    )
                    finish()
                } else {
                    val error = result.error
                    val message = error?.message ?: "未知错误"
                    LogCollector.addLog("AvatarCrop", "裁剪失败: $message", LogCollector.LogLevel.ERROR)
                    Toast.makeText(this@AvatarCropActivity, "裁剪失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
            // Only a load error acts here and closes the page; a successful load (error null)
            // needs nothing more.
            setOnSetImageUriCompleteListener { _, _, error ->
                if (error != null) {
                    LogCollector.addLog(
                        "AvatarCrop",
                        "加载图片失败: ${error.message}",
                        LogCollector.LogLevel.ERROR,
                    )
                    Toast.makeText(this@AvatarCropActivity, "图片加载失败", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            setImageUriAsync(sourceUri)
        }
    }

    private fun confirmCrop() {
        if (cropping) return
        cropping = true
        binding.toolbar.btnConfirm.isEnabled = false
        // The timestamp gives every crop its own cache file, so an earlier output URI is never
        // overwritten.
        val outputFile = File(cacheDir, "avatar_cropped_${System.currentTimeMillis()}.jpg")
        val outputUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", outputFile)
        // The output is a JPEG at quality 90, sized to fit inside 1024 by 1024, so a 3000-pixel
        // square crop comes out at 1024 by 1024; it is written to outputUri and arrives at the
        // crop-complete listener.
        binding.cropImageView.croppedImageAsync(
            saveCompressFormat = Bitmap.CompressFormat.JPEG,
            saveCompressQuality = 90,
            reqWidth = 1024,
            reqHeight = 1024,
            options = CropImageView.RequestSizeOptions.RESIZE_INSIDE,
            customOutputUri = outputUri,
        )
    }
}
