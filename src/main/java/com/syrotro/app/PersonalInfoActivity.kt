/*
 * Shows and edits the profile of the user whose access token is resolved for this screen:
 * nickname, radius ID, signature, invitation code, region and avatar. On creation it loads the
 * profile through ApiService.requestGetUserInfo and fills each row. Tapping a row opens an editor
 * activity, and that row's result launcher writes the returned value back into the row. Region and
 * avatar changes are also sent to the server from here; the avatar goes through a pick, a crop, a
 * JPEG re-encode and an upload first. The nickname is returned to the caller on exit, and a
 * one-shot flag stops a freshly edited nickname from being overwritten by a profile response that
 * arrives later.
 */
package com.syrotro.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.syrotro.app.databinding.ActivityPersonalInfoBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.AppToast
import com.syrotro.app.utils.AvatarCropHelper
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.google.gson.Gson
import com.google.gson.JsonObject

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class PersonalInfoActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any row listener or launcher callback can run; the launchers and
     * coroutines below read it without checks.
     */
    private lateinit var binding: ActivityPersonalInfoBinding
    /**
     * Value view of the name row, cached in onCreate. While it is null, applyNicknameToUi still
     * records the name but skips the text update.
     */
    private var tvNameValue: TextView? = null
    /**
     * Nickname last known to this screen. It is sent to EditNameActivity as the starting value and
     * returned to the caller by setResultWithNicknameAndFinish.
     */
    private var currentNickname: String = ""
    /** 从本页编辑名字保存后为 true，用于 getUserInfo 返回时不覆盖已显示的昵称 */
    private var nicknameJustEditedByUser: Boolean = false
    /**
     * Region state. It is seeded from the profile response, replaced by SetRegionActivity's
     * result, passed back to that activity on the next open, and sent by submitRegionUpdate.
     * Country defaults to 1 here and in parseAndFill.
     */
    private var currentCountry: Int = 1
    /**
     * Replaced only by a non-blank code, both in the region result and in the profile response, so
     * this starting value stays until one arrives.
     */
    private var currentCountryCode: String = "784"
    private var currentProvinceCode: String = ""
    private var currentProvinceName: String = ""
    private var currentAreaCode: String = ""
    private var currentAreaName: String = ""

    /**
     * Resolved again on every read rather than stored. Each request and editor launch gets
     * whatever SessionTokenResolver returns at that moment for this activity and key.
     */
    private val accessToken: String
        get() = SessionTokenResolver.resolve(this, PersonalInfoActivity.EXTRA_ACCESS_TOKEN)

    /**
     * Launchers are registered as field initializers because the Activity Result API requires
     * registration before the activity is started.
     */
    private val editNameLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        LogCollector.addLog("PersonalInfo", "editName 回调 resultCode=${result.resultCode}, data=${result.data}", LogCollector.LogLevel.DEBUG)
        // A cancelled edit leaves the name untouched.
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val nickname = result.data?.getStringExtra("nickname")
        LogCollector.addLog("PersonalInfo", "editName 回调 nickname from intent=$nickname", LogCollector.LogLevel.DEBUG)
        // post runs the update as a later UI-thread message instead of inside the result callback;
        // applyNicknameToUi ignores a null or empty name.
        binding.root.post { applyNicknameToUi(nickname) }
    }

    private val editRadiusIdLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val radiusId = result.data?.getStringExtra("radius_id")
        // A null or empty ID from the editor keeps the old display.
        if (!radiusId.isNullOrEmpty()) {
            findViewById<View>(R.id.rowRadiusId).findViewById<TextView>(R.id.tvRowValue).text = radiusId
        }
    }

    private val editSignatureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val signature = result.data?.getStringExtra("signature")
        // Unlike the radius ID and invitation code rows, a missing signature clears this row to
        // empty.
        findViewById<View>(R.id.rowSignature).findViewById<TextView>(R.id.tvRowValue).text = signature ?: ""
    }

    private val updateInvitationCodeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val newCode = result.data?.getStringExtra("new_invitation_code")
        if (!newCode.isNullOrEmpty()) {
            findViewById<View>(R.id.rowInviteCode).findViewById<TextView>(R.id.tvRowValue).text = newCode
        }
    }

    private val setRegionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // Missing province or area extras reset those fields to empty. A missing country keeps the
        // current value through the getIntExtra default.
        val data = result.data ?: return@registerForActivityResult
        val regionText = data.getStringExtra("region_text") ?: ""
        currentCountry = data.getIntExtra("country", currentCountry)
        val code = data.getStringExtra("country_code") ?: ""
        if (code.isNotBlank()) currentCountryCode = code
        currentProvinceCode = data.getStringExtra("province") ?: ""
        currentProvinceName = data.getStringExtra("province_name") ?: ""
        currentAreaCode = data.getStringExtra("area") ?: ""
        currentAreaName = data.getStringExtra("area_name") ?: ""
        findViewById<View>(R.id.rowRegion).findViewById<TextView>(R.id.tvRowValue).text = regionText
        // The row text is changed before the server update is sent, so the row shows the new
        // region even if the request later fails.
        submitRegionUpdate()
    }

    /** 从相册选择头像（GetContent 返回 content URI） */
    private val pickAvatarLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        val ctx = this@PersonalInfoActivity
        // Picked content is copied first; a null copy ends the flow with a toast and no crop.
        val cacheUri = AvatarCropHelper.copyToCache(ctx, uri)
        if (cacheUri == null) {
            Toast.makeText(ctx, "图片读取失败，请重试", Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }
        cropAvatarLauncher.launch(AvatarCropActivity.createIntent(ctx, cacheUri))
    }

    private val cropAvatarLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val croppedUri = AvatarCropActivity.resultUri(result.data) ?: return@registerForActivityResult
        // The upload runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // mid-upload.
        lifecycleScope.launch { uploadAndUpdateAvatar(croppedUri) }
    }

    companion object {
        /**
         * Key under which the token is passed to every editor activity, and the key given to
         * SessionTokenResolver.
         */
        const val EXTRA_ACCESS_TOKEN = "access_token"
        /**
         * Result extra that carries currentNickname back to the caller.
         */
        const val EXTRA_RETURN_NICKNAME = "return_nickname"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPersonalInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.root.setBackgroundColor(getColor(R.color.white))
        binding.toolbar.viewToolbarDivider.visibility = View.GONE
        tvNameValue = findViewById<View>(R.id.rowName).findViewById<TextView>(R.id.tvRowValue)
        binding.toolbar.tvToolbarTitle.text = "个人信息"
        // Toolbar back and system back both go through setResultWithNicknameAndFinish, so the
        // caller receives RESULT_OK with the nickname either way.
        binding.toolbar.btnBack.setOnClickListener { setResultWithNicknameAndFinish() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { setResultWithNicknameAndFinish() }
        })

        // Each row opens its editor with the token and the value it currently shows, read from the
        // row's tvRowValue.
        findViewById<View>(R.id.rowName).setOnClickListener {
            editNameLauncher.launch(Intent(this, EditNameActivity::class.java).apply {
                putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                putExtra("nickname", currentNickname)
            })
        }
        findViewById<View>(R.id.rowRadiusId).setOnClickListener {
            val currentRadiusId = findViewById<View>(R.id.rowRadiusId).findViewById<TextView>(R.id.tvRowValue).text?.toString() ?: ""
            editRadiusIdLauncher.launch(Intent(this, EditRadiusIdActivity::class.java).apply {
                putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                putExtra("radius_id", currentRadiusId)
            })
        }
        findViewById<View>(R.id.rowSignature).setOnClickListener {
            val currentSignature = findViewById<View>(R.id.rowSignature).findViewById<TextView>(R.id.tvRowValue).text?.toString() ?: ""
            editSignatureLauncher.launch(Intent(this, EditSignatureActivity::class.java).apply {
                putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                putExtra("signature", currentSignature)
            })
        }
        findViewById<View>(R.id.rowInviteCode).setOnClickListener {
            val currentCode = findViewById<View>(R.id.rowInviteCode).findViewById<TextView>(R.id.tvRowValue).text?.toString() ?: ""
            updateInvitationCodeLauncher.launch(Intent(this, UpdateInvitationCodeActivity::class.java).apply {
                putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                putExtra("invitation_code", currentCode)
            })
        }
        findViewById<View>(R.id.rowRegion).setOnClickListener {
            val currentRegion = findViewById<View>(R.id.rowRegion).findViewById<TextView>(R.id.tvRowValue).text?.toString() ?: ""
            setRegionLauncher.launch(Intent(this, SetRegionActivity::class.java).apply {
                putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                putExtra("current_region", currentRegion)
                putExtra("country", currentCountry)
                putExtra("country_code", currentCountryCode)
                putExtra("province", currentProvinceCode)
                putExtra("province_name", currentProvinceName)
                putExtra("area", currentAreaCode)
                putExtra("area_name", currentAreaName)
            })
        }

        // The avatar and its edit badge start the same picker, filtered to any image MIME type.
        binding.ivAvatar.setOnClickListener { pickAvatarLauncher.launch("image/*") }
        binding.ivAvatarEdit.setOnClickListener { pickAvatarLauncher.launch("image/*") }

        // Labels are set before the request starts, so the rows are labelled while their values
        // load.
        setRowLabels()
        fetchAndFillUserInfo()
    }

    override fun onResume() {
        super.onResume()
        // EditNameActivity.lastEditedNickname is a shared static value. Reading and nulling it
        // here applies each saved name only once, alongside the result launcher path.
        val editedName = EditNameActivity.lastEditedNickname
        LogCollector.addLog("PersonalInfo", "onResume lastEditedNickname=$editedName", LogCollector.LogLevel.DEBUG)
        if (!editedName.isNullOrEmpty()) {
            EditNameActivity.lastEditedNickname = null
            binding.root.post {
                applyNicknameToUi(editedName)
            }
        }
    }

    private fun setResultWithNicknameAndFinish() {
        // RESULT_OK is set even when nothing changed, and the nickname may be empty if the profile
        // never loaded.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_RETURN_NICKNAME, currentNickname))
        finish()
    }

    private fun applyNicknameToUi(nickname: String?) {
        if (nickname.isNullOrEmpty()) return
        currentNickname = nickname
        // The flag makes the next parseAndFill keep this name instead of the server's, and that
        // one call consumes it.
        nicknameJustEditedByUser = true  // 名字由本页保存，之后 getUserInfo 返回时不再用接口数据覆盖
        tvNameValue?.let {
            it.text = nickname
            LogCollector.addLog("PersonalInfo", "已更新名字显示: $nickname", LogCollector.LogLevel.INFO)
        }
    }

    /**
     * The name row keeps the layout's text size; the other four value views are set to 14sp.
     */
    private fun setRowLabels() {
        findViewById<View>(R.id.rowName).findViewById<TextView>(R.id.tvRowLabel).text = "名字"
        findViewById<View>(R.id.rowRadiusId).findViewById<TextView>(R.id.tvRowLabel).text = "半径号"
        findViewById<View>(R.id.rowRadiusId).findViewById<TextView>(R.id.tvRowValue).textSize = 14f
        findViewById<View>(R.id.rowSignature).findViewById<TextView>(R.id.tvRowLabel).text = "签名"
        findViewById<View>(R.id.rowSignature).findViewById<TextView>(R.id.tvRowValue).textSize = 14f
        findViewById<View>(R.id.rowInviteCode).findViewById<TextView>(R.id.tvRowLabel).text = "邀请码"
        findViewById<View>(R.id.rowInviteCode).findViewById<TextView>(R.id.tvRowValue).textSize = 14f
        findViewById<View>(R.id.rowRegion).findViewById<TextView>(R.id.tvRowLabel).text = "地区"
        findViewById<View>(R.id.rowRegion).findViewById<TextView>(R.id.tvRowValue).textSize = 14f
    }

    private fun fetchAndFillUserInfo() {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { ApiService.requestGetUserInfo(accessToken) }
            // A response is used only when code is non-negative and decryptedData is non-empty.
            // Otherwise the rows keep their current text and only a warning is logged.
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                parseAndFill(result.decryptedData)
            } else {
                LogCollector.addLog("PersonalInfo", "getUserInfo 未成功: code=${result.code}", LogCollector.LogLevel.WARN)
            }
        }
    }

    private fun parseAndFill(decryptedJson: String) {
        try {
            var obj = Gson().fromJson(decryptedJson, JsonObject::class.java)
            // The profile is accepted either at top level or wrapped in a "data" object, so
            // {"data":{"nickname":"A"}} and {"nickname":"A"} fill the row the same way.
            if (obj.has("data") && obj.get("data").isJsonObject) obj = obj.getAsJsonObject("data")
            val nickname: String? = obj.get("nickname")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            val justEdited = nicknameJustEditedByUser
            // The flag is read and reset in one step. When it is set, currentNickname and the name
            // row stay as applyNicknameToUi left them; otherwise both take the server value, or
            // empty.
            if (justEdited) nicknameJustEditedByUser = false else currentNickname = nickname ?: ""
            // In each fallback chain, the first key present as a JSON primitive wins: uNumber over
            // radiusId, and personalitySign over signature over bio.
            val radiusId: String? = obj.get("uNumber")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                ?: obj.get("radiusId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            // Takes invitationCode, else inviteCode, skipping JSON nulls. A number such as 123456
            // becomes "123456", a string is used as is, and an object or array keeps its JSON
            // text.
            val inviteCode: String? = (obj.get("invitationCode")?.takeUnless { it.isJsonNull } ?: obj.get("inviteCode")?.takeUnless { it.isJsonNull })?.let { el ->
                when {
                    el.isJsonPrimitive -> if (el.asJsonPrimitive.isNumber) el.asJsonPrimitive.asNumber.toString() else el.asJsonPrimitive.asString
                    else -> el.toString()
                }
            }
            val signature: String? = obj.get("personalitySign")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                ?: obj.get("signature")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                ?: obj.get("bio")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            // asInt throws on a non-numeric primitive. That jumps to the catch before any row is
            // written, so only currentNickname and the flag have changed.
            val country: Int = obj.get("country")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt ?: 1
            val countryCode: String = obj.get("countryCode")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString ?: ""
            val province: String = obj.get("province")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString ?: ""
            val area: String = obj.get("area")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString ?: ""
            val provinceName: String = obj.get("provinceName")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString ?: ""
            val areaName: String = obj.get("areaName")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString ?: ""
            if (!justEdited) {
                val nameView = tvNameValue ?: findViewById<View>(R.id.rowName).findViewById<TextView>(R.id.tvRowValue)
                nameView.text = nickname ?: ""
            }
            findViewById<View>(R.id.rowRadiusId).findViewById<TextView>(R.id.tvRowValue).text = radiusId ?: ""
            findViewById<View>(R.id.rowSignature).findViewById<TextView>(R.id.tvRowValue).text = signature ?: ""
            findViewById<View>(R.id.rowInviteCode).findViewById<TextView>(R.id.tvRowValue).text = inviteCode ?: ""
            currentCountry = country
            // A blank countryCode keeps the previous code, while the other region fields are
            // replaced even when empty.
            currentCountryCode = countryCode.ifBlank { currentCountryCode }
            currentProvinceCode = province
            currentAreaCode = area
            currentProvinceName = provinceName
            currentAreaName = areaName
            // Only non-blank names are joined, with a space: province "A" and area "" give "A",
            // and two blanks clear the row.
            val regionText = listOf(provinceName, areaName).filter { it.isNotBlank() }.joinToString(" ")
            findViewById<View>(R.id.rowRegion).findViewById<TextView>(R.id.tvRowValue).text = regionText

            // 头像：取 profilePicture 或 avatar，加载失败则忽略
            val avatarUrl = obj.get("profilePicture")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                ?: obj.get("avatar")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            // With no URL the avatar view keeps whatever it already shows.
            if (!avatarUrl.isNullOrEmpty()) {
                loadAvatar(avatarUrl)
            }
        } catch (e: Exception) {
            // Any parse or type error ends here; fields assigned before the failure keep their new
            // values.
            LogCollector.addLog("PersonalInfo", "解析用户信息异常: ${e.message}", LogCollector.LogLevel.ERROR)
        }
    }

    private fun submitRegionUpdate() {
        // Without a token nothing is sent and the user is asked to log in.
        if (accessToken.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show(); return
        }
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Sends the current region fields with 3 as the first argument. The values are
                // read when the block runs on the IO dispatcher.
                ApiService.requestUpdateUser(3, country = currentCountry, province = currentProvinceCode, area = currentAreaCode, countryCode = currentCountryCode, accessToken = accessToken)
            }
            // A non-negative code counts as success, as elsewhere. On failure the server message
            // is shown, and the row keeps the new text.
            if (result.code >= 0) {
                AppToast.show(binding.root, "地区已更新")
            } else {
                Toast.makeText(this@PersonalInfoActivity, "地区更新失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadAvatar(url: String) {
        lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) {
                try {
                    // A new client with 10-second connect and read timeouts is built for each
                    // call.
                    val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
                    val resp = client.newCall(Request.Builder().url(url).build()).execute()
                    // A missing body, a network error or bytes that do not decode all yield null,
                    // and the current avatar stays.
                    val bytes = resp.body?.bytes() ?: return@withContext null
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } catch (_: Exception) { null }
            }
            if (bmp != null) {
                binding.ivAvatar.setImageBitmap(bmp)
                // The background is cleared only once a real image is shown.
                binding.ivAvatar.background = null
            }
        }
    }

    /**
     * 将图片转为 JPEG 字节上传，拿到 URL 后调用 requestUpdateUser(type=5) 更新头像。
     */
    private suspend fun uploadAndUpdateAvatar(uri: Uri) {
        if (accessToken.isNullOrEmpty()) {
            Toast.makeText(this@PersonalInfoActivity, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        // Every exit path below cancels this toast before showing its own message.
        val progressToast = Toast.makeText(this@PersonalInfoActivity, "头像上传中...", Toast.LENGTH_SHORT)
        progressToast.show()

        val imageBytes = withContext(Dispatchers.IO) { uriToJpegBytes(uri) }
        // Empty bytes from uriToJpegBytes mean the image could not be read or decoded.
        if (imageBytes.isEmpty()) {
            progressToast.cancel()
            Toast.makeText(this@PersonalInfoActivity, "头像处理失败，请重试", Toast.LENGTH_SHORT).show()
            return
        }

        val uploadResult = withContext(Dispatchers.IO) {
            // The current millisecond time makes the file name differ per upload.
            ApiService.requestCommonUpload(imageBytes, "avatar_${System.currentTimeMillis()}.jpg", "image/jpeg", accessToken)
        }
        val uploadedUrl = ApiService.getUploadedUrl(uploadResult) ?: ""
        // Fails when the code is negative or no URL can be taken from the result.
        if (uploadResult.code < 0 || uploadedUrl.isBlank()) {
            progressToast.cancel()
            Toast.makeText(this@PersonalInfoActivity, "头像上传失败: ${uploadResult.message}", Toast.LENGTH_SHORT).show()
            return
        }

        val updateResult = withContext(Dispatchers.IO) {
            ApiService.requestUpdateUser(type = 5, profilePicture = uploadedUrl, accessToken = accessToken)
        }
        progressToast.cancel()
        if (updateResult.code >= 0) {
            // The view is changed only after the profile update succeeds, and it shows the local
            // cropped image rather than downloading the uploaded URL.
            binding.ivAvatar.setImageURI(uri)
            binding.ivAvatar.background = null
            Toast.makeText(this@PersonalInfoActivity, "头像已更新", Toast.LENGTH_SHORT).show()
            LogCollector.addLog("PersonalInfo", "头像更新成功", LogCollector.LogLevel.SUCCESS)
        } else {
            Toast.makeText(this@PersonalInfoActivity, "头像更新失败: ${updateResult.message}", Toast.LENGTH_SHORT).show()
            LogCollector.addLog("PersonalInfo", "头像更新失败: ${updateResult.message}", LogCollector.LogLevel.ERROR)
        }
    }

    /**
     * 将 content URI 指向的图片转为 JPEG 字节（先下采样再缩放到不超过 1024）。
     */
    private fun uriToJpegBytes(uri: Uri): ByteArray {
        return try {
            // The first pass decodes bounds only, filling outWidth and outHeight without
            // allocating pixels. The stream is reopened for the real decode because this one is
            // consumed.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            val w = opts.outWidth; val h = opts.outHeight
            // Unreadable or non-image content leaves the bounds at zero or below, giving an empty
            // result.
            if (w <= 0 || h <= 0) return ByteArray(0)
            val maxDim = 1024
            // The sample size comes from the longer side and is at least 2 once over the limit.
            // For example, 1500x800 gives 1500/1024 = 1, raised to 2, so about 750x400; 900x900 is
            // decoded at full size.
            val inSampleSize = when {
                w <= maxDim && h <= maxDim -> 1
                w > h -> (w / maxDim).coerceAtLeast(2)
                else -> (h / maxDim).coerceAtLeast(2)
            }
            // A null stream falls through to the elvis below and yields an empty array.
            contentResolver.openInputStream(uri)?.use { stream ->
                val decodeOpts = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
                var bitmap = BitmapFactory.decodeStream(stream, null, decodeOpts) ?: return ByteArray(0)
                try {
                    // The decoded bitmap can still exceed 1024, so it is scaled to fit: 2000x1500
                    // gives scale 1024/2000 = 0.512 and 1024x768.
                    if (bitmap.width > maxDim || bitmap.height > maxDim) {
                        val scale = (maxDim / maxOf(bitmap.width, bitmap.height).toFloat()).coerceAtMost(1f)
                        val newW = (bitmap.width * scale).toInt().coerceAtLeast(1)
                        val newH = (bitmap.height * scale).toInt().coerceAtLeast(1)
                        val scaled = Bitmap.createScaledBitmap(bitmap, newW, newH, true)
                        // The original is recycled once the scaled copy exists. The finally block
                        // recycles whichever bitmap is current, after the JPEG bytes are taken.
                        bitmap.recycle()
                        bitmap = scaled
                    }
                    val baos = ByteArrayOutputStream()
                    // Re-encoded as JPEG at quality 85, whatever the source format.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
                    baos.toByteArray()
                } finally {
                    bitmap.recycle()
                }
            } ?: ByteArray(0)
        } catch (_: Exception) { ByteArray(0) }
    }
}
