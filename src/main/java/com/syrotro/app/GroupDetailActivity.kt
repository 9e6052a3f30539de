/*
 * Shows the details screen for one chat group. It reads the group id from the launching intent,
 * fetches the details on an IO thread, parses the JSON into a GroupDetail snapshot, and fills the
 * menu rows and a grid of member tiles. The current user's role decides which rows and buttons
 * appear and which members may be removed. Editing the name or notice patches the cached snapshot
 * in place, while inviting, kicking or changing admins triggers a full refetch. Quitting or
 * dismissing the group needs a confirmation dialog, then returns a result flag and closes the
 * screen.
 */
package com.syrotro.app

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.databinding.ActivityGroupDetailBinding
import com.syrotro.app.databinding.ItemGroupDetailActionBinding
import com.syrotro.app.databinding.ItemGroupDetailMemberBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.ui.DialogUiHelper
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/** 群详情页 */
class GroupDetailActivity : AppCompatActivity() {

    /**
     * One parsed group member. displayName is computed once by resolveMemberDisplayName, so the
     * grid binds it directly without repeating the fallback rules.
     */
    internal data class GroupMember(
        val userId: Int,
        val nickname: String?,
        val profilePicture: String?,
        val groupNickname: String?,
        val role: Int,
        val joinTime: String?,
        val remark: String?,
        /** 解析后的展示名，空串已转为默认「成员」 */
        val displayName: String,
    )

    /**
     * Snapshot of the whole screen's data. isOwner, isAdmin and canEditNotice are all derived from
     * currentUserRole in parseGroupDetail. A refetch replaces the snapshot, while name and notice
     * edits replace it with a copy.
     */
    private data class GroupDetail(
        val groupId: Int,
        val groupName: String?,
        val groupNotice: String?,
        val createTime: String?,
        val memberCount: Int,
        val currentUserRole: Int,
        val currentUserDisturb: Int,
        val currentUserRemark: String?,
        val isOwner: Boolean,
        val isAdmin: Boolean,
        val canEditNotice: Boolean,
        val members: List<GroupMember>,
    )

    /**
     * Role codes are compared against the "currentUserRole" and member "role" values from the
     * server; when either is missing, the parser falls back to ROLE_MEMBER.
     */
    companion object {
        const val EXTRA_ACCESS_TOKEN = "extra_access_token"
        const val EXTRA_GROUP_ID = "extra_group_id"
        /**
         * Result extra set to true when this screen finishes after a successful quit or dismiss.
         */
        const val EXTRA_GROUP_LEFT_OR_DISMISSED = "extra_group_left_or_dismissed"
        private const val ROLE_OWNER = 1
        private const val ROLE_ADMIN = 2
        private const val ROLE_MEMBER = 3
        private const val DISTURB_OFF = 0
        private const val DISTURB_ON = 1
        /**
         * These match the view-type values 0, 1 and 2 that MembersAdapter returns and switches on.
         */
        private const val VIEW_TYPE_MEMBER = 0
        private const val VIEW_TYPE_ADD = 1
        private const val VIEW_TYPE_REMOVE = 2
        /** 是否显示开发中的聊天操作（免打扰、清空聊天记录） */
        private const val SHOW_WIP_CHAT_ACTIONS = false
        /** 每行成员数 */
        private const val GRID_SPAN = 5
        /**
         * Lives in the companion object, so one client with 10-second connect and read timeouts is
         * shared by every instance and used by loadAvatar for avatar downloads.
         */
        internal val avatarHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
        /**
         * Eight background colors, picked by grid position modulo the array size and shown behind
         * each avatar.
         */
        private val avatarColors = intArrayOf(
            0xFFFFA048.toInt(), 0xFFA5D4F8.toInt(), 0xFFEA6B87.toInt(), 0xFF446782.toInt(),
            0xFF81DB41.toInt(), 0xFF51555A.toInt(), 0xFFE1163D.toInt(), 0xFF366ED8.toInt(),
        )
    }

    /**
     * Per-activity bitmap cache keyed by avatar URL, checked by loadAvatar before any network
     * request.
     */
    internal val avatarCache = AvatarCache()
    private lateinit var binding: ActivityGroupDetailBinding
    /**
     * Read lazily on first access and -1 when the extra is absent, which the guard in onCreate
     * rejects.
     */
    internal val groupId by lazy { intent.getIntExtra("extra_group_id", -1) }
    /**
     * A getter, so the token is resolved through SessionTokenResolver on every read rather than
     * stored once.
     */
    internal val accessToken: String get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)
    /**
     * Created with the activity; its click callbacks and showRemoveButton are assigned later, in
     * setupMenuRows and applyDetail.
     */
    private val membersAdapter = MembersAdapter()
    /**
     * Null until the first successful parse. Every click handler that needs group data returns
     * early while it is null.
     */
    private var groupDetail: GroupDetail? = null

    /**
     * Result launchers are registered as property initializers because registerForActivityResult
     * must be called before the activity is started. On RESULT_OK, the notice editor's result
     * updates the snapshot and the row text without a refetch.
     */
    private val editNoticeLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode != RESULT_OK) return@registerForActivityResult
            // orEmpty means a missing extra clears the shown notice instead of keeping the old
            // one.
            val notice = res.data?.getStringExtra("extra_group_notice").orEmpty()
            // If no snapshot exists yet, nothing is stored, but the row text below is still
            // updated.
            groupDetail = groupDetail?.copy(groupNotice = notice)
            binding.itemAnnouncement.root.findViewById<TextView>(R.id.tvValue).text = notice
        }
    /**
     * Same pattern as the notice launcher, applied to the group name row.
     */
    private val editNameLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode != RESULT_OK) return@registerForActivityResult
            val name = res.data?.getStringExtra("extra_group_name").orEmpty()
            groupDetail = groupDetail?.copy(groupName = name)
            binding.itemGroupName.root.findViewById<TextView>(R.id.tvValue).text = name
        }
    /**
     * Invites change the member list, so the whole detail is refetched instead of patched.
     */
    private val inviteMemberLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == RESULT_OK) fetchGroupDetail()
        }
    /**
     * Kicking changes the member list and the count in the title, so a full refetch follows.
     */
    private val kickMemberLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == RESULT_OK) fetchGroupDetail()
        }
    /**
     * Admin changes alter member roles and the admin count shown for owners, so a full refetch
     * follows.
     */
    private val adminLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == RESULT_OK) fetchGroupDetail()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives -1, so this guard also catches an intent without a group id.
        // Returning before inflation means binding is never initialized and no request is made.
        if (groupId <= 0) {
            Toast.makeText(this, "缺少 groupId", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        binding = ActivityGroupDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.root.setBackgroundColor(getColor(R.color.white))
        binding.toolbar.viewToolbarDivider.visibility = View.VISIBLE
        binding.toolbar.btnBack.setOnClickListener { finish() }

        // The grid shows GRID_SPAN (5) tiles per row, with span sizes supplied by
        // SingleSpanSizeLookup.
        val glm = GridLayoutManager(this, GRID_SPAN)
        glm.spanSizeLookup = SingleSpanSizeLookup()
        binding.rvMembers.layoutManager = glm
        binding.rvMembers.adapter = membersAdapter

        // With no item animator, no item animations run when setMembers replaces the whole list.
        binding.rvMembers.itemAnimator = null

        // Labels and click handlers are installed before the asynchronous fetch, so they are ready
        // when applyDetail fills in the values.
        setupMenuRows()
        fetchGroupDetail()
    }

    /**
     * Sets the static row labels and wires every click handler. Each handler reads groupDetail
     * when it is tapped, not when it is installed, so it always sees the latest snapshot.
     */
    private fun setupMenuRows() {
        setupMenuRow(binding.itemGroupName.root, "群聊名称", showArrow = true, showValue = true)
        setupMenuRow(binding.itemAnnouncement.root, "群公告", showArrow = true, showValue = true)
        setupMenuRow(binding.itemAdmin.root, "群管理员", showArrow = true, showValue = false)
        setupMenuRow(binding.itemClearChat.root, "清空聊天记录", showArrow = false, showValue = false)
        // SHOW_WIP_CHAT_ACTIONS is not checked here, so the mute and clear-chat rows are hidden
        // unconditionally.
        applyWipChatActionsVisibility()

        binding.itemGroupName.root.setOnClickListener {
            val g = groupDetail ?: return@setOnClickListener
            val intent = Intent(this, EditGroupNameActivity::class.java).apply {
                putExtra(EXTRA_GROUP_ID, g.groupId)
                putExtra("extra_group_name", g.groupName.orEmpty())
                putExtra(EXTRA_ACCESS_TOKEN, accessToken)
            }
            editNameLauncher.launch(intent)
        }

        // Owners and admins (canEditNotice) open the editor and expect a result; everyone else
        // gets a read-only view started without a result callback.
        binding.itemAnnouncement.root.setOnClickListener {
            val g = groupDetail ?: return@setOnClickListener
            if (g.canEditNotice) {
                val intent = Intent(this, EditGroupNoticeActivity::class.java).apply {
                    putExtra(EXTRA_GROUP_ID, g.groupId)
                    putExtra("extra_group_notice", g.groupNotice.orEmpty())
                    putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                }
                editNoticeLauncher.launch(intent)
            } else {
                val intent = Intent(this, GroupNoticeViewActivity::class.java).apply {
                    putExtra("extra_group_notice", g.groupNotice.orEmpty())
                }
                startActivity(intent)
            }
        }

        binding.itemAdmin.root.setOnClickListener {
            val g = groupDetail ?: return@setOnClickListener
            adminLauncher.launch(
                Intent(this, GroupAdminActivity::class.java).apply {
                    putExtra(EXTRA_GROUP_ID, g.groupId)
                    putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                },
            )
        }

        // This is a compile-time false constant, so these listeners are not attached.
        if (SHOW_WIP_CHAT_ACTIONS) {
            binding.switchMute.setOnCheckedChangeListener { _, _ ->
                Toast.makeText(this, "消息免打扰功能开发中", Toast.LENGTH_SHORT).show()
            }
            binding.itemClearChat.root.setOnClickListener {
                Toast.makeText(this, "清空聊天记录功能开发中", Toast.LENGTH_SHORT).show()
            }
        }

        // The same button dismisses the group for the owner and quits it for anyone else, matching
        // the label set in applyDetail.
        binding.btnDestructive.setOnClickListener {
            val g = groupDetail ?: return@setOnClickListener
            if (g.isOwner) {
                showDismissGroupConfirm(g.groupId)
            } else {
                showQuitGroupConfirm(g.groupId)
            }
        }

        membersAdapter.onAddClick = {
            val g = groupDetail
            if (g != null) {
                // For example, members with ids 4, 9 and 12 give the IntArray [4, 9, 12], sent as
                // "extra_existing_member_ids".
                val existingIds = g.members.map { it.userId }.toIntArray()
                inviteMemberLauncher.launch(
                    Intent(this, SelectFriendsForGroupActivity::class.java).apply {
                        putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                        putExtra(EXTRA_GROUP_ID, g.groupId)
                        putExtra("extra_existing_member_ids", existingIds)
                    },
                )
            }
        }
        // Reuses the friend selector in kick mode. Candidates come from kickableMembers and are
        // passed as JSON; when the list is empty, a toast is shown and nothing is launched.
        membersAdapter.onRemoveClick = {
            val g = groupDetail
            if (g != null) {
                val kickable = kickableMembers(g)
                if (kickable.isEmpty()) {
                    Toast.makeText(this, "暂无可移除成员", Toast.LENGTH_SHORT).show()
                } else {
                    kickMemberLauncher.launch(
                        Intent(this, SelectFriendsForGroupActivity::class.java).apply {
                            putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                            putExtra(EXTRA_GROUP_ID, g.groupId)
                            putExtra("extra_is_kick_mode", true)
                            putExtra(
                                "extra_kick_members_json",
                                buildKickMembersJson(kickable),
                            )
                        },
                    )
                }
            }
        }
        // This screen uses the keys "user_id" and "access_token", not the EXTRA_ constants used
        // elsewhere in this file.
        membersAdapter.onMemberClick = { member ->
            val intent = Intent(this, FriendDetailActivity::class.java).apply {
                putExtra("user_id", member.userId)
                putExtra("access_token", accessToken)
            }
            startActivity(intent)
        }
    }

    /**
     * The current user is excluded only when the id read from
     * DynamicDetailActivity.currentUserIdForDelete is non-null. An owner may remove every other
     * member, including admins; an admin only ROLE_MEMBER entries; any other role none. Example:
     * roles 1, 2 and 3, with the current user as the admin, leaves just the role-3 member.
     */
    private fun kickableMembers(detail: GroupDetail): List<GroupMember> {
        val currentUserId = DynamicDetailActivity.currentUserIdForDelete
        return detail.members.filter { m ->
            if (currentUserId != null && m.userId == currentUserId) return@filter false
            detail.isOwner || (detail.isAdmin && m.role == ROLE_MEMBER)
        }
    }

    /**
     * Produces an array of {userId, name, avatarUrl} objects, where name is displayName. avatarUrl
     * is omitted for a null or blank picture, so two members might give
     * [{"userId":5,"name":"A","avatarUrl":"..."},{"userId":7,"name":"成员"}].
     */
    private fun buildKickMembersJson(members: List<GroupMember>): String {
        val arr = JsonArray()
        members.forEach { m ->
            val obj = JsonObject()
            obj.addProperty("userId", m.userId)
            obj.addProperty("name", m.displayName)
            m.profilePicture?.takeIf { it.isNotBlank() }?.let { obj.addProperty("avatarUrl", it) }
            arr.add(obj)
        }
        return Gson().toJson(arr)
    }

    /**
     * The row layout must contain views with ids tvLabel, ivArrow and tvValue, or findViewById
     * returns null and these calls throw.
     */
    private fun setupMenuRow(row: View, label: String, showArrow: Boolean, showValue: Boolean) {
        row.findViewById<TextView>(R.id.tvLabel).text = label
        row.findViewById<ImageView>(R.id.ivArrow).visibility = if (showArrow) View.VISIBLE else View.GONE
        row.findViewById<TextView>(R.id.tvValue).visibility = if (showValue) View.VISIBLE else View.GONE
    }

    /**
     * Runs the request on Dispatchers.IO and handles the result on the main thread inside
     * lifecycleScope, so the work is cancelled when the activity is destroyed. This also runs for
     * every refetch, so a failed refetch closes the screen too.
     */
    private fun fetchGroupDetail() {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                fetchGroupDetailResult(this@GroupDetailActivity)
            }
            // Success needs both a non-negative code and a non-empty decryptedData; anything else
            // is treated as a failure.
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                LogCollector.addLog("GroupDetail", "getGroupDetail 成功: ${result.decryptedData}", LogCollector.LogLevel.DEBUG)
                parseAndFill(result.decryptedData)
            } else {
                Toast.makeText(this@GroupDetailActivity, "获取群详情失败: ${result.message}", Toast.LENGTH_SHORT).show()
                LogCollector.addLog("GroupDetail", "getGroupDetail 失败 code=${result.code}, msg=${result.message}", LogCollector.LogLevel.WARN)
                finish()
            }
        }
    }

    /**
     * Any parsing or UI exception is caught and only logged and toasted. groupDetail keeps its
     * previous value and the screen stays open, unlike a failed fetch.
     */
    private fun parseAndFill(decryptedJson: String) {
        try {
            val root = extractRoot(decryptedJson)
            val detail = parseGroupDetail(root)
            groupDetail = detail
            applyDetail(detail)
        } catch (e: Exception) {
            LogCollector.addLog("GroupDetail", "解析群详情异常: ${e.message}", LogCollector.LogLevel.ERROR)
            Toast.makeText(this, "解析群详情失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun applyDetail(detail: GroupDetail) {
        // The count comes from memberCount, which falls back to the parsed list size when the
        // server omits it.
        binding.toolbar.tvToolbarTitle.text = "群聊信息(${detail.memberCount})"
        binding.itemGroupName.root.findViewById<TextView>(R.id.tvValue).text = detail.groupName.orEmpty()
        binding.itemAnnouncement.root.visibility = View.VISIBLE
        binding.spacerAfterAnnouncement.visibility = View.VISIBLE
        binding.itemAnnouncement.root.findViewById<TextView>(R.id.tvValue).text = detail.groupNotice.orEmpty()

        // 根据角色控制 UI 和按钮
        when (detail.currentUserRole) {
            ROLE_OWNER -> {
                binding.itemAdmin.root.visibility = View.VISIBLE
                binding.spacerAfterAdmin.visibility = View.VISIBLE
                // Counted from the member list, not from a server field. For example, two members
                // with role 2 show "2人", and none hides the value.
                val adminCount = detail.members.count { it.role == ROLE_ADMIN }
                val tvAdmin = binding.itemAdmin.root.findViewById<TextView>(R.id.tvValue)
                if (adminCount > 0) {
                    tvAdmin.text = "${adminCount}人"
                    tvAdmin.visibility = View.VISIBLE
                } else {
                    tvAdmin.text = ""
                    tvAdmin.visibility = View.GONE
                }

                binding.btnDestructive.text = "解散群聊"
                membersAdapter.showRemoveButton = true
            }
            // Admins may remove members but cannot manage admins, so the admin row and its spacer
            // are hidden.
            ROLE_ADMIN -> {
                binding.itemAdmin.root.visibility = View.GONE
                binding.spacerAfterAdmin.visibility = View.GONE
                binding.btnDestructive.text = "退出群聊"
                membersAdapter.showRemoveButton = true
            }
            else -> {
                // 普通成员及其他角色
                binding.itemAdmin.root.visibility = View.GONE
                binding.spacerAfterAdmin.visibility = View.GONE
                binding.btnDestructive.text = "退出群聊"
                membersAdapter.showRemoveButton = false
            }
        }

        // This is a compile-time false constant, so no listener is attached here either.
        if (SHOW_WIP_CHAT_ACTIONS) {
            binding.switchMute.setOnCheckedChangeListener { _, _ ->
                Toast.makeText(this, "消息免打扰功能开发中", Toast.LENGTH_SHORT).show()
            }
        }

        // Must come after showRemoveButton is set in the branch above, because setMembers reads
        // that flag to decide whether the Remove tile is added.
        membersAdapter.setMembers(detail.members)
    }

    /**
     * Hides both work-in-progress rows together with their spacers, so no gaps are left where they
     * were.
     */
    private fun applyWipChatActionsVisibility() {
        binding.rowMute.visibility = View.GONE
        binding.spacerAfterMute.visibility = View.GONE
        binding.itemClearChat.root.visibility = View.GONE
        binding.spacerAfterClearChat.visibility = View.GONE
    }

    /**
     * Confirms before quitting; quitGroup runs only if the user taps the confirm button.
     */
    private fun showQuitGroupConfirm(groupId: Int) {
        showDestructiveConfirm(
            title = "退出群聊",
            message = "确定退出该群聊？",
            confirmText = "退出",
            onConfirm = { quitGroup(groupId) },
        )
    }

    /**
     * Confirms before dismissing; dismissGroup runs only if the user taps the confirm button.
     */
    private fun showDismissGroupConfirm(groupId: Int) {
        showDestructiveConfirm(
            title = "解散群聊",
            message = "解散后群聊将无法恢复，确定解散？",
            confirmText = "解散",
            onConfirm = { dismissGroup(groupId) },
        )
    }

    /**
     * Builds a two-button dialog from dialog_confirm_simple, inflated with no parent. Confirm
     * dismisses the dialog before running the action, and DialogUiHelper.applyCenterDialogWindow
     * is called after show().
     */
    private fun showDestructiveConfirm(
        title: String,
        message: String,
        confirmText: String,
        onConfirm: () -> Unit,
    ) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_simple, null)
        view.findViewById<TextView>(R.id.tvTitle).text = title
        view.findViewById<TextView>(R.id.tvMessage).text = message
        view.findViewById<TextView>(R.id.btnCancel).text = "取消"
        view.findViewById<TextView>(R.id.btnConfirm).text = confirmText
        val dialog = Dialog(this, R.style.Theme_EncryptionDemo_Dialog)
        dialog.setContentView(view)
        view.findViewById<TextView>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }
        dialog.show()
        DialogUiHelper.applyCenterDialogWindow(dialog)
    }

    /**
     * A non-negative code counts as success: the result flag is set and the screen finishes. On
     * failure, the screen stays open and the failure is toasted and logged.
     */
    private fun quitGroup(groupId: Int) {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                requestQuitGroupResult(groupId, this@GroupDetailActivity)
            }
            if (result.code >= 0) {
                Toast.makeText(this@GroupDetailActivity, "已退出群聊", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK, Intent().putExtra(EXTRA_GROUP_LEFT_OR_DISMISSED, true))
                finish()
            } else {
                Toast.makeText(this@GroupDetailActivity, "退出群聊失败: ${result.message}", Toast.LENGTH_SHORT).show()
                LogCollector.addLog("GroupDetail", "quitGroup 失败 code=${result.code}, msg=${result.message}", LogCollector.LogLevel.WARN)
            }
        }
    }

    /**
     * Same flow as quitGroup, but using the dismiss request and its own messages.
     */
    private fun dismissGroup(groupId: Int) {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                requestDismissGroupResult(groupId, this@GroupDetailActivity)
            }
            if (result.code >= 0) {
                Toast.makeText(this@GroupDetailActivity, "群聊已解散", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK, Intent().putExtra(EXTRA_GROUP_LEFT_OR_DISMISSED, true))
                finish()
            } else {
                Toast.makeText(this@GroupDetailActivity, "解散群聊失败: ${result.message}", Toast.LENGTH_SHORT).show()
                LogCollector.addLog("GroupDetail", "dismissGroup 失败 code=${result.code}, msg=${result.message}", LogCollector.LogLevel.WARN)
            }
        }
    }

    /**
     * Unwraps a "data" object when present. {"data":{"groupId":5}} yields {"groupId":5}, while
     * {"groupId":5} is returned as is.
     */
    private fun extractRoot(body: String): JsonObject {
        val json = Gson().fromJson(body, JsonObject::class.java)
        return if (json.has("data") && json["data"].isJsonObject) json.getAsJsonObject("data") else json
    }

    /**
     * Each missing field has a fallback: groupId falls back to the intent value, memberCount to
     * the parsed list size, the role to ROLE_MEMBER, and the disturb flag to off. Example: with no
     * currentUserRole, the role is 3, so isOwner, isAdmin and canEditNotice are all false.
     */
    private fun parseGroupDetail(root: JsonObject): GroupDetail {
        val arr = root.get("members")?.takeIf { it.isJsonArray }?.asJsonArray
        val members = parseMembers(arr)
        val role = intVal(root, "currentUserRole") ?: ROLE_MEMBER
        return GroupDetail(
            groupId = intVal(root, "groupId") ?: groupId,
            groupName = str(root, "groupName"),
            groupNotice = str(root, "groupNotice"),
            createTime = str(root, "createTime"),
            memberCount = intVal(root, "memberCount") ?: members.size,
            currentUserRole = role,
            currentUserDisturb = intVal(root, "currentUserDisturb") ?: DISTURB_OFF,
            currentUserRemark = str(root, "currentUserRemark"),
            isOwner = role == ROLE_OWNER,
            isAdmin = role == ROLE_ADMIN,
            canEditNotice = role == ROLE_OWNER || role == ROLE_ADMIN,
            members = members,
        )
    }

    /**
     * Skips array entries that are not objects or have no readable userId. A missing member role
     * defaults to ROLE_MEMBER.
     */
    private fun parseMembers(arr: JsonArray?): List<GroupMember> {
        if (arr == null) return emptyList()
        return arr.mapNotNull { elem ->
            if (!elem.isJsonObject) return@mapNotNull null
            val o = elem.asJsonObject
            val userId = intVal(o, "userId") ?: return@mapNotNull null
            val nickname = str(o, "nickname")
            val profilePicture = str(o, "profilePicture")
            val groupNickname = str(o, "groupNickname")
            val memberRole = intVal(o, "role") ?: ROLE_MEMBER
            val joinTime = str(o, "joinTime")
            val remark = str(o, "remark")
            val displayName = resolveMemberDisplayName(groupNickname, remark, nickname)
            GroupMember(userId, nickname, profilePicture, groupNickname, memberRole, joinTime, remark, displayName)
        }
    }

    /** 依次回退：群昵称 → 备注 → 昵称 → 「成员」，空白值跳过 */
    private fun resolveMemberDisplayName(
        groupNickname: String?,
        remark: String?,
        nickname: String?,
    ): String =
        groupNickname?.takeIf { it.isNotBlank() }
            ?: remark?.takeIf { it.isNotBlank() }
            ?: nickname?.takeIf { it.isNotBlank() }
            ?: "成员"

    /**
     * Accepts only JSON primitives, so objects, arrays and JSON null give null. The value is
     * trimmed, and an empty result also gives null: "  abc " yields "abc", and "   " yields null.
     */
    private fun str(o: JsonObject, key: String): String? =
        o.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Numbers go through asInt and strings are parsed. For example, 12 and "12" both give 12,
     * while "abc", JSON null, objects and arrays give null.
     */
    private fun intVal(o: JsonObject, key: String): Int? =
        o.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p ->
            when {
                p.isNumber -> p.asInt
                p.isString -> p.asString.toIntOrNull()
                else -> null
            }
        }

    /**
     * On a cache hit, onLoaded runs at once, synchronously. Otherwise the image is downloaded and
     * decoded on Dispatchers.IO. A non-success status, an exception or an undecodable body gives
     * null, and then onLoaded is never called and nothing is cached.
     */
    private fun loadAvatar(url: String, onLoaded: (Bitmap) -> Unit) {
        avatarCache.get(url)?.let { onLoaded(it); return }
        lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    val request = Request.Builder().url(url).build()
                    // use closes the response even when decoding throws.
                    avatarHttpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) null
                        else response.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }
                    }
                } catch (e: Exception) {
                    null
                }
            }
            if (bitmap != null) {
                avatarCache.put(url, bitmap)
                onLoaded(bitmap)
            }
        }
    }

    /**
     * One grid cell: a member tile, or one of the two action tiles that follow the members.
     */
    private sealed class GridItem {
        data class Member(val member: GroupMember) : GridItem()
        data object Add : GridItem()
        /** 移除成员入口（管理员/群主可见） */
        data object Remove : GridItem()
    }

    /**
     * The items list holds every member tile first, then Add, then Remove when showRemoveButton is
     * set. Example: three members for an owner gives five items, with members at positions 0 to 2,
     * Add at 3 and Remove at 4.
     */
    internal inner class MembersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val items = mutableListOf<GridItem>()
        var onAddClick: (() -> Unit)? = null
        var onRemoveClick: (() -> Unit)? = null
        var onMemberClick: ((GroupMember) -> Unit)? = null
        /**
         * Read only inside setMembers, so changing it alone does not change the grid until
         * setMembers is called again.
         */
        var showRemoveButton: Boolean = false

        fun setMembers(members: List<GroupMember>) {
            items.clear()
            items.addAll(members.map { GridItem.Member(it) })
            items.add(GridItem.Add)
            if (showRemoveButton) items.add(GridItem.Remove)
            // Rebinds every visible tile, because the whole list was replaced.
            notifyDataSetChanged()
        }

        override fun getItemViewType(position: Int): Int = when (items[position]) {
            is GridItem.Member -> 0
            GridItem.Add -> 1
            GridItem.Remove -> 2
        }

        /**
         * The action holders' lambdas read onAddClick and onRemoveClick at click time, so
         * callbacks assigned after the holders are created still take effect.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                0 -> MemberViewHolder(ItemGroupDetailMemberBinding.inflate(inflater, parent, false))
                1 -> ActionViewHolder(
                    ItemGroupDetailActionBinding.inflate(inflater, parent, false),
                    R.drawable.ic_group_add,
                ) { onAddClick?.invoke() }
                else -> ActionViewHolder(
                    ItemGroupDetailActionBinding.inflate(inflater, parent, false),
                    R.drawable.ic_group_remove,
                ) { onRemoveClick?.invoke() }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = items[position]) {
                is GridItem.Member -> (holder as MemberViewHolder).bind(item.member, position)
                GridItem.Add, GridItem.Remove -> (holder as ActionViewHolder).bind()
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Shared holder for the Add and Remove tiles; only the icon and the click action differ.
         */
        private inner class ActionViewHolder(
            private val binding: ItemGroupDetailActionBinding,
            private val iconRes: Int,
            private val onClick: () -> Unit,
        ) : RecyclerView.ViewHolder(binding.root) {
            /**
             * The icon and listener are set on every bind, since a holder can be rebound.
             */
            fun bind() {
                binding.ivActionIcon.setImageResource(iconRes)
                binding.btnAction.setOnClickListener { onClick() }
            }
        }

        internal inner class MemberViewHolder(
            val binding: ItemGroupDetailMemberBinding,
        ) : RecyclerView.ViewHolder(binding.root) {

            /**
             * Runs once per holder: the avatar is clipped to the outline of its background.
             */
            init {
                binding.ivAvatar.clipToOutline = true
                binding.ivAvatar.outlineProvider = ViewOutlineProvider.BACKGROUND
            }

            /**
             * index is the adapter position, so a member's color follows its place in the grid.
             * The old image is cleared first because holders are reused.
             */
            fun bind(member: GroupMember, index: Int) {
                binding.tvName.text = member.displayName
                binding.root.setOnClickListener { onMemberClick?.invoke(member) }

                // With eight colors, index 10 gives 10 % 8 = 2, the third color.
                val color = avatarColors[index % avatarColors.size]
                binding.ivAvatar.setBackgroundColor(color)
                binding.ivAvatar.setImageDrawable(null)

                val url = member.profilePicture?.trim().orEmpty()
                if (url.isNotEmpty()) {
                    // The position is captured now and compared when the bitmap arrives. If the
                    // holder has been rebound to another position by then, the bitmap is not
                    // applied.
                    val pos = adapterPosition
                    // 回调时若视图已被复用到其他位置则忽略
                    loadAvatar(url) { bitmap ->
                        if (adapterPosition == pos) binding.ivAvatar.setImageBitmap(bitmap)
                    }
                }
            }
        }

    }

}
