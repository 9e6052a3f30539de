/*
 * Runs the profile-completion screen shown after login, collecting a nickname, a signature, an
 * avatar and a region, then submitting them. An avatar is picked, copied to the cache, cropped in
 * AvatarCropActivity, and the cropped Uri is kept in a field. A region comes back from
 * SetRegionActivity as codes and names stored in the selected* fields. On submit, any avatar is
 * shrunk to JPEG and uploaded first, and its URL goes out with the other fields. On success,
 * MainHubActivity opens with the login extras this screen received, and this screen finishes.
 */
package com.syrotro.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.AvatarCropHelper
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Region and avatar state lives only in these fields, written by the launcher callbacks and read
 * when submitting, so nothing survives if the activity is recreated.
 */
class CompleteProfileActivity : AppCompatActivity() {
    private var selectedAvatarUri: Uri? = null
    private var selectedCountry: Int = 1
    private var selectedCountryCode: String = "156"
    private var selectedProvinceCode: String = ""
    private var selectedProvinceName: String = ""
    private var selectedAreaCode: String = ""
    private var selectedAreaName: String = ""

    /**
     * Resolves the token from the login_data extra on every call rather than caching it, so the
     * region request, the upload and the profile request each resolve it separately.
     */
    private fun getAccessToken(): String {
        return SessionTokenResolver.resolveFromLoginDataJson(this, intent.getStringExtra("login_data"))
    }

    /**
     * Registered as a property initializer so registration happens before the activity starts. The
     * lambda reads cropAvatarLauncher only when a result arrives, after every property is
     * initialized.
     */
    private val pickAvatar: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri ?: return@registerForActivityResult
        // The picked content Uri is copied into the cache before cropping; a null copy stops the
        // flow with a toast and leaves the previous avatar untouched.
        val cache = AvatarCropHelper.copyToCache(this, uri)
        if (cache == null) {
            Toast.makeText(this, "图片读取失败，请重试", Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }
        cropAvatarLauncher.launch(AvatarCropActivity.createIntent(this, cache))
    }

    private val cropAvatarLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val croppedUri = AvatarCropActivity.resultUri(result.data) ?: return@registerForActivityResult
        selectedAvatarUri = croppedUri
        findViewById<ImageView>(R.id.ivAvatar).setImageURI(croppedUri)
    }

    private val setRegionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val data = result.data ?: return@registerForActivityResult
        // A missing country extra keeps the previous value, as does a blank country code below.
        // The province and area fields are instead reset to empty when their extras are absent.
        selectedCountry = data.getIntExtra("country", selectedCountry)
        val countryCode = data.getStringExtra("country_code") ?: ""
        if (countryCode.isNotBlank()) {
            selectedCountryCode = countryCode
        }
        selectedProvinceCode = data.getStringExtra("province") ?: ""
        selectedProvinceName = data.getStringExtra("province_name") ?: ""
        selectedAreaCode = data.getStringExtra("area") ?: ""
        selectedAreaName = data.getStringExtra("area_name") ?: ""
        val text = data.getStringExtra("region_text") ?: ""
        findViewById<TextView>(R.id.tvRegionValue).text = text
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete_profile)

        setupCounters()

        findViewById<View>(R.id.avatarContainer).setOnClickListener {
            pickAvatar.launch("image/*")
        }

        findViewById<View>(R.id.rowRegion).setOnClickListener {
            openRegionSelector()
        }

        findViewById<View>(R.id.btnComplete).setOnClickListener {
            submitImproveInfo()
        }
    }

    private fun setupCounters() {
        val nicknameInput = findViewById<EditText>(R.id.etNickname)
        val signatureInput = findViewById<EditText>(R.id.etSignature)
        val nicknameCount = findViewById<TextView>(R.id.tvNicknameCount)
        val signatureCount = findViewById<TextView>(R.id.tvSignatureCount)
        // The counters show the trimmed-nothing raw length against 24 and 18; they stay at their
        // layout text until the first edit and do not limit input themselves.
        nicknameInput.addTextChangedListener(simpleWatcher { nicknameCount.text = "${it.length}/24" })
        signatureInput.addTextChangedListener(simpleWatcher { signatureCount.text = "${it.length}/18" })
    }

    private fun openRegionSelector() {
        // The shown region text and all current codes are passed along so the selector can start
        // from the present choice.
        val currentRegion = findViewById<TextView>(R.id.tvRegionValue).text?.toString().orEmpty()
        val intent = Intent(this, SetRegionActivity::class.java).apply {
            putExtra("access_token", getAccessToken())
            putExtra("current_region", currentRegion)
            putExtra("country", selectedCountry)
            putExtra("country_code", selectedCountryCode)
            putExtra("province", selectedProvinceCode)
            putExtra("province_name", selectedProvinceName)
            putExtra("area", selectedAreaCode)
            putExtra("area_name", selectedAreaName)
        }
        setRegionLauncher.launch(intent)
    }

    private fun submitImproveInfo() {
        // Inputs and the avatar Uri are read before the coroutine starts, so a new pick during
        // submission does not change this request.
        val nickname = findViewById<EditText>(R.id.etNickname).text?.toString()?.trim().orEmpty()
        val signature = findViewById<EditText>(R.id.etSignature).text?.toString()?.trim().orEmpty()
        val avatarUri = selectedAvatarUri
        lifecycleScope.launch {
            // The button stays disabled while the request runs to block repeat submissions; each
            // failure return below and the final step re-enable it.
            findViewById<View>(R.id.btnComplete).isEnabled = false
            val loading = Toast.makeText(this@CompleteProfileActivity, "提交中...", Toast.LENGTH_SHORT)
            loading.show()
            var avatarUrl = ""
            if (avatarUri != null) {
                // Decoding and compression run on the IO dispatcher; an empty array is
                // uriToJpegBytes' failure signal.
                val data = withContext(Dispatchers.IO) { uriToJpegBytes(avatarUri) }
                if (data.isEmpty()) {
                    loading.cancel()
                    findViewById<View>(R.id.btnComplete).isEnabled = true
                    Toast.makeText(this@CompleteProfileActivity, "头像处理失败，请重试", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                val uploadResult = ApiService.requestCommonUpload(
                    data,
                    "avatar_${System.currentTimeMillis()}.jpg",
                    "image/jpeg",
                    getAccessToken()
                )
                avatarUrl = ApiService.getUploadedUrl(uploadResult).orEmpty()
                // The upload counts as failed when the code is negative or no URL could be read,
                // even if the other check passed.
                if (uploadResult.code < 0 || avatarUrl.isBlank()) {
                    loading.cancel()
                    findViewById<View>(R.id.btnComplete).isEnabled = true
                    Toast.makeText(this@CompleteProfileActivity, "头像上传失败: ${uploadResult.message}", Toast.LENGTH_SHORT).show()
                    return@launch
                }
            }
            // With no avatar picked, avatarUrl is still empty here and is sent as is.
            val improveResult = ApiService.requestImprovePersonalInformation(
                nickname,
                signature,
                selectedCountry,
                selectedProvinceCode,
                selectedAreaCode,
                selectedCountryCode,
                avatarUrl,
                getAccessToken()
            )
            loading.cancel()
            findViewById<View>(R.id.btnComplete).isEnabled = true
            // Non-negative codes count as success; only failures are logged through LogCollector.
            if (improveResult.code >= 0) {
                Toast.makeText(this@CompleteProfileActivity, "完善信息成功", Toast.LENGTH_SHORT).show()
                val mainIntent = Intent(this@CompleteProfileActivity, MainHubActivity::class.java).apply {
                    // login_code falls back to 1 when the extra is absent; the other login extras
                    // are forwarded as received, nulls included.
                    putExtra("login_code", intent.getIntExtra("login_code", 1))
                    putExtra("login_message", intent.getStringExtra("login_message"))
                    putExtra("login_request_id", intent.getStringExtra("login_request_id"))
                    putExtra("login_data", intent.getStringExtra("login_data"))
                }
                startActivity(mainIntent)
                finish()
            } else {
                LogCollector.addLog("CompleteProfile", "完善信息失败: code=${improveResult.code}, message=${improveResult.message}", LogCollector.LogLevel.ERROR)
                Toast.makeText(this@CompleteProfileActivity, "完善失败: ${improveResult.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Decodes the image downscaled to at most 1024px on its longer side and encodes it as JPEG; empty on failure.
    internal fun uriToJpegBytes(uri: Uri): ByteArray {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This pass reads only the dimensions; if the stream cannot be opened they stay
            // non-positive and the next check returns empty.
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val srcWidth = bounds.outWidth
            val srcHeight = bounds.outHeight
            if (srcWidth <= 0 || srcHeight <= 0) return ByteArray(0)
            // The factor is at least 2 once either side exceeds 1024. For 1500x800, 1500/1024 is
            // 1, raised to 2, giving about 750x400. For 4000x3000 it is 3, and the decoder may
            // honor a smaller factor, which is why the size is checked again after decoding.
            val sampleSize = when {
                srcWidth <= 1024 && srcHeight <= 1024 -> 1
                srcWidth > srcHeight -> (srcWidth / 1024).coerceAtLeast(2)
                else -> (srcHeight / 1024).coerceAtLeast(2)
            }
            // The stream is reopened because the bounds pass has already consumed and closed the
            // first one.
            val input = contentResolver.openInputStream(uri) ?: return ByteArray(0)
            val bitmap = input.use { stream ->
                BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            } ?: return ByteArray(0)
            val resized = if (bitmap.width > 1024 || bitmap.height > 1024) {
                // For a decoded 2000x1500 bitmap, scale is 1024/2000 = 0.512, giving 1024x768 and
                // keeping the aspect ratio.
                val scale = (1024f / maxOf(bitmap.width, bitmap.height)).coerceAtMost(1f)
                val targetW = (bitmap.width * scale).toInt().coerceAtLeast(1)
                val targetH = (bitmap.height * scale).toInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true)
                // The full-size bitmap is freed as soon as the scaled copy exists, so both are not
                // held during compression.
                bitmap.recycle()
                scaled
            } else {
                bitmap
            }
            try {
                val out = ByteArrayOutputStream()
                resized.compress(Bitmap.CompressFormat.JPEG, 85, out)
                out.toByteArray()
            } finally {
                resized.recycle()
            }
        } catch (e: Exception) {
            // Any exception, including an unreadable Uri, yields an empty array, which
            // submitImproveInfo reports as an avatar processing failure.
            ByteArray(0)
        }
    }

    /**
     * Only afterTextChanged forwards the text, with a null Editable passed on as an empty string;
     * the other two callbacks do nothing.
     */
    private fun simpleWatcher(afterChanged: (String) -> Unit): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                afterChanged(s?.toString().orEmpty())
            }
        }
    }
}
