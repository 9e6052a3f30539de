/*
 * Drives the "我的" tab: a profile card (nickname, 半径号, invite code, avatar, experience duration)
 * plus menu rows that open other activities, each given the current access token. Each time the
 * fragment becomes visible, fetchUserInfo resets the card to placeholders, requests user info on
 * the IO dispatcher and hands the decrypted JSON to parseAndFillUserInfo. That method then fills
 * the views through updateUserInfo and loadAvatar. Parsed values are also kept in fields that
 * later click handlers read for copying and for opening the home page. The planet row makes its
 * own request and routes by the returned status.
 */
package com.syrotro.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.LogActivity
import com.syrotro.app.MembershipActivity
import com.syrotro.app.MyPlanetDetailActivity
import com.syrotro.app.MyPlanetJoinActivity
import com.syrotro.app.PersonalHomeActivity
import com.syrotro.app.PersonalInfoActivity
import com.syrotro.app.R
import com.syrotro.app.SettingsActivity
import com.syrotro.app.databinding.FragmentMineBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.planet.MyPlanetInfo
import com.syrotro.app.utils.CurrentUserContext
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.syrotro.app.utils.UserExperienceDurationFormatter
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.Serializable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class MineFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window, so async code must run on the view lifecycle scope or check _binding first.
     */
    private var _binding: FragmentMineBinding? = null
    private val binding get() = _binding!!

    /**
     * Clipboard sources for the copy buttons; they stay empty until a response supplies the value,
     * and copyText refuses to copy an empty value.
     */
    private var myRadiusId: String = ""
    private var myInviteCode: String = ""
    /**
     * -1 means no value was parsed yet. Both are reset at the start of every fetch and stay -1 if
     * the response lacks a usable id.
     */
    private var currentUserId: Long = -1L
    private var currentCircleId: Long = -1L
    /**
     * Load generation counter. Example: fetch A takes seq 1, and fetch B starts before A returns
     * and takes seq 2. A's late response sees 1 != 2 and is dropped, so only B fills the card.
     */
    private var userInfoLoadSeq: Int = 0

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * fragment is started. Only a RESULT_OK with a non-empty "return_nickname" extra changes the
     * card; any other result leaves it untouched until the next refetch.
     */
    private val personalInfoLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != android.app.Activity.RESULT_OK) return@registerForActivityResult
            val nickname = result.data?.getStringExtra("return_nickname")
            if (!nickname.isNullOrEmpty()) {
                binding.tvNickname.text = nickname
            }
        }

    /**
     * Resolved again on every call rather than cached, so each request and intent carries the
     * token current at that moment; it may be null and is passed along as is.
     */
    private fun currentAccessToken(): String? =
        SessionTokenResolver.resolve(requireContext())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentMineBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupMenuRows()

        // One shared action for three tap targets, routed through personalInfoLauncher so an
        // edited nickname comes back to this screen.
        val openPersonalInfo = {
            personalInfoLauncher.launch(
                Intent(requireContext(), PersonalInfoActivity::class.java).apply {
                    putExtra("access_token", currentAccessToken())
                }
            )
        }

        binding.userCard.setOnClickListener { openPersonalInfo() }
        binding.ivUserChevron.setOnClickListener { openPersonalInfo() }
        binding.radiusRow.setOnClickListener { openPersonalInfo() }

        binding.btnCopyRadiusId.setOnClickListener {
            copyText("半径号", myRadiusId)
        }

        binding.btnCopyInviteCode.setOnClickListener {
            copyText("邀请码", myInviteCode)
        }

        binding.itemSettings.root.setOnClickListener {
            startActivity(Intent(requireContext(), SettingsActivity::class.java).apply {
                putExtra("access_token", currentAccessToken())
            })
        }

        binding.itemHome.root.setOnClickListener {
            // currentUserId is cleared to -1 at the start of every fetch, so a tap while loading,
            // or after a response without userId, shows this toast instead.
            if (currentUserId < 0) {
                Toast.makeText(requireContext(), "请先登录或等待个人信息加载", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            startActivity(Intent(requireContext(), PersonalHomeActivity::class.java).apply {
                putExtra("user_id", currentUserId.toString())
                putExtra("access_token", currentAccessToken())
            })
        }

        binding.itemDuration.root.setOnClickListener {
            val intent = Intent(requireContext(), MembershipActivity::class.java)
            intent.putExtra("access_token", currentAccessToken())
            startActivity(intent)
        }

        binding.itemPlanet.root.setOnClickListener {
            openMyPlanet()
        }

        binding.itemLog.root.setOnClickListener {
            startActivity(Intent(requireContext(), LogActivity::class.java))
        }

        // Logs only whether a token exists, never the token text.
        LogCollector.addLog(
            "Mine",
            "进入「我的」页，带Token=${!currentAccessToken().isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
    }

    override fun onResume() {
        super.onResume()
        // onResume also fires while this fragment is hidden behind another tab; the check keeps
        // the request limited to the visible tab, and onHiddenChanged covers tab switches.
        if (!isHidden) {
            fetchUserInfo()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) fetchUserInfo()
    }

    /**
     * Only the duration row shows the right-hand value column, which fetchUserInfo and
     * parseAndFillUserInfo write. The log row is hidden entirely unless LogCollector is enabled.
     */
    private fun setupMenuRows() {
        binding.itemSettings.let { row ->
            row.ivMenuIcon.setImageResource(R.drawable.ic_mine_settings)
            row.tvMenuLabel.text = "设置"
            row.tvMenuValue.visibility = View.GONE
        }
        binding.itemHome.let { row ->
            row.ivMenuIcon.setImageResource(R.drawable.ic_mine_home)
            row.tvMenuLabel.text = "主页"
            row.tvMenuValue.visibility = View.GONE
        }
        binding.itemDuration.let { row ->
            row.ivMenuIcon.setImageResource(R.drawable.ic_mine_membership)
            row.tvMenuLabel.text = "体验时长"
            row.tvMenuValue.visibility = View.VISIBLE
        }
        binding.itemPlanet.let { row ->
            row.ivMenuIcon.setImageResource(R.drawable.ic_mine_planet)
            row.tvMenuLabel.text = "我的星球"
            row.tvMenuValue.visibility = View.GONE
        }
        binding.itemLog.let { row ->
            row.ivMenuIcon.setImageResource(R.drawable.ic_mine_log)
            row.tvMenuLabel.text = "实时日志"
            row.tvMenuValue.visibility = View.GONE
            row.root.visibility = if (LogCollector.isEnabled()) View.VISIBLE else View.GONE
        }
    }

    private fun fetchUserInfo() {
        // onHiddenChanged can arrive when no view exists; without this guard the binding getter
        // would throw.
        if (_binding == null) return
        // Placeholders are written before the request so a failed or empty response never leaves
        // the previous data on screen.
        binding.tvNickname.text = "—"
        binding.tvRadiusId.text = "半径号：—"
        binding.tvInviteCode.text = "—"
        myRadiusId = ""
        myInviteCode = ""
        durationValueView().text = "—"
        binding.ivAvatar.setImageDrawable(null)
        binding.ivAvatar.setBackgroundResource(R.drawable.bg_mine_avatar)

        currentUserId = -1L
        currentCircleId = -1L

        // seq is captured before launching so the coroutine can compare it with the counter after
        // the network call returns.
        val seq = ++userInfoLoadSeq
        val accessToken = currentAccessToken()

        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiService.requestGetUserInfo(accessToken)
            }
            // Ignore responses from requests superseded by a newer load
            if (seq != userInfoLoadSeq) return@launch
            LogCollector.addLog(
                "Mine",
                "getUserInfo 返回 code=${result.code}, decryptedData 长度=${result.decryptedData.length}",
                LogCollector.LogLevel.INFO
            )
            // A non-negative code with non-empty data counts as success; otherwise only a warning
            // is logged and the placeholders remain.
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                LogCollector.addLog(
                    "Mine",
                    "解密内容: ${result.decryptedData.take(200)}${if (result.decryptedData.length > 200) "..." else ""}",
                    LogCollector.LogLevel.DEBUG
                )
                parseAndFillUserInfo(result.decryptedData)
            } else {
                LogCollector.addLog(
                    "Mine",
                    "getUserInfo 未成功或无数据: code=${result.code}, message=${result.message}",
                    LogCollector.LogLevel.WARN
                )
            }
        }
    }

    private fun parseAndFillUserInfo(decryptedJson: String) {
        try {
            val gson = Gson()
            // Malformed text or a root that is not an object throws here and is handled by the
            // catch at the end.
            var json = gson.fromJson(decryptedJson, JsonObject::class.java)
            // Accepts both an envelope of the form {"data":{...}} and a bare object; all later
            // lookups read from whichever object results.
            if (json.has("data") && json.get("data").isJsonObject) {
                json = json.getAsJsonObject("data")
            }

            val nickname = json.get("nickname")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            // profilePicture wins; avatar is read only when profilePicture is missing or not a
            // primitive.
            val avatarUrl = json.get("profilePicture")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                ?: json.get("avatar")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            // A numeric code is rendered from its number, a string is used directly, and an object
            // or array becomes its JSON text. An explicit null falls through to inviteCode.
            val invitationCode = json.get("invitationCode")?.takeIf { !it.isJsonNull }?.let { element ->
                when {
                    element.isJsonPrimitive -> element.asJsonPrimitive.let { if (it.isNumber) "${it.asNumber}" else it.asString }
                    else -> element.toString()
                }
            } ?: json.get("inviteCode")?.takeIf { !it.isJsonNull }?.let { element ->
                when {
                    element.isJsonPrimitive -> element.asJsonPrimitive.let { if (it.isNumber) "${it.asNumber}" else it.asString }
                    else -> element.toString()
                }
            }
            // The first primitive among uNumber, radiusId, radiusNo and radius wins; asString also
            // turns a numeric value into text.
            val radiusId = json.get("uNumber")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                ?: json.get("radiusId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                ?: json.get("radiusNo")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                ?: json.get("radius")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            // Accepts a number or a numeric string: 42 and "42" both give 42, while "abc" fails
            // toLongOrNull and gives -1.
            currentUserId = json.get("userId")
                ?.takeIf { it.isJsonPrimitive }
                ?.asJsonPrimitive
                ?.let { p ->
                    when {
                        p.isNumber -> p.asNumber.toLong()
                        else -> p.asString.toLongOrNull()
                    }
                } ?: -1L
            // Receives the full decrypted text, envelope included, not the unwrapped object.
            CurrentUserContext.applyFromUserInfoJson(decryptedJson)
            currentCircleId = json.get("circleId")
                ?.takeIf { it.isJsonPrimitive }
                ?.asJsonPrimitive
                ?.let { p ->
                    when {
                        p.isNumber -> p.asNumber.toLong()
                        else -> p.asString.toLongOrNull()
                    }
                } ?: -1L

            // The duration cell changes only when the formatter returns a value; otherwise it
            // keeps the dash placeholder.
            UserExperienceDurationFormatter.formatFromUserInfoRoot(json)?.let { dur ->
                durationValueView().text = dur
                LogCollector.addLog("Mine", "已填充体验时长: $dur", LogCollector.LogLevel.INFO)
            }

            // Updates the card when at least one field was found; each field still null keeps its
            // placeholder.
            if (nickname != null || radiusId != null || invitationCode != null || avatarUrl != null) {
                updateUserInfo(nickname, radiusId, invitationCode, avatarUrl)
                LogCollector.addLog(
                    "Mine",
                    "已填充用户信息: nickname=$nickname, radiusId=$radiusId, inviteCode=$invitationCode",
                    LogCollector.LogLevel.SUCCESS
                )
            } else {
                LogCollector.addLog("Mine", "解密 JSON 中未找到 nickname/radiusId/inviteCode/avatar，键: ${json.keySet()}", LogCollector.LogLevel.WARN)
            }
        } catch (e: Exception) {
            LogCollector.addLog("Mine", "解析用户信息异常: ${e.message}", LogCollector.LogLevel.ERROR)
        }
    }

    private fun updateUserInfo(
        nickname: String?,
        radiusId: String?,
        inviteCode: String?,
        avatarUrl: String?
    ) {
        // Each null argument leaves its view and copy field unchanged.
        nickname?.let { binding.tvNickname.text = it }
        radiusId?.let {
            myRadiusId = it
            binding.tvRadiusId.text = "半径号：$it"
        }
        inviteCode?.let {
            myInviteCode = it
            binding.tvInviteCode.text = it
        }
        // Avatar loading runs in its own coroutine, so the text fields appear before the image
        // arrives.
        if (!avatarUrl.isNullOrEmpty()) loadAvatar(avatarUrl)
    }

    private fun durationValueView(): TextView = binding.itemDuration.tvMenuValue

    private fun copyText(label: String, value: String) {
        // Also rejects the dash that the screen uses as a placeholder.
        if (value.isEmpty() || value == "—") {
            Toast.makeText(requireContext(), "${label}为空", Toast.LENGTH_SHORT).show()
            return
        }
        val clipboard = requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
        Toast.makeText(requireContext(), "已复制", Toast.LENGTH_SHORT).show()
    }

    /**
     * Downloads and decodes on the IO dispatcher with a fresh client using 10-second connect and
     * read timeouts. Any exception, empty body or undecodable bytes yields null and the default
     * background stays. Running on the view lifecycle scope means the work is cancelled once the
     * view is destroyed.
     */
    private fun loadAvatar(url: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            val bitmap: Bitmap? = withContext(Dispatchers.IO) {
                try {
                    val client = OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build()
                    val request = Request.Builder().url(url).build()
                    val bytes = client.newCall(request).execute().body?.bytes()
                    bytes?.let { b: ByteArray -> BitmapFactory.decodeByteArray(b, 0, b.size) }
                } catch (_: Exception) {
                    null
                }
            }
            if (bitmap != null) {
                binding.ivAvatar.setImageBitmap(bitmap)
                // Clears the placeholder background that fetchUserInfo set, so it no longer shows
                // behind the loaded image.
                binding.ivAvatar.background = null
            }
        }
    }

    private fun openMyPlanet() {
        // Captured once, so the request and the intents launched afterwards use the same token.
        val accessToken = currentAccessToken()
        viewLifecycleOwner.lifecycleScope.launch {
            LogCollector.addLog("Mine", "请求 myPlanet", LogCollector.LogLevel.INFO)
            val result = withContext(Dispatchers.IO) {
                ApiService.requestMyPlanet(accessToken)
            }
            // The fragment may have been detached during the request; requireContext and
            // startActivity would throw then.
            if (!isAdded) return@launch
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                val info = MyPlanetInfo.parseFromDecrypted(result.decryptedData)
                if (info == null) {
                    Toast.makeText(requireContext(), "星球信息解析失败", Toast.LENGTH_SHORT).show()
                    LogCollector.addLog(
                        "Mine",
                        "myPlanet 解析失败: ${result.decryptedData.take(300)}",
                        LogCollector.LogLevel.ERROR
                    )
                    return@launch
                }
                LogCollector.addLog(
                    "Mine",
                    "myPlanet status=${info.status}",
                    LogCollector.LogLevel.SUCCESS
                )
                // Status 1 opens the detail screen with the parsed info passed along, 0 and 2 open
                // the join screen, and any other value only shows a toast.
                when (info.status) {
                    1 -> {
                        startActivity(
                            Intent(requireContext(), MyPlanetDetailActivity::class.java).apply {
                                putExtra("access_token", accessToken)
                                putExtra("planet_info", info as Serializable)
                            }
                        )
                    }
                    0, 2 -> {
                        startActivity(
                            Intent(requireContext(), MyPlanetJoinActivity::class.java).apply {
                                putExtra("access_token", accessToken)
                            }
                        )
                    }
                    else -> {
                        Toast.makeText(
                            requireContext(),
                            "未知星球状态：${info.status}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } else {
                LogCollector.addLog(
                    "Mine",
                    "myPlanet 失败 code=${result.code}, message=${result.message}",
                    LogCollector.LogLevel.WARN
                )
                Toast.makeText(
                    requireContext(),
                    result.message?.takeIf { it.isNotBlank() } ?: "获取星球信息失败",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the fragment, which can outlive its view, does not keep the
        // destroyed view hierarchy alive.
        _binding = null
    }

    companion object {
        /**
         * Plain factory with no arguments; all state is loaded at runtime.
         */
        fun newInstance() = MineFragment()
    }
}
