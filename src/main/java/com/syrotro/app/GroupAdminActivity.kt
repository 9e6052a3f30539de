/*
 * Provides a screen for appointing and removing group admins. onCreate checks the group id, wires
 * up two lists and calls fetchGroupDetail. fetchGroupDetail loads the group on an IO thread, drops
 * owners while parsing the members, and splits the rest into an admin list and a candidate list.
 * Appointing uses the candidate that CandidatesAdapter reports into selectedCandidateId. Removing
 * goes through a confirm dialog. Both actions call the API and then refetch the whole group. Both
 * adapters share bindAvatar and its bitmap cache.
 */
package com.syrotro.app

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.databinding.ActivityGroupAdminBinding
import com.syrotro.app.databinding.ItemGroupAdminCandidateBinding
import com.syrotro.app.databinding.ItemGroupAdminRowBinding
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

/**
 * 群管理员任命页。
 * - 已有管理员列表：右侧「取消管理员」
 * - 添加管理员：点击标题栏展开/收起可任命成员列表（仅普通成员）
 */
class GroupAdminActivity : AppCompatActivity() {

    companion object {
        /**
         * EXTRA_GROUP_ID is read once into groupId. EXTRA_ACCESS_TOKEN is only handed to
         * SessionTokenResolver.resolve as a key.
         */
        const val EXTRA_GROUP_ID = "extra_group_id"
        const val EXTRA_ACCESS_TOKEN = "extra_access_token"

        /**
         * This is passed to notifyItemChanged so the three-argument onBindViewHolder redraws only
         * the checkbox.
         */
        private const val PAYLOAD_SELECTION = "selection"

        /**
         * These are role codes from the members JSON. A missing role parses as ROLE_MEMBER,
         * ROLE_OWNER entries are skipped in parseMembers, and applyMembers puts ROLE_ADMIN in one
         * list and ROLE_MEMBER in the other.
         */
        private const val ROLE_OWNER = 1
        private const val ROLE_ADMIN = 2
        private const val ROLE_MEMBER = 3

        /**
         * These are eight placeholder backgrounds, picked by row position modulo 8. For example,
         * position 10 uses index 2.
         */
        private val avatarColors = intArrayOf(
            -24504,
            -5909256,
            -1414265,
            -12294270,
            -8266943,
            -11446950,
            -2025923,
            -13209896
        )

        /**
         * The client lives in the companion, so every instance and every avatar download shares
         * it, with 10-second connect and read timeouts.
         */
        internal val avatarHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    private lateinit var binding: ActivityGroupAdminBinding

    /**
     * The value is read lazily and is -1 when the extra is absent. onCreate rejects that, and also
     * 0 or any negative id.
     */
    private val groupId by lazy { intent.getIntExtra(EXTRA_GROUP_ID, -1) }
    /**
     * This is a getter, so the token is resolved again on every API call, not cached.
     */
    private val accessToken
        get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    /**
     * Holds up to 64 decoded bitmaps keyed by trimmed avatar URL. sizeOf is not overridden, so
     * each entry counts as one.
     */
    private val avatarCache = object : LruCache<String, Bitmap>(64) {}

    private val adminsAdapter = AdminsAdapter()
    private val candidatesAdapter = CandidatesAdapter()

    /**
     * Holds the last parsed member list, owners already removed, and is replaced on every refresh.
     */
    private var allMembers: List<MemberItem> = emptyList()
    /**
     * Mirrors CandidatesAdapter's selection through onSelectionChanged. It is passed back into
     * setItems on each refresh, so a selection survives a reload only while that user is still a
     * candidate.
     */
    private var selectedCandidateId: Int? = null
    /**
     * Flipped by the header and its toggle icon, and reset to collapsed after a successful
     * appointment.
     */
    private var addSectionExpanded = false

    /**
     * Represents one non-owner member. A role other than ROLE_ADMIN or ROLE_MEMBER is kept here
     * but appears in neither list.
     */
    data class MemberItem(
        val userId: Int,
        val displayName: String,
        val profilePicture: String?,
        val role: Int
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * The guard runs before inflation, so on this path binding is never initialized, and
         * returning right after finish keeps later code from touching it.
         */
        if (groupId <= 0) {
            Toast.makeText(this, "缺少 groupId", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        binding = ActivityGroupAdminBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnDone.setOnClickListener { onDoneClicked() }
        binding.layoutAddHeader.setOnClickListener { toggleAddSection() }
        binding.ivAddToggle.setOnClickListener { toggleAddSection() }

        binding.rvAdmins.layoutManager = LinearLayoutManager(this)
        binding.rvAdmins.adapter = adminsAdapter
        /**
         * Without an item animator, notifyItemChanged on a checkbox row repaints in place rather
         * than cross-fading.
         */
        binding.rvAdmins.itemAnimator = null

        binding.rvCandidates.layoutManager = LinearLayoutManager(this)
        binding.rvCandidates.adapter = candidatesAdapter
        binding.rvCandidates.itemAnimator = null

        /**
         * Callbacks are set before the first fetch so the first setItems can already report a
         * dropped selection.
         */
        adminsAdapter.onRemoveClick = { member -> showRemoveAdminConfirm(member) }

        candidatesAdapter.onSelectionChanged = { id ->
            selectedCandidateId = id
        }

        fetchGroupDetail()
    }

    /**
     * An empty list still becomes VISIBLE here, with only a toast. The next applyMembers hides it
     * again while it stays empty.
     */
    private fun toggleAddSection() {
        addSectionExpanded = !addSectionExpanded
        binding.rvCandidates.visibility = if (addSectionExpanded) View.VISIBLE else View.GONE
        if (addSectionExpanded && candidatesAdapter.itemCount == 0) {
            Toast.makeText(this, "暂无可任命成员", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The button is disabled for the request to stop double taps from appointing twice. It is
     * re-enabled on both outcomes.
     */
    private fun onDoneClicked() {
        val userId = selectedCandidateId
        if (userId == null) {
            Toast.makeText(this, "请至少选择一位成员", Toast.LENGTH_SHORT).show()
            return
        }
        binding.btnDone.isEnabled = false

        lifecycleScope.launch {
            LogCollector.addLog("GroupAdmin", "任命管理员 groupId=$groupId, userId=$userId", LogCollector.LogLevel.INFO)
            val result = withContext(Dispatchers.IO) {
                ApiService.requestAppointAdmin(groupId, userId, accessToken)
            }
            binding.btnDone.isEnabled = true
            // Here, as in the other two API calls, a code of 0 or more counts as success and a
            // negative code as failure.
            if (result.code >= 0) {
                Toast.makeText(this@GroupAdminActivity, "任命成功", Toast.LENGTH_SHORT).show()
                LogCollector.addLog("GroupAdmin", "appointAdmin 成功 groupId=$groupId, userId=$userId", LogCollector.LogLevel.SUCCESS)
                // Clears the selection and collapses the list before refetching. The appointed
                // user becomes an admin, so setItems would drop them anyway.
                selectedCandidateId = null
                addSectionExpanded = false
                binding.rvCandidates.visibility = View.GONE
                // RESULT_OK tells the caller roles changed. It is set on each success and stays
                // set even if a later action fails.
                setResult(RESULT_OK)
                fetchGroupDetail()
            } else {
                Toast.makeText(this@GroupAdminActivity, "任命失败: ${result.message}", Toast.LENGTH_SHORT).show()
                LogCollector.addLog("GroupAdmin", "appointAdmin 失败 code=${result.code}, msg=${result.message}", LogCollector.LogLevel.WARN)
            }
        }
    }

    /**
     * Builds a confirm dialog from a shared layout. Only the confirm button goes on to
     * performRemoveAdmin; cancel just dismisses.
     */
    private fun showRemoveAdminConfirm(member: MemberItem) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_simple, null)
        dialogView.findViewById<TextView>(R.id.tvTitle).text = "取消管理员"
        dialogView.findViewById<TextView>(R.id.tvMessage).text =
            "确定取消「${member.displayName}」的管理员身份？"
        dialogView.findViewById<TextView>(R.id.btnCancel).text = "取消"
        dialogView.findViewById<TextView>(R.id.btnConfirm).text = "确定"

        val dialog = Dialog(this, R.style.Theme_EncryptionDemo_Dialog)
        dialog.setContentView(dialogView)
        dialogView.findViewById<TextView>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
            dialog.dismiss()
            performRemoveAdmin(member)
        }
        dialog.show()
        DialogUiHelper.applyCenterDialogWindow(dialog)
    }

    /**
     * On success, clears the selection if it points at the removed user, marks RESULT_OK and
     * refetches so the user moves from the admin list to the candidate list.
     */
    private fun performRemoveAdmin(member: MemberItem) {
        lifecycleScope.launch {
            LogCollector.addLog("GroupAdmin", "解除管理员 groupId=$groupId, userId=${member.userId}", LogCollector.LogLevel.INFO)
            val result = withContext(Dispatchers.IO) {
                ApiService.requestRemoveAdmin(groupId, member.userId, accessToken)
            }
            if (result.code >= 0) {
                Toast.makeText(this@GroupAdminActivity, "已取消管理员", Toast.LENGTH_SHORT).show()
                LogCollector.addLog(
                    "GroupAdmin",
                    "removeAdmin 成功 groupId=$groupId, userId=${member.userId}",
                    LogCollector.LogLevel.SUCCESS
                )
                if (selectedCandidateId == member.userId) selectedCandidateId = null
                setResult(RESULT_OK)
                fetchGroupDetail()
            } else {
                Toast.makeText(this@GroupAdminActivity, "操作失败: ${result.message}", Toast.LENGTH_SHORT).show()
                LogCollector.addLog(
                    "GroupAdmin",
                    "removeAdmin 失败 code=${result.code}, msg=${result.message}",
                    LogCollector.LogLevel.WARN
                )
            }
        }
    }

    /**
     * Success needs both a non-negative code and a non-empty payload. Anything else shows a toast
     * and finishes, so a failed refresh after an appoint or remove also closes the screen.
     */
    private fun fetchGroupDetail() {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiService.requestGetGroupDetail(groupId, accessToken)
            }
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                applyMembers(parseMembers(result.decryptedData))
            } else {
                Toast.makeText(
                    this@GroupAdminActivity,
                    "获取群详情失败: ${result.message}",
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }
    }

    /**
     * Each refresh replaces both lists completely. A member whose role is neither 2 nor 3 is left
     * out of both.
     */
    private fun applyMembers(members: List<MemberItem>) {
        allMembers = members
        val admins = members.filter { it.role == ROLE_ADMIN }
        val candidates = members.filter { it.role == ROLE_MEMBER }

        adminsAdapter.setItems(admins)
        candidatesAdapter.setItems(candidates, selectedCandidateId)

        // Visibility is adjusted only while expanded; a collapsed list stays GONE regardless of
        // content.
        if (addSectionExpanded) {
            binding.rvCandidates.visibility = if (candidates.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Skips non-object entries, entries without a parsable userId, and owners. For example,
     * {"userId":"7","role":2,"nickname":" Amy "} becomes MemberItem(7, "Amy", null, 2).
     */
    private fun parseMembers(decryptedJson: String): List<MemberItem> {
        val root = extractRoot(decryptedJson)
        val membersArr = root.get("members")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        val list = mutableListOf<MemberItem>()
        for (el in membersArr) {
            if (!el.isJsonObject) continue
            val m = el.asJsonObject
            val userId = m.intVal("userId") ?: continue
            val role = m.intVal("role") ?: ROLE_MEMBER
            if (role == ROLE_OWNER) continue
            list.add(
                MemberItem(
                    userId = userId,
                    displayName = resolveMemberDisplayName(
                        m.str("groupNickname"),
                        m.str("remark"),
                        m.str("nickname")
                    ),
                    profilePicture = m.str("profilePicture"),
                    role = role
                )
            )
        }
        return list
    }

    /**
     * Accepts both a wrapped {"data":{...}} response and a bare member object. A "data" field that
     * is not an object leaves the outer object as root.
     */
    private fun extractRoot(decryptedJson: String): JsonObject {
        val json = Gson().fromJson(decryptedJson, JsonObject::class.java)
        return if (json.has("data") && json.get("data").isJsonObject) json.getAsJsonObject("data") else json
    }

    /**
     * Precedence is group nickname, then remark, then nickname, then the fixed fallback. Blank
     * values fall through to the next choice.
     */
    private fun resolveMemberDisplayName(
        groupNickname: String?,
        remark: String?,
        nickname: String?
    ): String {
        if (!groupNickname.isNullOrBlank()) return groupNickname
        if (!remark.isNullOrBlank()) return remark
        if (!nickname.isNullOrBlank()) return nickname
        return "成员"
    }

    /**
     * Reads only primitives, so numbers and booleans come back as their text. The value is
     * trimmed, and an empty result becomes null.
     */
    private fun JsonObject.str(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Accepts either a JSON number or a numeric string. For example, 12 and "12" both give 12,
     * while "12a", objects and arrays give null.
     */
    private fun JsonObject.intVal(key: String): Int? {
        val el = get(key) ?: return null
        if (!el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        return when {
            p.isNumber -> p.asInt
            p.isString -> p.asString?.toIntOrNull()
            else -> null
        }
    }

    /**
     * Paints the palette colour, clears the old image and tags the view with the URL. A cache hit
     * shows the bitmap at once. Otherwise the download runs on IO, any exception yields null, and
     * decodeByteArray may also return null for bytes that are not an image.
     */
    private fun bindAvatar(imageView: ImageView, member: MemberItem, index: Int) {
        imageView.setBackgroundColor(avatarColors[index % avatarColors.size])
        imageView.setImageDrawable(null)
        val url = member.profilePicture?.trim().orEmpty()
        // The tag records which URL this view is waiting for, so a late download for a recycled
        // row can be told apart.
        imageView.tag = url
        if (url.isEmpty()) return
        avatarCache.get(url)?.let {
            imageView.setImageBitmap(it)
            imageView.background = null
            return
        }

        lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) {
                try {
                    val req = Request.Builder().url(url).build()
                    val resp = avatarHttpClient.newCall(req).execute()
                    resp.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                } catch (_: Exception) {
                    null
                }
            }
            // 视图已被复用到其他成员时不再设置
            if (imageView.tag != url) return@launch
            // Only decoded bitmaps are cached. A failed download is retried on the next bind, and
            // the placeholder colour stays.
            if (bmp != null) {
                avatarCache.put(url, bmp)
                imageView.setImageBitmap(bmp)
                imageView.background = null
            }
        }
    }

    // ── 已有管理员列表 ─────────────────────────────────────────────────────

    inner class AdminsAdapter : RecyclerView.Adapter<AdminsAdapter.AdminViewHolder>() {

        /**
         * setItems replaces the whole list and redraws every row on each refresh.
         */
        private val items = mutableListOf<MemberItem>()
        /**
         * Set by the activity to open the confirm dialog.
         */
        var onRemoveClick: ((MemberItem) -> Unit)? = null

        fun setItems(newItems: List<MemberItem>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdminViewHolder {
            val binding = ItemGroupAdminRowBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return AdminViewHolder(binding)
        }

        override fun onBindViewHolder(holder: AdminViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        inner class AdminViewHolder(private val b: ItemGroupAdminRowBinding) :
            RecyclerView.ViewHolder(b.root) {

            init {
                // Clips the avatar to the outline of its background drawable.
                b.ivAvatar.clipToOutline = true
                b.ivAvatar.outlineProvider = ViewOutlineProvider.BACKGROUND
            }

            fun bind(member: MemberItem) {
                b.tvName.text = member.displayName
                bindAvatar(b.ivAvatar, member, adapterPosition)
                // The listener captures the member from this bind. Rebinding the holder replaces
                // it.
                b.btnRemove.setOnClickListener { onRemoveClick?.invoke(member) }
            }
        }
    }

    // ── 可任命成员列表（单选）────────────────────────────────────────────────

    inner class CandidatesAdapter : RecyclerView.Adapter<CandidatesAdapter.CandidateViewHolder>() {

        private val items = mutableListOf<MemberItem>()
        /**
         * Source of truth for the checkbox. The activity's selectedCandidateId mirrors it through
         * onSelectionChanged.
         */
        private var selectedId: Int? = null
        var onSelectionChanged: ((Int?) -> Unit)? = null

        fun setItems(newItems: List<MemberItem>, selectedUserId: Int?) {
            items.clear()
            items.addAll(newItems)
            // Keeps the previous selection only if that user is still in the new list. For
            // example, with 7 selected and a new list lacking 7, selectedId becomes null and the
            // callback reports null.
            selectedId = selectedUserId?.takeIf { id -> newItems.any { it.userId == id } }
            if (selectedId != selectedUserId) onSelectionChanged?.invoke(selectedId)
            notifyDataSetChanged()
        }

        /**
         * This is a single-choice selection. Tapping the selected row again does nothing, so it
         * never deselects. Otherwise the old and new rows are repainted with the selection payload
         * and the new id is reported.
         */
        fun select(userId: Int) {
            if (selectedId == userId) return
            selectedId?.let { notifyItemChangedAt(it) }
            selectedId = userId
            notifyItemChangedAt(userId)
            onSelectionChanged?.invoke(selectedId)
        }

        /**
         * Maps a userId to its row index. An id not in the list is ignored.
         */
        private fun notifyItemChangedAt(userId: Int) {
            val index = items.indexOfFirst { it.userId == userId }
            if (index >= 0) notifyItemChanged(index, PAYLOAD_SELECTION)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CandidateViewHolder {
            val binding = ItemGroupAdminCandidateBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return CandidateViewHolder(binding)
        }

        override fun onBindViewHolder(holder: CandidateViewHolder, position: Int) {
            holder.bind(items[position])
        }

        /**
         * With a payload, only the checkbox is redrawn and the name and avatar are left alone.
         * Without one, super falls back to the two-argument full bind.
         */
        override fun onBindViewHolder(
            holder: CandidateViewHolder,
            position: Int,
            payloads: MutableList<Any>
        ) {
            if (payloads.isNotEmpty()) {
                holder.bindSelection(items[position])
                return
            }
            super.onBindViewHolder(holder, position, payloads)
        }

        override fun getItemCount(): Int = items.size

        inner class CandidateViewHolder(private val b: ItemGroupAdminCandidateBinding) :
            RecyclerView.ViewHolder(b.root) {

            init {
                b.ivAvatar.clipToOutline = true
                b.ivAvatar.outlineProvider = ViewOutlineProvider.BACKGROUND
            }

            fun bind(member: MemberItem) {
                b.tvName.text = member.displayName
                bindAvatar(b.ivAvatar, member, adapterPosition)
                bindSelection(member)
                b.layoutRow.setOnClickListener { select(member.userId) }
            }

            /**
             * The checkbox state is derived from the adapter's selectedId at bind time, not stored
             * in the row.
             */
            fun bindSelection(member: MemberItem) {
                val selected = selectedId == member.userId
                b.ivCheck.setImageResource(
                    if (selected) R.drawable.ic_checkbox_checked else R.drawable.ic_checkbox_unchecked
                )
            }
        }
    }
}
