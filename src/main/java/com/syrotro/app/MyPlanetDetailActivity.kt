/*
 * Shows the current user's planet membership, passed in as a serialized MyPlanetInfo extra, and
 * lets them act on it. onCreate reads that extra, fills the views in bindPlanetInfo and wires the
 * row, button and switch handlers in setupActions; without the extra the screen closes at once.
 * The two switches, the leave action and image loading each run an ApiService or OkHttp call on
 * the IO dispatcher inside lifecycleScope, then update views or show a toast back on the main
 * thread. The card-rules and leave-confirmation dialogs are held in fields, so only one of each is
 * open and both are dismissed in onDestroy.
 */
package com.syrotro.app

import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivityMyPlanetDetailBinding
import com.syrotro.app.databinding.DialogPlanetCardRulesBinding
import com.syrotro.app.databinding.DialogPlanetLeaveConfirmBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.planet.MyPlanetInfo
import com.syrotro.app.utils.LegalDocuments
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * 我的星球详情：展示星球名、星球号、入驻时长、星球移居卡；
 * 支持申请星球移居、星球图鉴、正在人格类型、展示人格类型、不看同星球这颗星球、离开当前星球。
 */
class MyPlanetDetailActivity : AppCompatActivity() {

    /**
     * These key names are used both to read this screen's intent and to fill the intents it starts
     * for the intro and membership screens.
     */
    companion object {
        const val EXTRA_PLANET_INFO = "planet_info"
        const val EXTRA_ACCESS_TOKEN = "access_token"
        private const val PLANET_TEST_URL = "https://planet-portal.example/planet/"
        private const val PLANET_HANDBOOK_URL = "https://planet-portal.example/planet/handbook"
    }

    /**
     * Set in onCreate before any other method touches the views.
     */
    private lateinit var binding: ActivityMyPlanetDetailBinding
    /**
     * Holds the info read in onCreate; the click handlers return early while it is null.
     */
    private var planetInfo: MyPlanetInfo? = null
    /**
     * True from the start of a quit request until its response arrives, so repeated taps on the
     * confirm button send only one request.
     */
    private var quitInProgress = false
    /**
     * Each holds the open dialog of its kind, or null; the dialog's own dismiss listener clears
     * it.
     */
    private var leaveConfirmDialog: Dialog? = null
    private var cardRulesDialog: Dialog? = null
    /**
     * Raised only while revertSwitch flips a switch back, so that switch's listener ignores the
     * change made by code instead of sending another request.
     */
    private var personalitySwitchUpdating = false
    private var noSeeSwitchUpdating = false

    /**
     * Resolves the token through SessionTokenResolver with the access-token extra key; callers
     * treat null differently: openPlanetTestPage stops, while the API calls pass it on unchanged.
     */
    private fun getAccessToken(): String? {
        return SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMyPlanetDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.root.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
        binding.toolbar.tvToolbarTitle.setTextColor(ContextCompat.getColor(this, R.color.mine_label))
        binding.toolbar.tvToolbarTitle.text = "我的星球"
        binding.toolbar.btnBack.setOnClickListener { finish() }

        // as? gives null both when the extra is absent and when it has another type; both cases
        // end the screen with a toast before any handler is wired.
        val info = intent.getSerializableExtra(EXTRA_PLANET_INFO) as? MyPlanetInfo
        if (info == null) {
            Toast.makeText(this, "星球信息缺失", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        planetInfo = info
        bindPlanetInfo(info)
        setupActions()
    }

    private fun bindPlanetInfo(info: MyPlanetInfo) {
        binding.tvPlanetTitle.text = info.displayPlanetTitle()
        binding.tvPersonalityName.text = info.personalityName.ifBlank { "—" }
        binding.tvResidenceDuration.text = info.residenceDuration.ifBlank { "—" }
        binding.tvPlanetChangeCard.text = "星球移居卡：${info.planetChangeCard}张"
        binding.ivPlanetImg.loadImage(info.planetImg)
        binding.ivPersonalityImg.loadImage(info.personalityImg)
        // 开关必须在加监听前同步状态，避免 setChecked 触发远端切换
        binding.switchShowType.setOnCheckedChangeListener(null)
        binding.switchHideSamePlanet.setOnCheckedChangeListener(null)
        binding.switchShowType.isChecked = info.showPersonalityChecked
        binding.switchHideSamePlanet.isChecked = info.hideSamePlanetChecked
        // Listeners are reattached only after both switches hold the server state, so the initial
        // values never reach requestPersonalityShow or requestPlanetNoSee.
        setupSwitchListeners()
        LogCollector.addLog(
            "MyPlanet",
            "已填充星球详情 name=${info.planetName}, number=${info.planetNumber}, duration=${info.residenceDuration}, cards=${info.planetChangeCard}, type=${info.personalityName}, isShowPersonality=${info.isShowPersonality}, noSee=${info.noSee}, residentNo=${info.residentNo}, hasPersonalityDesc=${info.personalityDescription != null}",
            LogCollector.LogLevel.INFO
        )
    }

    private fun setupActions() {
        binding.rowPlanet.setOnClickListener {
            openPlanetIntro()
        }
        binding.rowPersonality.setOnClickListener {
            openPersonalityIntro()
        }
        binding.btnViewCardRules.setOnClickListener {
            showCardRulesDialog()
        }
        binding.btnGoMigrate.setOnClickListener {
            openPlanetTestPage()
        }
        binding.btnViewEncyclopedia.setOnClickListener {
            LogCollector.addLog("MyPlanet", "打开星球图鉴 $PLANET_HANDBOOK_URL", LogCollector.LogLevel.INFO)
            LegalDocuments.openInBrowser(this, PLANET_HANDBOOK_URL)
        }
        binding.btnLeavePlanet.setOnClickListener {
            showLeaveConfirmDialog()
        }
        // Calling this again replaces the listeners set in bindPlanetInfo with equivalent ones, so
        // each switch still has a single listener.
        setupSwitchListeners()
    }

    /** 点击「正在星球」行：打开星球介绍页 */
    private fun openPlanetIntro() {
        val info = planetInfo ?: return
        val intent = Intent(this, PlanetIntroActivity::class.java)
        intent.putExtra(EXTRA_PLANET_INFO, info)
        startActivity(intent)
    }

    /** 点击「正在人格类型」行：打开人格介绍页 */
    private fun openPersonalityIntro() {
        val info = planetInfo ?: return
        val intent = Intent(this, PersonalityIntroActivity::class.java)
        intent.putExtra(EXTRA_PLANET_INFO, info)
        startActivity(intent)
    }

    /** 移居卡规则弹窗，可跳转购买会员 */
    private fun showCardRulesDialog() {
        // Dismissing any earlier instance first keeps at most one rules dialog on screen.
        cardRulesDialog?.dismiss()
        val b = DialogPlanetCardRulesBinding.inflate(LayoutInflater.from(this))
        val dialog = Dialog(this, R.style.Theme_EncryptionDemo_Dialog).apply {
            setContentView(b.root)
            setCancelable(true)
            setCanceledOnTouchOutside(true)
        }
        cardRulesDialog = dialog
        b.btnKnow.setOnClickListener { dialog.dismiss() }
        b.btnBuyMember.setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(this, MembershipActivity::class.java).apply {
                // The membership screen receives the token under the same extra key this screen
                // reads it from.
                putExtra(EXTRA_ACCESS_TOKEN, getAccessToken())
            })
        }
        // The identity check stops a late dismissal of an older dialog from clearing a field that
        // now points at a newer one.
        dialog.setOnDismissListener { if (cardRulesDialog === dialog) cardRulesDialog = null }
        dialog.show()
        applyCenteredDialogWindow(dialog)
    }

    /** 点击「离开当前星球」：弹出再次确认框，取消/确认离开 */
    private fun showLeaveConfirmDialog() {
        val info = planetInfo ?: return
        leaveConfirmDialog?.dismiss()
        val b = DialogPlanetLeaveConfirmBinding.inflate(LayoutInflater.from(this))
        val dialog = Dialog(this, R.style.Theme_EncryptionDemo_Dialog).apply {
            setContentView(b.root)
            setCancelable(true)
            setCanceledOnTouchOutside(true)
        }
        leaveConfirmDialog = dialog

        b.tvMessage.text = buildLeaveMessage(info)
        b.btnStay.setOnClickListener { dialog.dismiss() }
        b.btnLeave.setOnClickListener {
            dialog.dismiss()
            requestQuitPlanet()
        }
        // Same identity check as in the rules dialog, so only this dialog's own dismissal clears
        // the field.
        dialog.setOnDismissListener { if (leaveConfirmDialog === dialog) leaveConfirmDialog = null }
        dialog.show()
        applyCenteredDialogWindow(dialog)
    }

    /**
     * Builds the confirmation text with fallbacks: a blank name or number becomes "—" and a blank
     * duration becomes "0". A trailing "天" is stripped because the sentence adds its own, so
     * duration "12天" gives "12" followed by one "天", and duration "" gives "0".
     */
    private fun buildLeaveMessage(info: MyPlanetInfo): String {
        val planetName = info.planetName.trim().ifBlank { "—" }
        val planetNo = info.planetNumber.trim().ifBlank { "—" }
        val rawDuration = info.residenceDuration.trim().ifBlank { "0" }
        val daysOnly = rawDuration.removeSuffix("天")
        return "作为${planetName}星系的${planetNo}号星球的居民，你已经在这个星球上居住了${daysOnly}天，" +
            "离开此星球后，你可能将无法接收到${planetName}星系${planetNo}号星球居民的留言或者消息了。" +
            "离开星球后，重新入驻星球，需要消耗一张移居卡。"
    }

    private fun applyCenteredDialogWindow(dialog: Dialog) {
        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            // Width is 256 dp converted to pixels with the screen density, e.g. 768 px at density
            // 3.0; height follows the content.
            window.setLayout(
                (256 * resources.displayMetrics.density).toInt(),
                android.view.WindowManager.LayoutParams.WRAP_CONTENT
            )
            window.setGravity(android.view.Gravity.CENTER)
        }
    }

    /** 星球移居：打开星球测试页 */
    private fun openPlanetTestPage() {
        // Null and whitespace-only tokens both end up empty and stop here with a login-expired
        // toast.
        val token = getAccessToken()?.trim().orEmpty()
        if (token.isEmpty()) {
            Toast.makeText(this, "登录态失效，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }
        // The Uri builder encodes the token as the "token" query parameter; the log line below
        // records only the base address, not the built URI.
        val uri = Uri.parse(PLANET_TEST_URL).buildUpon()
            .appendQueryParameter("token", token)
            .build()
        LogCollector.addLog("MyPlanet", "打开星球测试页（移居） uri=$PLANET_TEST_URL", LogCollector.LogLevel.INFO)
        LegalDocuments.openInBrowser(this, uri.toString())
    }

    private fun requestQuitPlanet() {
        if (quitInProgress) return
        quitInProgress = true
        lifecycleScope.launch {
            LogCollector.addLog("MyPlanet", "quitPlanet 请求", LogCollector.LogLevel.INFO)
            val result = withContext(Dispatchers.IO) {
                ApiService.requestQuitPlanet(getAccessToken())
            }
            quitInProgress = false
            // The flag is cleared before this check so a later request is possible; if the
            // activity is finishing, the result is dropped without a toast.
            if (isFinishing) return@launch
            // A response counts as success when code is 1 or its result text equals "success" in
            // any letter case; both switch requests use the same test. On success the screen
            // closes.
            if (result.code == 1 || result.result.equals("success", ignoreCase = true)) {
                LogCollector.addLog("MyPlanet", "quitPlanet 成功", LogCollector.LogLevel.SUCCESS)
                Toast.makeText(this@MyPlanetDetailActivity, "已离开星球", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                LogCollector.addLog(
                    "MyPlanet",
                    "quitPlanet 失败 code=${result.code}, message=${result.message}",
                    LogCollector.LogLevel.WARN
                )
                // A blank server message falls back to a generic retry text.
                val msg = result.message.ifBlank { "离开失败，请稍后重试" }
                Toast.makeText(this@MyPlanetDetailActivity, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupSwitchListeners() {
        binding.switchShowType.setOnCheckedChangeListener { _, isChecked ->
            if (personalitySwitchUpdating) return@setOnCheckedChangeListener
            requestPersonalityShow(if (isChecked) 1 else 0, binding.switchShowType)
        }
        binding.switchHideSamePlanet.setOnCheckedChangeListener { _, isChecked ->
            if (noSeeSwitchUpdating) return@setOnCheckedChangeListener
            // The mapping is inverted here: a checked hide-same-planet switch sends noSee 0 and an
            // unchecked one sends 1, while the show-type switch sends 1 when checked.
            val noSee = if (isChecked) 0 else 1
            requestPlanetNoSee(noSee, binding.switchHideSamePlanet)
        }
    }

    private fun requestPersonalityShow(isShow: Int, switch: SwitchCompat) {
        lifecycleScope.launch {
            // The switch stays disabled while the request runs, so it cannot be toggled again
            // before the result is known; it is re-enabled whatever the outcome.
            switch.isEnabled = false
            LogCollector.addLog("MyPlanet", "personalityShow isShow=$isShow", LogCollector.LogLevel.INFO)
            val result = withContext(Dispatchers.IO) {
                ApiService.requestPersonalityShow(isShow, getAccessToken())
            }
            switch.isEnabled = true
            if (result.code == 1 || result.result.equals("success", ignoreCase = true)) {
                LogCollector.addLog("MyPlanet", "personalityShow 成功", LogCollector.LogLevel.SUCCESS)
            } else {
                LogCollector.addLog(
                    "MyPlanet",
                    "personalityShow 失败 code=${result.code}, message=${result.message}",
                    LogCollector.LogLevel.WARN
                )
                Toast.makeText(this@MyPlanetDetailActivity, result.message.ifBlank { "设置失败" }, Toast.LENGTH_SHORT).show()
                // On failure the switch returns to its state before the user's tap; the setter
                // lambda lets revertSwitch raise this switch's own guard flag.
                revertSwitch(switch) { personalitySwitchUpdating = it }
            }
        }
    }

    private fun requestPlanetNoSee(noSee: Int, switch: SwitchCompat) {
        lifecycleScope.launch {
            switch.isEnabled = false
            LogCollector.addLog("MyPlanet", "planetNoSee noSee=$noSee", LogCollector.LogLevel.INFO)
            val result = withContext(Dispatchers.IO) {
                ApiService.requestPlanetNoSee(noSee, getAccessToken())
            }
            switch.isEnabled = true
            if (result.code == 1 || result.result.equals("success", ignoreCase = true)) {
                LogCollector.addLog("MyPlanet", "planetNoSee 成功", LogCollector.LogLevel.SUCCESS)
            } else {
                LogCollector.addLog(
                    "MyPlanet",
                    "planetNoSee 失败 code=${result.code}, message=${result.message}",
                    LogCollector.LogLevel.WARN
                )
                Toast.makeText(this@MyPlanetDetailActivity, result.message.ifBlank { "设置失败" }, Toast.LENGTH_SHORT).show()
                // Same rollback as for the show-type switch, guarded by the no-see flag instead.
                revertSwitch(switch) { noSeeSwitchUpdating = it }
            }
        }
    }

    /**
     * Raises the guard, inverts the switch and lowers the guard again. Because setChecked calls
     * the listener synchronously, the listener runs while the flag is true and returns without a
     * request. Being inline lets the lambda assign the activity's field directly.
     */
    private inline fun revertSwitch(switch: SwitchCompat, setUpdating: (Boolean) -> Unit) {
        setUpdating(true)
        switch.isChecked = !switch.isChecked
        setUpdating(false)
    }

    private fun ImageView.loadImage(url: String) {
        // A blank URL clears the view at once instead of issuing a request.
        if (url.isBlank()) {
            this.setImageDrawable(null)
            return
        }
        lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                // Any exception while connecting, reading or decoding, and a missing body, all
                // produce null.
                try {
                    val client = OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build()
                    val request = Request.Builder().url(url).build()
                    val response = client.newCall(request).execute()
                    val body = response.body?.bytes() ?: return@withContext null
                    BitmapFactory.decodeByteArray(body, 0, body.size)
                } catch (_: Exception) { null }
            }
            // On null the view keeps whatever it showed before; the coroutine belongs to
            // lifecycleScope, so it is cancelled with the activity.
            bitmap?.let { this@loadImage.setImageBitmap(it) }
        }
    }

    override fun onDestroy() {
        // Dismissing both dialogs before destruction keeps them from outliving the activity's
        // window.
        cardRulesDialog?.dismiss()
        leaveConfirmDialog?.dismiss()
        super.onDestroy()
    }
}
