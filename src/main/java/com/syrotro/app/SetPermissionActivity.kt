/*
 * Shows one contact's visibility and blacklist settings and lets the user change them. onCreate
 * reads the intent extras, lays out the rows and the bottom button, then asks the server for the
 * contact's data. parseAndSetPermissions writes the server values into the fields and switches,
 * detaching the listeners while it does so. After that, each switch change sends a request at
 * once: visibility switches go to updateFriendPermission and the blacklist switch to
 * handleBlacklistToggle, and both roll the switch back if the request fails. The current* fields
 * hold what is being sent and the saved* fields hold the last confirmed values that a failure
 * restores.
 */
package com.syrotro.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivitySetPermissionBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.OfficialAccountUi
import com.syrotro.app.utils.SessionTokenResolver
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设置权限：加载 noSee/notSee/careStatus/blockFlag，开关变化时调用 updateFriend 或 updateFriendsOfFriends；
 * 认证类型：隐藏「不让我看」和黑名单两行并显示提示；
 * 联络员隐藏底部按钮，其余按 type 显示「删除好友」或「加为好友」。
 * 底部「加为好友」只跳添加好友，不发官方号请求。
 */
class SetPermissionActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other method touches the views, so every method here assumes
     * onCreate has already run.
     */
    private lateinit var binding: ActivitySetPermissionBinding

    /**
     * Resolved again on every read, with no caching, so each request uses whatever token
     * SessionTokenResolver returns at that moment.
     */
    private val accessToken: String?
        get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)
    /**
     * A missing extra gives the default -1, which becomes null; 0 still passes here, so callers
     * also require a value above 0.
     */
    private val userId: Int?
        get() = intent.getIntExtra(EXTRA_USER_ID, -1).takeIf { it >= 0 }

    // 好友类型（1 显示删除好友，其他显示加为好友）
    private var friendType: Int = 1
    // 当前用户对象的 uNumber，用于加入/移出黑名单
    private var unumber: String? = null
    // 认证类型（2=官方、3=联络员）
    private var isSysUser: Int = 0
    // 三个开关的当前值，用于更新权限
    private var currentNoSee: Int = 1
    private var currentNotSee: Int = 0
    /**
     * No switch changes this value; it is set only from loaded data and sent unchanged with every
     * update.
     */
    private var currentCareStatus: Int = 0
    // 服务端最近一次确认的两个开关值，用于更新失败时恢复
    private var savedNoSee: Int = 1
    /**
     * Changed only by a load or a successful update, which makes these the values that a failed
     * update restores.
     */
    private var savedNotSee: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetPermissionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Until the server says otherwise, a missing extra means type 1, so the button starts as a
        // delete button.
        friendType = intent.getIntExtra(EXTRA_FRIEND_TYPE, 1)
        unumber = intent.getStringExtra(EXTRA_UNUMBER)
        isSysUser = intent.getIntExtra(EXTRA_IS_SYS_USER, 0)
        // These run before any listener is attached, so they send no request.
        binding.switchHideTheirPosts.isChecked = false
        binding.switchHideMyPosts.isChecked = false
        binding.switchAddToBlacklist.isChecked = false

        binding.toolbar.tvToolbarTitle.text = "设置权限"
        binding.toolbar.btnBack.setOnClickListener { finish() }

        // Runs first with the intent's isSysUser; it runs again if the loaded data carries its own
        // isSysUser.
        applyVerifiedAccountUi()

        // 加载当前权限设置
        loadCurrentPermissions()

        // 设置开关状态变化监听
        binding.switchHideTheirPosts.setOnCheckedChangeListener { _, isChecked ->
            currentNoSee = if (isChecked) 0 else 1  // 开关打开 = 允许看（0），关闭 = 不允许看（1）
            // Each toggle sends both visibility values together, not only the one that changed.
            updateFriendPermission()
        }

        binding.switchHideMyPosts.setOnCheckedChangeListener { _, isChecked ->
            currentNotSee = if (isChecked) 0 else 1  // 开关打开 = 允许我看（0），关闭 = 不允许我看（1）
            updateFriendPermission()
        }

        binding.switchAddToBlacklist.setOnCheckedChangeListener { _, isChecked ->
            handleBlacklistToggle(isChecked)
        }

        // Uses the intent values for now; parseAndSetPermissions calls this again once the server
        // data arrives.
        updateBottomActionButton()
    }

    private fun isVerifiedSpecialAccount(): Boolean {
        return OfficialAccountUi.hasVerifiedBadge(isSysUser)
    }

    /**
     * For a verified account, the rowHideMyPosts and rowBlacklist rows are hidden and the tip text
     * is shown instead; otherwise both rows are shown and the tip is hidden.
     */
    private fun applyVerifiedAccountUi() {
        val verified = isVerifiedSpecialAccount()
        val visibility = if (verified) View.GONE else View.VISIBLE
        binding.rowHideMyPosts.visibility = visibility
        binding.rowBlacklist.visibility = visibility
        if (verified) {
            binding.tvOfficialTip.text = OfficialAccountUi.permissionTipText(isSysUser)
            binding.tvOfficialTip.visibility = View.VISIBLE
        } else {
            binding.tvOfficialTip.visibility = View.GONE
        }
    }

    /**
     * A liaison account gets neither the spacer nor the button. For every other account, one
     * button serves two actions, with its text, colour and click listener chosen by friendType.
     * Setting the listener again replaces the old one, so calling this twice is harmless.
     */
    private fun updateBottomActionButton() {
        if (OfficialAccountUi.isLiaison(isSysUser)) {
            binding.spacerBeforeDelete.visibility = View.GONE
            binding.btnDeleteFriend.visibility = View.GONE
            return
        }
        binding.spacerBeforeDelete.visibility = View.VISIBLE
        binding.btnDeleteFriend.visibility = View.VISIBLE
        if (friendType == 1) {
            binding.btnDeleteFriend.text = "删除好友"
            binding.btnDeleteFriend.setTextColor(getColor(R.color.friend_delete_red))
            binding.btnDeleteFriend.setOnClickListener { showDeleteFriendDialog() }
        } else {
            binding.btnDeleteFriend.text = "加为好友"
            binding.btnDeleteFriend.setTextColor(getColor(R.color.friend_action_blue))
            binding.btnDeleteFriend.setOnClickListener { openAddFriend() }
        }
    }

    private fun openAddFriend() {
        // A null number and one that is only whitespace are both treated as empty.
        val unum = unumber?.trim() ?: ""
        if (unum.isEmpty()) {
            Toast.makeText(this, "半径号无效，无法添加好友", Toast.LENGTH_SHORT).show()
            return
        }
        val token = accessToken
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(Intent(this, com.syrotro.app.AddFriendActivity::class.java).apply {
            putExtra("access_token", accessToken)
            putExtra("prefill_radius_id", unum)
        })
    }

    /**
     * 加载当前权限设置
     */
    private fun loadCurrentPermissions() {
        // If the id is missing or not above 0, nothing is loaded and the switches keep their
        // defaults.
        val uid = userId?.takeIf { it > 0 } ?: run {
            Toast.makeText(this, "用户ID无效", Toast.LENGTH_SHORT).show()
            return
        }
        val token = accessToken
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            LogCollector.addLog("SetPermission", "开始加载当前权限设置，userId=$uid", LogCollector.LogLevel.INFO)
            // The call runs on the IO dispatcher and the result is handled back on the main
            // thread. Because it runs in lifecycleScope, it is cancelled if the activity is
            // destroyed.
            val result = withContext(Dispatchers.IO) {
                ApiService.requestFriendInfo(uid, token)
            }

            // A load counts as successful only if the code is non-negative and the decrypted body
            // is non-empty. A failure is only logged and the screen keeps its current state.
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                parseAndSetPermissions(result.decryptedData)
            } else {
                LogCollector.addLog("SetPermission", "加载权限设置失败: code=${result.code}, message=${result.message}", LogCollector.LogLevel.WARN)
            }
        }
    }

    /**
     * 解析权限设置并更新UI
     */
    private fun parseAndSetPermissions(decryptedJson: String) {
        try {
            val gson = Gson()
            val root = gson.fromJson(decryptedJson, JsonObject::class.java)
            // Both shapes are accepted. For example, {"data":{"noSee":0}} and {"noSee":0} both
            // give noSee=0.
            val data = if (root.has("data") && root.get("data").isJsonObject) {
                root.getAsJsonObject("data")
            } else {
                root
            }

            // A missing or non-primitive field falls back to its default: noSee to 1 and the
            // others to 0. A primitive that is not a number makes asInt throw, and the catch below
            // then skips the rest of the update.
            val noSee = data.get("noSee")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt ?: 1
            val notSee = data.get("notSee")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt ?: 0
            val careStatus = data.get("careStatus")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt ?: 0
            val blockFlag = data.get("blockFlag")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt ?: 0
            val type = data.get("type")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
            // If there is no uNumber, radiusId is used in its place.
            val uNumber = data.get("uNumber")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                ?: data.get("radiusId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            val apiSysUser = data.get("isSysUser")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
            // The server's type, number and isSysUser replace the intent values only when they are
            // present; a number is also skipped if it is empty.
            if (type != null) friendType = type
            if (!uNumber.isNullOrEmpty()) unumber = uNumber
            if (apiSysUser != null) {
                isSysUser = apiSysUser
                applyVerifiedAccountUi()
            }
            // Runs again because friendType or isSysUser may have just changed.
            updateBottomActionButton()

            // 更新当前值
            currentNoSee = noSee
            currentNotSee = notSee
            currentCareStatus = careStatus
            // The loaded values become the new rollback point for later failed updates.
            savedNoSee = noSee
            savedNotSee = notSee

            // 临时移除监听器，避免触发回调
            binding.switchHideTheirPosts.setOnCheckedChangeListener(null)
            binding.switchHideMyPosts.setOnCheckedChangeListener(null)
            binding.switchAddToBlacklist.setOnCheckedChangeListener(null)

            // 更新开关状态
            binding.switchHideTheirPosts.isChecked = (noSee == 0)
            binding.switchHideMyPosts.isChecked = (notSee == 0)
            // Only blockFlag 2 checks the switch; any other value leaves it unchecked.
            binding.switchAddToBlacklist.isChecked = (blockFlag == 2)  // blockFlag=2 表示在黑名单中

            // 重新设置监听器
            binding.switchHideTheirPosts.setOnCheckedChangeListener { _, isChecked ->
                currentNoSee = if (isChecked) 0 else 1
                updateFriendPermission()
            }

            binding.switchHideMyPosts.setOnCheckedChangeListener { _, isChecked ->
                currentNotSee = if (isChecked) 0 else 1
                updateFriendPermission()
            }

            binding.switchAddToBlacklist.setOnCheckedChangeListener { _, isChecked ->
                handleBlacklistToggle(isChecked)
            }

            LogCollector.addLog("SetPermission", "权限设置已加载: noSee=$noSee, notSee=$notSee, careStatus=$careStatus, blockFlag=$blockFlag", LogCollector.LogLevel.SUCCESS)
        } catch (e: Exception) {
            // Any error, such as malformed JSON, is logged. The fields that were already assigned
            // before the error keep their new values.
            LogCollector.addLog("SetPermission", "解析权限设置异常: ${e.message}", LogCollector.LogLevel.ERROR)
            e.printStackTrace()
        }
    }

    /**
     * 删除好友：弹窗确认后再调用删除接口。
     */
    private fun showDeleteFriendDialog() {
        // The cancel button has no handler, so it just closes the dialog without deleting.
        AlertDialog.Builder(this)
            .setTitle("删除好友")
            .setMessage("确定要删除该好友吗？")
            .setPositiveButton("确定") { _, _ ->
                deleteFriend()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 调用删除好友接口，成功后返回结果并关闭页面。
     */
    private fun deleteFriend() {
        val token = accessToken
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        // Checked after the token, so a missing login is reported before a bad id.
        val firenId = userId?.takeIf { it > 0 } ?: run {
            Toast.makeText(this, "用户ID无效", Toast.LENGTH_SHORT).show()
            return
        }

        // The progress toast is cancelled as soon as the response arrives, whether the delete
        // worked or not.
        val progressToast = Toast.makeText(this, "删除中...", Toast.LENGTH_SHORT)
        progressToast.show()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiService.requestDelFriend(firenId, token)
            }
            progressToast.cancel()
            LogCollector.addLog("SetPermission", "delFriend 返回 code=${result.code}, message=${result.message}", LogCollector.LogLevel.INFO)

            // On success the caller gets RESULT_OK with friend_deleted=true and the page closes.
            // On failure the page stays open.
            if (result.code >= 0) {
                Toast.makeText(this@SetPermissionActivity, "删除成功", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK, Intent().apply {
                    putExtra("friend_deleted", true)
                })
                finish()
            } else {
                Toast.makeText(this@SetPermissionActivity, "删除失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 处理黑名单开关：打开加入黑名单，关闭移出黑名单；失败时恢复开关状态。
     */
    private fun handleBlacklistToggle(inBlacklist: Boolean) {
        // By the time this runs, the user has already flipped the switch. Each early exit flips it
        // back to !inBlacklist with the listener detached, so the revert does not start a request
        // of its own.
        val token = accessToken
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            binding.switchAddToBlacklist.setOnCheckedChangeListener(null)
            binding.switchAddToBlacklist.isChecked = !inBlacklist
            binding.switchAddToBlacklist.setOnCheckedChangeListener { _, checked -> handleBlacklistToggle(checked) }
            return
        }
        // An empty number is treated the same as a missing one.
        val userNumber = unumber?.takeIf { it.isNotEmpty() }
        if (userNumber == null) {
            Toast.makeText(this, "半径号无效，无法操作黑名单", Toast.LENGTH_SHORT).show()
            binding.switchAddToBlacklist.setOnCheckedChangeListener(null)
            binding.switchAddToBlacklist.isChecked = !inBlacklist
            binding.switchAddToBlacklist.setOnCheckedChangeListener { _, checked -> handleBlacklistToggle(checked) }
            return
        }
        val loadingMsg = if (inBlacklist) "加入黑名单中..." else "移出黑名单中..."
        val successMsg = if (inBlacklist) "已加入黑名单" else "已移出黑名单"
        val failHint = if (inBlacklist) "加入黑名单失败" else "移出黑名单失败"
        val progressToast = Toast.makeText(this, loadingMsg, Toast.LENGTH_SHORT)
        progressToast.show()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // The endpoint is chosen from the state the user just selected: on calls
                // requestPullBlack and off calls requestRemoveFromBlacklist.
                if (inBlacklist) ApiService.requestPullBlack(userNumber, token)
                else ApiService.requestRemoveFromBlacklist(userNumber, token)
            }
            progressToast.cancel()
            // The blacklist keeps no saved value. On failure the switch just goes back to the
            // opposite of what was requested.
            if (result.code >= 0) {
                Toast.makeText(this@SetPermissionActivity, successMsg, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@SetPermissionActivity, "$failHint: ${result.message}", Toast.LENGTH_SHORT).show()
                binding.switchAddToBlacklist.setOnCheckedChangeListener(null)
                binding.switchAddToBlacklist.isChecked = !inBlacklist
                binding.switchAddToBlacklist.setOnCheckedChangeListener { _, checked -> handleBlacklistToggle(checked) }
            }
        }
    }

    /**
     * 更新权限设置：friendType=2 时调用 updateFriendsOfFriends，否则调用 updateFriend，
     * 参数 noSee, notSee, careStatus。
     */
    private fun updateFriendPermission() {
        // If the id or token is missing, this returns silently. The switch stays flipped and the
        // current value stays changed, but nothing is sent and the saved values are not touched.
        val uid = userId?.takeIf { it > 0 } ?: return
        val token = accessToken ?: return
        if (token.isEmpty()) return
        // The values are copied when the call starts, so a toggle made before the response arrives
        // does not change what gets recorded as confirmed.
        val sentNoSee = currentNoSee
        val sentNotSee = currentNotSee

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // friendType 2 uses the friends-of-friends endpoint; every other value, including
                // 1, uses requestUpdateFriend.
                if (friendType == 2) {
                    ApiService.requestUpdateFriendsOfFriends(uid, noSee = sentNoSee, notSee = sentNotSee, careStatus = currentCareStatus, accessToken = token)
                } else {
                    ApiService.requestUpdateFriend(uid, noSee = sentNoSee, notSee = sentNotSee, careStatus = currentCareStatus, accessToken = token)
                }
            }
            LogCollector.addLog("SetPermission", "updateFriend 返回 code=${result.code}, message=${result.message}", LogCollector.LogLevel.INFO)

            // A failure restores both switches to the saved values, not just the one the user
            // touched. For example, with savedNoSee=1, checking the switch sets currentNoSee to 0;
            // if the request then fails, currentNoSee returns to 1 and the switch is unchecked.
            if (result.code < 0) {
                Toast.makeText(this@SetPermissionActivity, "更新权限失败: ${result.message}", Toast.LENGTH_SHORT).show()
                // 恢复开关状态
                currentNoSee = savedNoSee
                currentNotSee = savedNotSee
                // The listeners are detached while the switches are reset so that the rollback
                // does not send another update.
                binding.switchHideTheirPosts.setOnCheckedChangeListener(null)
                binding.switchHideMyPosts.setOnCheckedChangeListener(null)

                binding.switchHideTheirPosts.isChecked = (currentNoSee == 0)
                binding.switchHideMyPosts.isChecked = (currentNotSee == 0)

                binding.switchHideTheirPosts.setOnCheckedChangeListener { _, isChecked ->
                    currentNoSee = if (isChecked) 0 else 1
                    updateFriendPermission()
                }

                binding.switchHideMyPosts.setOnCheckedChangeListener { _, isChecked ->
                    currentNotSee = if (isChecked) 0 else 1
                    updateFriendPermission()
                }
            } else {
                // A success makes the values that were actually sent the new rollback point.
                savedNoSee = sentNoSee
                savedNotSee = sentNotSee
            }
        }
    }

    companion object {
        /**
         * These keys are the intent extras that callers use to open this screen;
         * EXTRA_ACCESS_TOKEN is also passed to SessionTokenResolver.
         */
        const val EXTRA_USER_ID = "user_id"
        const val EXTRA_IS_SYS_USER = "is_sys_user"
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val IS_SYS_USER_OFFICIAL = 2
        const val IS_SYS_USER_LIAISON = 3
        const val EXTRA_FRIEND_TYPE = "friend_type"
        const val EXTRA_UNUMBER = "unumber"
    }
}
