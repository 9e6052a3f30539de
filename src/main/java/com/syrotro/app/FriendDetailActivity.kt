/*
 * Shows one friend's profile and the actions available on it. onCreate inflates the layout, wires
 * the menu rows to other screens, then calls fetchFriendInfo. fetchFriendInfo loads the friend's
 * data off the main thread and passes the decrypted JSON to parseAndFill. parseAndFill stores the
 * fields, then sets the text, avatar, badge and which menu rows are visible. It recolours the row
 * backgrounds last, because that step reads the visibility set just before it. A remark edited on
 * another screen comes back through editRemarkLauncher, which refreshes the names and reports
 * RESULT_OK to whoever opened this screen.
 */
package com.syrotro.app

import android.content.Intent
import android.graphics.Outline
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivityFriendDetailBinding
import com.syrotro.app.utils.FriendDisplayName
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.OfficialAccountUi
import com.syrotro.app.utils.SessionTokenResolver
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FriendDetailActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; because it is lateinit, touching it before then throws.
     */
    internal lateinit var binding: ActivityFriendDetailBinding

    /**
     * Read once on first access. A missing extra defaults to -1, and any negative id becomes null,
     * so callers only need a null check.
     */
    internal val userId: Int? by lazy {
        val id = intent.getIntExtra(EXTRA_USER_ID, -1)
        if (id < 0) null else id
    }

    /**
     * Not cached: each access calls the resolver again, so every outgoing intent gets a freshly
     * resolved token.
     */
    internal val accessToken: String
        get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    /**
     * This field and the ones below keep their defaults until parseAndFill succeeds. Menu clicks
     * made before the data arrives send null or 0 for them.
     */
    internal var friendNickname: String? = null
    private var friendAvatarUrl: String? = null
    internal var friendUnumber: String? = null
    private var friendType: Int = 0
    private var isSysUser: Int = 0
    /**
     * Stays -1 when circleId is absent, JSON null, or a string that is not a number.
     */
    private var friendCircleId: Long = -1L // 圆圈ID
    internal var currentRemark: String? = null // 当前备注昵称

    /**
     * Registered as a field initializer, so it exists before the activity starts, as the result
     * API requires.
     */
    private val editRemarkLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // A remark of "  Bob " is stored as "Bob"; an empty or whitespace-only remark becomes
            // null, so the display falls back to the nickname path.
            currentRemark = result.data?.getStringExtra("remark")?.trim()?.takeIf { it.isNotEmpty() }
            updateProfileDisplay()
            // Tells the screen that opened this one that the remark changed.
            setResult(RESULT_OK)
            Toast.makeText(this, "备注已更新", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFriendDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.root.setBackgroundColor(getColor(R.color.white))
        binding.toolbar.viewToolbarDivider.visibility = View.GONE
        // With the BACKGROUND provider, the avatar is clipped to the shape of its background
        // drawable. applyVerifiedAccountUi later replaces this per account type.
        binding.ivAvatar.clipToOutline = true
        binding.ivAvatar.outlineProvider = ViewOutlineProvider.BACKGROUND

        binding.toolbar.btnBack.setOnClickListener { finish() }

        binding.btnSendMessage.setOnClickListener {
            val targetId = userId
            if (targetId != null && targetId >= 0) {
                // Runs in lifecycleScope, so the suspended send is cancelled if the activity is
                // destroyed.
                lifecycleScope.launch {
                    sendMessageToFriend(targetId, this@FriendDetailActivity)
                }
            } else {
                Toast.makeText(this, "targetId 为空，无法创建会话", Toast.LENGTH_SHORT).show()
            }
        }

        // 菜单列表点击事件
        findViewById<View>(R.id.itemRemark).setOnClickListener {
            openEditRemark()
        }

        findViewById<View>(R.id.itemPermission).setOnClickListener {
            openSetPermission()
        }

        findViewById<View>(R.id.itemHomepage).setOnClickListener {
            // PersonalHomeActivity receives the id as a string extra, while the other screens
            // opened here receive the raw userId value.
            val targetId = userId ?: -1
            if (targetId < 0) {
                Toast.makeText(this, "无法打开主页", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val intent = Intent(this, PersonalHomeActivity::class.java).apply {
                putExtra(EXTRA_USER_ID, targetId.toString())
                putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                friendNickname?.let { this.putExtra("nickname", it) }
                friendAvatarUrl?.let { this.putExtra("avatar_url", it) }
            }
            startActivity(intent)
        }

        findViewById<View>(R.id.itemMutualFriends).setOnClickListener {
            openMutualFriends()
        }

        findViewById<View>(R.id.itemComplain).setOnClickListener {
            val intent = Intent(this, ComplaintActivity::class.java).apply {
                putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                // Sends -1 when no user id came with the launching intent.
                putExtra("target_user_id", userId ?: -1)
            }
            startActivity(intent)
        }

        // Started after all listeners are set, so rows are clickable at once but carry default
        // values until the response is parsed.
        fetchFriendInfo()
    }

    private fun openEditRemark() {
        val intent = Intent(this, EditRemarkActivity::class.java).apply {
            putExtra(EXTRA_ACCESS_TOKEN, accessToken)
            putExtra(EXTRA_USER_ID, userId)
            putExtra("remark", currentRemark)
            putExtra(EXTRA_FRIEND_TYPE, friendType)
        }
        // Goes through the launcher rather than startActivity, so the edited remark returns to the
        // callback above.
        editRemarkLauncher.launch(intent)
    }

    private fun openSetPermission() {
        val intent = Intent(this, SetPermissionActivity::class.java).apply {
            putExtra(EXTRA_ACCESS_TOKEN, accessToken)
            putExtra(EXTRA_USER_ID, userId)
            putExtra(EXTRA_FRIEND_TYPE, friendType)
            putExtra("is_sys_user", isSysUser)
            friendUnumber?.let { putExtra("unumber", it) }
        }
        startActivity(intent)
    }

    private fun openMutualFriends() {
        val intent = Intent(this, MutualFriendsActivity::class.java).apply {
            putExtra(EXTRA_ACCESS_TOKEN, accessToken)
            putExtra(EXTRA_USER_ID, userId)
        }
        startActivity(intent)
    }

    private fun fetchFriendInfo() {
        lifecycleScope.launch {
            // The network call runs on the IO dispatcher; the code after it resumes on the main
            // thread, where parsing touches views.
            val result = withContext(Dispatchers.IO) {
                fetchFriendInfoResult(this@FriendDetailActivity)
            }
            // Success needs both a non-negative code and non-empty decrypted data. Any other
            // result shows the message and closes the screen.
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                parseAndFill(result.decryptedData)
            } else {
                Toast.makeText(this@FriendDetailActivity, "获取好友信息失败: ${result.message}", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private fun parseAndFill(decryptedJson: String) {
        try {
            val gson = Gson()
            // The response may wrap the fields in a "data" object. {"data":{"type":2}} is
            // unwrapped to {"type":2}, while {"type":2} is used as it is. Any exception in this
            // method, such as malformed JSON or a non-numeric type, is caught below. The screen
            // then stays open with only the fields set so far.
            var root = gson.fromJson(decryptedJson, JsonObject::class.java)
            if (root.has("data") && root.get("data").isJsonObject) {
                root = root.getAsJsonObject("data")
            }

            // 根据 Type 判断好友类型
            friendType = root.get("type")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt ?: 0
            isSysUser = OfficialAccountUi.parseIsSysUser(root)
            LogCollector.addLog("FriendDetail", "好友类型: Type=$friendType, isSysUser=$isSysUser", LogCollector.LogLevel.INFO)

            // 解析字段
            friendNickname = root.get("nickname")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            // uNumber wins when present; radiusId is used only as a fallback.
            friendUnumber = root.get("uNumber")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                ?: root.get("radiusId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            val provinceName = root.get("provinceName")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            val areaName = root.get("areaName")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            // For province "A" and area "B" the region is "A B". If only one is non-empty, it is
            // used alone; if neither is, the region is "".
            val region = when {
                !provinceName.isNullOrEmpty() && !areaName.isNullOrEmpty() -> "$provinceName $areaName"
                !provinceName.isNullOrEmpty() -> provinceName
                !areaName.isNullOrEmpty() -> areaName
                else -> ""
            }
            // profilePicture takes precedence over avatar.
            friendAvatarUrl = root.get("profilePicture")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                ?: root.get("avatar")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            
            // 解析 circleId
            friendCircleId = root.get("circleId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { primitive ->
                when {
                    // Numeric values are truncated to Long, so 12.0 becomes 12. A string such as
                    // "42" is parsed to 42, and a non-numeric string gives -1.
                    primitive.isNumber -> primitive.asNumber.toLong()
                    else -> primitive.asString?.toLongOrNull() ?: -1L
                }
            } ?: -1L

            // 解析并保存备注（可能为null）
            currentRemark = root.get("remark")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString

            updateProfileDisplay()

            // 头像
            if (!friendAvatarUrl.isNullOrEmpty()) {
                // The avatar is loaded only for a non-empty URL; otherwise the image view keeps
                // what the layout gives it.
                loadAvatar(friendAvatarUrl!!)
            }

            // 设置菜单标签
            setupMenuLabels()

            binding.tvRadiusId.text = "半径号：${friendUnumber ?: ""}"
            binding.tvRegion.text = "地区：$region"

            // Must run before the type switch. For official accounts it alone decides the rows.
            // For others it first makes the remark and permission rows visible, then the switch
            // sets the other two.
            applyVerifiedAccountUi()

            // 根据 Type 控制显示（官方号会在 applyVerifiedAccountUi 中统一处理）
            if (!isVerifiedSpecialAccount()) {
                // Type 1 hides mutual friends but keeps complaint, type 2 shows both, and any
                // other value hides both and logs a warning.
                when (friendType) {
                    1 -> {
                        // 不显示 MutualFriends，但显示 Complain
                        findViewById<View>(R.id.itemMutualFriends).visibility = View.GONE
                        findViewById<View>(R.id.itemComplain).visibility = View.VISIBLE
                    }
                    2 -> {
                        // 显示 MutualFriends 和 Complain
                        findViewById<View>(R.id.itemMutualFriends).visibility = View.VISIBLE
                        findViewById<View>(R.id.itemComplain).visibility = View.VISIBLE
                    }
                    else -> {
                        LogCollector.addLog(
                            "FriendDetail",
                            "未知的 Type=$friendType",
                            LogCollector.LogLevel.WARN
                        )
                        findViewById<View>(R.id.itemMutualFriends).visibility = View.GONE
                        findViewById<View>(R.id.itemComplain).visibility = View.GONE
                    }
                }
            }

            // Runs after every visibility change, since it picks the first visible row of each
            // group from the current visibility.
            applyMenuRowBackgrounds()
        } catch (e: Exception) {
            LogCollector.addLog("FriendDetail", "解析好友信息异常: ${e.message}", LogCollector.LogLevel.ERROR)
            Toast.makeText(this, "解析数据失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun isVerifiedSpecialAccount(): Boolean = OfficialAccountUi.hasVerifiedBadge(isSysUser)

    /**
     * Official accounts show the badge, hide radius id, region, mutual friends and complaint, and
     * use the official name colour. Liaison accounts also hide the remark and permission rows and
     * their group container. Other accounts get those three back and the normal name colour.
     */
    private fun applyVerifiedAccountUi() {
        val official = isVerifiedSpecialAccount()
        binding.llOfficialBadge.visibility = if (official) View.VISIBLE else View.GONE
        binding.tvRadiusId.visibility = if (official) View.GONE else View.VISIBLE
        binding.tvRegion.visibility = if (official) View.GONE else View.VISIBLE

        if (official) {
            binding.ivVerifiedBadge.setImageResource(OfficialAccountUi.badgeDrawableRes(isSysUser))
            binding.tvVerifiedBadgeLabel.text = OfficialAccountUi.friendDetailBadgeLabel(isSysUser)
            binding.tvNickname.setTextColor(ContextCompat.getColor(this, R.color.friend_official_name))
            findViewById<View>(R.id.itemMutualFriends).visibility = View.GONE
            findViewById<View>(R.id.itemComplain).visibility = View.GONE
            val liaison = OfficialAccountUi.isLiaison(isSysUser)
            findViewById<View>(R.id.itemRemark).visibility = if (liaison) View.GONE else View.VISIBLE
            findViewById<View>(R.id.itemPermission).visibility = if (liaison) View.GONE else View.VISIBLE
            findViewById<View>(R.id.llMenuGroupRemark).visibility = if (liaison) View.GONE else View.VISIBLE
            applyOfficialAvatarChrome()
        } else {
            findViewById<View>(R.id.itemRemark).visibility = View.VISIBLE
            findViewById<View>(R.id.itemPermission).visibility = View.VISIBLE
            findViewById<View>(R.id.llMenuGroupRemark).visibility = View.VISIBLE
            binding.tvNickname.setTextColor(ContextCompat.getColor(this, R.color.friend_menu_label))
            resetNormalAvatarChrome()
        }
    }

    private fun applyOfficialAvatarChrome() {
        // The 2dp stroke is applied as padding on the frame, so the frame's background shows as a
        // border around the image. At a density of 3.0 it is 6px, and the 6dp corner is 18px.
        val strokePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            2f,
            resources.displayMetrics
        ).toInt()
        val cornerPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            6f,
            resources.displayMetrics
        )
        binding.flAvatar.setBackgroundResource(R.drawable.bg_friend_avatar_official)
        binding.flAvatar.setPadding(strokePx, strokePx, strokePx, strokePx)
        // The image background is cleared here, so the BACKGROUND provider would have no shape to
        // clip to. A round-rect provider takes its place.
        binding.ivAvatar.background = null
        binding.ivAvatar.clipToOutline = true
        // 圆角裁剪头像
        binding.ivAvatar.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Computed from the view's current size each time the outline is requested.
                outline.setRoundRect(0, 0, view.width, view.height, cornerPx)
            }
        }
        // Forces the outline to be rebuilt with the new provider.
        binding.ivAvatar.invalidateOutline()
    }

    /**
     * Undoes applyOfficialAvatarChrome: the frame loses its border and padding, and clipping
     * follows the image's own background drawable again.
     */
    private fun resetNormalAvatarChrome() {
        binding.flAvatar.background = null
        binding.flAvatar.setPadding(0, 0, 0, 0)
        binding.ivAvatar.setBackgroundResource(R.drawable.bg_friend_avatar)
        binding.ivAvatar.clipToOutline = true
        binding.ivAvatar.outlineProvider = ViewOutlineProvider.BACKGROUND
    }

    /**
     * Two groups are styled separately: remark and permission, then homepage (always included)
     * with mutual friends and complaint. For a liaison account the first group is empty and the
     * second is just homepage.
     */
    private fun applyMenuRowBackgrounds() {
        val remarkGroup = mutableListOf<Int>()
        if (findViewById<View>(R.id.itemRemark).visibility == View.VISIBLE) {
            remarkGroup.add(R.id.itemRemark)
        }
        if (findViewById<View>(R.id.itemPermission).visibility == View.VISIBLE) {
            remarkGroup.add(R.id.itemPermission)
        }
        applyGroupRowBackgrounds(remarkGroup)

        val bottomGroup = mutableListOf(R.id.itemHomepage)
        if (findViewById<View>(R.id.itemMutualFriends).visibility == View.VISIBLE) {
            bottomGroup.add(R.id.itemMutualFriends)
        }
        if (findViewById<View>(R.id.itemComplain).visibility == View.VISIBLE) {
            bottomGroup.add(R.id.itemComplain)
        }
        applyGroupRowBackgrounds(bottomGroup)
    }

    /**
     * The first id in the list gets bg_friend_menu_row and every later one plain white. For
     * example, [homepage, complain] gives homepage the drawable and complain white. An empty list
     * changes nothing, and hidden rows keep whatever background they had.
     */
    private fun applyGroupRowBackgrounds(itemIds: List<Int>) {
        itemIds.forEachIndexed { index, id ->
            val background = when (index) {
                0 -> R.drawable.bg_friend_menu_row
                else -> R.color.white
            }
            findViewById<View>(id).setBackgroundResource(background)
        }
    }

    private fun setupMenuLabels() {
        // Every menu item reuses the same tvLabel id, so each lookup starts from the item view to
        // find the right label.
        findViewById<View>(R.id.itemRemark).findViewById<TextView>(R.id.tvLabel).apply {
            text = "备注"
            setTextColor(getColor(R.color.friend_menu_label))
        }
        findViewById<View>(R.id.itemPermission).findViewById<TextView>(R.id.tvLabel).apply {
            text = "权限"
            setTextColor(getColor(R.color.friend_menu_label))
        }
        findViewById<View>(R.id.itemHomepage).findViewById<TextView>(R.id.tvLabel).apply {
            text = "主页"
            setTextColor(getColor(R.color.friend_menu_label))
        }
        findViewById<View>(R.id.itemMutualFriends).findViewById<TextView>(R.id.tvLabel).apply {
            text = "共同好友"
            setTextColor(getColor(R.color.friend_menu_label))
        }
        findViewById<View>(R.id.itemComplain).findViewById<TextView>(R.id.tvLabel).apply {
            text = "投诉"
            setTextColor(getColor(R.color.friend_menu_label))
        }
    }

    // 更新展示名称：tvNickname 显示解析后的展示名，tvNicknameDetail 显示昵称，itemRemark 显示备注
    private fun updateProfileDisplay() {
        binding.tvNickname.text = FriendDisplayName.resolve(currentRemark, friendNickname)
        // A missing nickname leaves only the label prefix.
        binding.tvNicknameDetail.text = "昵称：${friendNickname ?: ""}"

        updateRemarkDisplay(currentRemark)
    }

    private fun updateRemarkDisplay(remark: String?) {
        // The value text lives inside the remark row; a null or empty remark hides it rather than
        // showing blank text.
        val tvRemark = findViewById<View>(R.id.itemRemark).findViewById<TextView>(R.id.tvValue)
        if (!remark.isNullOrEmpty()) {
            tvRemark.text = remark
            tvRemark.visibility = View.VISIBLE
        } else {
            tvRemark.visibility = View.GONE
        }
    }

    private fun loadAvatar(url: String) {
        // Tied to lifecycleScope, so the load is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            loadAvatarImage(url, this@FriendDetailActivity)
        }
    }

    // 从创建会话的响应中取会话号：依次尝试 msgNo、conversaNo、conversationNo；非 JSON 时直接使用原文
    internal fun parseMsgNoFromCreateConversa(decryptedJson: String): String? {
        // Unwraps "data" the same way parseAndFill does. Each candidate is trimmed, and the result
        // is null when none of the three keys holds a primitive.
        return try {
            var root = Gson().fromJson(decryptedJson, JsonObject::class.java)
            if (root.has("data") && root.get("data").isJsonObject) {
                root = root.getAsJsonObject("data")
            }
            root.get("msgNo")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim()
                ?: root.get("conversaNo")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim()
                ?: root.get("conversationNo")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim()
        } catch (e: Exception) {
            // When parsing throws, a plain reply of " M123 " yields "M123". Blank text, or text
            // beginning with "{" or "[", yields null.
            val trimmed = decryptedJson.trim()
            if (trimmed.isNotBlank() && !trimmed.startsWith("{") && !trimmed.startsWith("[")) trimmed else null
        }
    }

    /**
     * The extra keys are shared with the screens this activity opens, and with whoever launches
     * it.
     */
    companion object {
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val EXTRA_USER_ID = "user_id"
        const val EXTRA_FRIEND_TYPE = "friend_type"
        const val IS_SYS_USER_OFFICIAL = 2
        const val IS_SYS_USER_LIAISON = 3
    }
}
