/*
 * Lets the user pick people from a letter-grouped list and then create a group chat, invite the
 * picks into an existing group, or remove group members, depending on intent extras. onCreate
 * reads the extras, sets up two RecyclerViews and an A–Z/# index bar, then fills the lower list
 * either from a friend list fetched off the main thread and parsed by parseFriends, or from member
 * JSON passed in the intent. Both adapters share the activity's selectedFriends map and
 * lockedMemberIds set: the lower list toggles entries, and each change rebuilds the chip row at
 * the top. onDoneClicked routes to one of three request paths, each disabling Done until its
 * result returns. Avatars load on IO through a shared OkHttp client and are kept in a per-activity
 * LruCache keyed by URL.
 */
package com.syrotro.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.databinding.ActivitySelectFriendsForGroupBinding
import com.syrotro.app.databinding.ItemSelectFriendBinding
import com.syrotro.app.databinding.ItemSelectedFriendChipBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.FriendDisplayName
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.OfficialAccountUi
import com.syrotro.app.utils.SessionTokenResolver
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Select Friends For Group
 * - 建群：顶部已选头像横向列表；底部好友昵称分组列表
 * - 拉人：已在群成员视为已选并锁定；语义同建群，完成后 inviteGroupMember
 * - 踢人：成员数据来自 EXTRA_KICK_MEMBERS_JSON；完成后 kickGroupMember
 */
class SelectFriendsForGroupActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any view is touched; reading it earlier throws because it is
     * lateinit.
     */
    internal lateinit var binding: ActivitySelectFriendsForGroupBinding
    /**
     * Resolved again on every read rather than stored, so each request and the chat intent use
     * whatever SessionTokenResolver returns at that moment.
     */
    internal val accessToken: String?
        get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    /**
     * Read once from the intent and cached; -1 when the extra is absent. Kick mode also uses this
     * id in its log lines.
     */
    internal val inviteGroupId: Int by lazy {
        intent.getIntExtra(EXTRA_GROUP_ID, -1)
    }

    /**
     * Re-reads the intent extra on each access; the flag defaults to false.
     */
    private val isKickMode: Boolean
        get() = intent.getBooleanExtra(EXTRA_IS_KICK_MODE, false)

    /**
     * Examples: group id 12 without the kick flag gives invite mode; group id -1 gives group
     * creation; the kick flag wins over any group id.
     */
    private val isInviteMode: Boolean
        get() = inviteGroupId > 0 && !isKickMode

    /** 已在群中、不可重复选择的成员 */
    private val lockedMemberIds: MutableSet<Int> = mutableSetOf()

    /** 群聊选人页头像按 url 缓存 */
    internal val avatarCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        // Sizes are counted in kilobytes to match the capacity, which is one eighth of the max
        // heap in KB; with a 256 MB heap the limit is 32768 KB of bitmaps, and the least recently
        // used entries are evicted past that.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    // 选中的好友（userId -> SelectableFriend），保持插入顺序
    private val selectedFriends = LinkedHashMap<Int, SelectableFriend>()

    // 底部好友列表 Adapter
    private val friendsAdapter = SelectFriendsAdapter()
    // 顶部选中头像 Adapter
    private val selectedAdapter = SelectedChipsAdapter()

    /**
     * Order matters here: the binding must exist before listeners are set, and locked ids must be
     * loaded before the adapter binds any row, since rows read lockedMemberIds when drawn.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySelectFriendsForGroupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra leaves the set empty; ids in it are shown checked but can never be
        // toggled or sent.
        intent.getIntArrayExtra(EXTRA_EXISTING_MEMBER_IDS)?.forEach { lockedMemberIds.add(it) }
        // When neither mode applies the title keeps the layout's default text.
        if (isKickMode) {
            binding.tvTitle.text = "移除"
        } else if (isInviteMode) {
            binding.tvTitle.text = "邀请"
        }

        // 顶部操作按钮
        binding.btnCancel.setOnClickListener { finish() }
        binding.btnDone.setOnClickListener { onDoneClicked() }

        // 底部好友列表
        binding.rvFriends.layoutManager = LinearLayoutManager(this)
        binding.rvFriends.setHasFixedSize(true)
        // With no item animator, the payload-only checkbox refresh redraws the row without a
        // change animation.
        binding.rvFriends.itemAnimator = null
        binding.rvFriends.adapter = friendsAdapter

        // 顶部选中列表
        binding.rvSelected.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvSelected.adapter = selectedAdapter

        // 监听选中变化
        friendsAdapter.onSelectionChanged = { updateSelectedSection() }

        // 字母索引
        setupAlphabetIndex()

        // Kick mode never requests the friend list; its rows come entirely from the intent JSON.
        if (isKickMode) {
            loadKickMembers()
        } else {
            fetchFriendList()
        }
    }

    // ======================= 字母索引 =======================

    private fun setupAlphabetIndex() {
        // Letters are Chars and "#" is a String, so the list is mixed and each entry goes through
        // toString before use; 27 index entries are created in total.
        val letters = ('A'..'Z').toList() + listOf("#")
        for (letter in letters) {
            val tv = TextView(this)
            tv.text = letter.toString()
            tv.textSize = 10f
            tv.setTextColor(getColor(R.color.hint_gray))
            tv.setPadding(0, 2, 0, 2)
            tv.setOnClickListener {
                // Returns -1 when no header exists for that letter, in which case nothing scrolls.
                val pos = friendsAdapter.getPositionForLetter(letter.toString())
                if (pos >= 0) binding.rvFriends.scrollToPosition(pos)
            }
            binding.alphabetIndex.addView(tv)
        }
    }

    // ======================= 请求好友列表 =======================

    private fun fetchFriendList() {
        lifecycleScope.launch {
            LogCollector.addLog(
                "SelectFriendsGroup",
                "请求好友列表，带Token=${!accessToken.isNullOrEmpty()}",
                LogCollector.LogLevel.INFO
            )
            // The request runs on IO; a negative code or empty decrypted data counts as failure
            // and ends with a toast.
            val result = withContext(Dispatchers.IO) { FetchFriendListResult(this@SelectFriendsForGroupActivity)() }
            if (result.code < 0 || result.decryptedData.isEmpty()) {
                Toast.makeText(this@SelectFriendsForGroupActivity, "获取好友列表失败: ${result.message}", Toast.LENGTH_SHORT).show()
                LogCollector.addLog(
                    "SelectFriendsGroup",
                    "friendList 失败 code=${result.code}, msg=${result.message}",
                    LogCollector.LogLevel.WARN
                )
                return@launch
            }

            // Parsing runs on Default; any exception becomes a toast and the list stays empty.
            val friends = try {
                withContext(Dispatchers.Default) { parseFriends(result.decryptedData) }
            } catch (e: Exception) {
                LogCollector.addLog(
                    "SelectFriendsGroup",
                    "解析好友列表异常: ${e.message}",
                    LogCollector.LogLevel.ERROR
                )
                Toast.makeText(this@SelectFriendsForGroupActivity, "解析好友列表失败", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // An empty result here can also mean every entry was filtered out as official,
            // nameless or duplicate.
            if (friends.isEmpty()) {
                Toast.makeText(this@SelectFriendsForGroupActivity, "暂无好友可选", Toast.LENGTH_SHORT).show()
                return@launch
            }

            friendsAdapter.setFriends(friends)
            LogCollector.addLog(
                "SelectFriendsGroup",
                "解析好友 ${friends.size} 人",
                LogCollector.LogLevel.SUCCESS
            )
        }
    }

    /** 解析好友列表：过滤官方账号，按 index / nickNameInitial 分组字母。 */
    internal fun parseFriends(decryptedJson: String): List<SelectableFriend> {
        // Counts raw occurrences of the quoted key in the text purely for the log; it does not
        // affect what is parsed.
        val isSysUserKeyCount = Regex(""""isSysUser"""").findAll(decryptedJson).count()
        LogCollector.addLog(
            "SelectFriendsGroup",
            "friendList 原文长度=${decryptedJson.length}, 含\"isSysUser\"键 $isSysUserKeyCount 次",
            LogCollector.LogLevel.INFO
        )
        // Expects a top-level array of sections, each holding an index letter and a friendList
        // array; a root that is not an array throws and is caught in fetchFriendList.
        val root = Gson().fromJson(decryptedJson, JsonArray::class.java)
        val list = mutableListOf<SelectableFriend>()
        val seen = mutableSetOf<Int>()
        var isSysUserCount = 0
        var officialSkipped = 0
        root.forEach { element ->
            if (!element.isJsonObject) return@forEach
            val section = element.asJsonObject
            // A missing or non-primitive index falls back to "#".
            val indexLetter = section["index"]?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString ?: "#"
            val friendArr = section["friendList"]?.takeIf { it.isJsonArray }?.asJsonArray ?: return@forEach
            friendArr.forEach { f ->
                if (!f.isJsonObject) return@forEach
                val fo = f.asJsonObject
                // remark is preferred, then friendRemark; FriendDisplayName.resolve picks the
                // shown name from that and the nickname.
                val remark = fo["remark"]?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                    ?: fo["friendRemark"]?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                val nickname = fo["nickname"]?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                val name = FriendDisplayName.resolve(remark, nickname)
                val avatarUrl = fo["profilePicture"]?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                val userId = FriendDisplayName.parseUserId(fo["userId"])
                val nickNameInitial = fo["nickNameInitial"]?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                // Only a present, non-null key is counted, for the summary log.
                val hasIsSysUserKey = fo.has("isSysUser") && !fo["isSysUser"].isJsonNull
                if (hasIsSysUserKey) isSysUserCount++
                val isSysUser = OfficialAccountUi.parseIsSysUser(fo)
                LogCollector.addLog(
                    "SelectFriendsGroup",
                    "候选 name=$name id=$userId hasIsSysUser=$hasIsSysUserKey isSysUser=$isSysUser",
                    LogCollector.LogLevel.INFO
                )
                // The official check runs before the name and id checks, so official entries are
                // counted as skipped even if they lack a name or id.
                if (OfficialAccountUi.isOfficial(isSysUser)) {
                    officialSkipped++
                    LogCollector.addLog(
                        "SelectFriendsGroup",
                        "已过滤官方账号 name=$name userId=$userId isSysUser=$isSysUser",
                        LogCollector.LogLevel.INFO
                    )
                    return@forEach
                }
                // Entries without a display name or a parsable user id are dropped without a log
                // line.
                if (name.isEmpty() || userId == null) return@forEach
                // seen spans all sections, so a userId appearing under both "A" and "#" keeps only
                // its first occurrence.
                if (!seen.add(userId)) return@forEach
                // The resulting key decides which section setFriends places the friend in.
                val letterIndex = FriendDisplayName.normalizeContactLetterIndex(indexLetter, nickNameInitial)
                list.add(SelectableFriend(userId = userId, name = name, avatarUrl = avatarUrl,
                    letterIndex = letterIndex))
            }
        }
        LogCollector.addLog(
            "SelectFriendsGroup",
            "选人结果：可选=${list.size}, 带isSysUser字段=$isSysUserCount, 过滤官方=$officialSkipped",
            LogCollector.LogLevel.INFO
        )
        return list
    }

    // ======================= 更新顶部选中区 =======================

    private fun updateSelectedSection() {
        // A snapshot copy in selection order, because the LinkedHashMap keeps insertion order.
        val list = selectedFriends.values.toList()
        selectedAdapter.setItems(list)
        // The top row is hidden whenever nothing is selected.
        binding.layoutSelected.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
    }

    // ======================= 踢人：本地成员列表 =======================

    private fun loadKickMembers() {
        // A missing extra becomes an empty string, which parseKickMembers turns into an empty
        // list.
        val members = parseKickMembers(intent.getStringExtra(EXTRA_KICK_MEMBERS_JSON).orEmpty())
        if (members.isEmpty()) {
            Toast.makeText(this, "暂无可移除成员", Toast.LENGTH_SHORT).show()
            LogCollector.addLog("SelectFriendsGroup", "踢人模式无可选成员", LogCollector.LogLevel.WARN)
            return
        }
        friendsAdapter.setFriends(members)
        LogCollector.addLog(
            "SelectFriendsGroup",
            "踢人模式展示成员 ${members.size} 人",
            LogCollector.LogLevel.SUCCESS
        )
    }

    private fun parseKickMembers(json: String): List<SelectableFriend> {
        // Blank input returns early without calling Gson.
        if (json.isBlank()) return emptyList()
        return try {
            val arr = Gson().fromJson(json, JsonArray::class.java)
            val list = mutableListOf<SelectableFriend>()
            arr.forEach { el ->
                if (!el.isJsonObject) return@forEach
                val o = el.asJsonObject
                // A missing userId skips the element, but a non-numeric primitive makes asInt
                // throw, and the catch below then discards the whole list.
                val userId = o["userId"]?.takeIf { it.isJsonPrimitive }?.asInt ?: return@forEach
                // Names are trimmed, and blank names skip the element.
                val name = o["name"]?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
                if (name.isEmpty()) return@forEach
                val avatarUrl = o["avatarUrl"]?.takeIf { it.isJsonPrimitive }?.asString
                // No section letter is available here, so the uppercased first character of the
                // name is the only input; "bob" passes "B".
                val letterIndex = FriendDisplayName.normalizeContactLetterIndex(
                    null,
                    name.firstOrNull()?.uppercaseChar()?.toString(),
                )
                list.add(
                    SelectableFriend(
                        userId = userId,
                        name = name,
                        avatarUrl = avatarUrl,
                        letterIndex = letterIndex,
                    ),
                )
            }
            list
        } catch (e: Exception) {
            LogCollector.addLog(
                "SelectFriendsGroup",
                "解析踢人成员列表异常: ${e.message}",
                LogCollector.LogLevel.ERROR,
            )
            emptyList()
        }
    }

    // ======================= 完成按钮 =======================

    private fun onDoneClicked() {
        // Kick mode is checked first, then invite mode; only when neither applies is a new group
        // created.
        if (isKickMode) {
            onKickDoneClicked()
            return
        }
        if (isInviteMode) {
            onInviteDoneClicked()
            return
        }
        if (selectedFriends.isEmpty()) {
            Toast.makeText(this, "请至少选择一位好友", Toast.LENGTH_SHORT).show()
            return
        }

        // Ids follow selection order; locked ids are never in the map, so they are never sent.
        val idList = selectedFriends.keys.toList()

        // Disabled so a second tap cannot start another request while this one is in flight.
        binding.btnDone.isEnabled = false
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                OnDoneClickedResult(idList, this@SelectFriendsForGroupActivity)()
            }
            binding.btnDone.isEnabled = true
            // Any non-negative code is treated as success and the decrypted data is handed to the
            // group result parser.
            if (result.code >= 0) {
                handleInitiateGroupSuccess(result.decryptedData)
            } else {
                Toast.makeText(this@SelectFriendsForGroupActivity, "创建群聊失败: ${result.message}", Toast.LENGTH_SHORT).show()
                LogCollector.addLog(
                    "SelectFriendsGroup",
                    "initiateGroup 失败 code=${result.code}, msg=${result.message}",
                    LogCollector.LogLevel.WARN,
                )
            }
        }
    }

    private fun onKickDoneClicked() {
        // Only ids the user toggled; locked ids are excluded as in the other paths.
        val idList = selectedFriends.keys.toList()
        if (idList.isEmpty()) {
            Toast.makeText(this, "请至少选择一位成员", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled for the duration of the request and re-enabled whether it succeeds or fails.
        binding.btnDone.isEnabled = false
        lifecycleScope.launch {
            LogCollector.addLog(
                "SelectFriendsGroup",
                "踢出群成员 groupId=$inviteGroupId, userIdList=$idList",
                LogCollector.LogLevel.INFO,
            )
            val result = withContext(Dispatchers.IO) {
                OnKickDoneResult(this@SelectFriendsForGroupActivity, idList)()
            }
            binding.btnDone.isEnabled = true
            if (result.code >= 0) {
                Toast.makeText(this@SelectFriendsForGroupActivity, "移除成功", Toast.LENGTH_SHORT).show()
                LogCollector.addLog(
                    "SelectFriendsGroup",
                    "kickGroupMember 成功 groupId=$inviteGroupId, userIdList=$idList",
                    LogCollector.LogLevel.SUCCESS,
                )
                // The result is set before finish so the launching activity receives RESULT_OK.
                setResult(RESULT_OK)
                finish()
            } else {
                Toast.makeText(this@SelectFriendsForGroupActivity, "移除失败: ${result.message}", Toast.LENGTH_SHORT).show()
                LogCollector.addLog(
                    "SelectFriendsGroup",
                    "kickGroupMember 失败 code=${result.code}, msg=${result.message}",
                    LogCollector.LogLevel.WARN,
                )
            }
        }
    }

    private fun onInviteDoneClicked() {
        val idList = selectedFriends.keys.toList()
        if (idList.isEmpty()) {
            Toast.makeText(this, "请至少选择一位好友", Toast.LENGTH_SHORT).show()
            return
        }
        // Same single-request guard as the create and kick paths.
        binding.btnDone.isEnabled = false
        lifecycleScope.launch {
            LogCollector.addLog(
                "SelectFriendsGroup",
                "邀请群成员 groupId=$inviteGroupId, userIdList=$idList",
                LogCollector.LogLevel.INFO,
            )
            val result = withContext(Dispatchers.IO) {
                OnInviteDoneResult(this@SelectFriendsForGroupActivity, idList)()
            }
            binding.btnDone.isEnabled = true
            if (result.code >= 0) {
                Toast.makeText(this@SelectFriendsForGroupActivity, "邀请成功", Toast.LENGTH_SHORT).show()
                LogCollector.addLog(
                    "SelectFriendsGroup",
                    "inviteGroupMember 成功: ${result.decryptedData}",
                    LogCollector.LogLevel.SUCCESS,
                )
                setResult(RESULT_OK)
                finish()
            } else {
                Toast.makeText(this@SelectFriendsForGroupActivity, "邀请失败: ${result.message}", Toast.LENGTH_SHORT).show()
                LogCollector.addLog(
                    "SelectFriendsGroup",
                    "inviteGroupMember 失败 code=${result.code}, msg=${result.message}",
                    LogCollector.LogLevel.WARN,
                )
            }
        }
    }

    // ======================= 建群结果解析 =======================

    internal fun handleInitiateGroupSuccess(decryptedJson: String) {
        // Parsing never throws here; a failed parse yields all-null fields and falls into the
        // missing msgNo branch below.
        val group = parseInitiateGroupResponse(decryptedJson)
        val conversaNo = group.msgNo
        // The group may exist without a conversation number, so the picker still reports RESULT_OK
        // and closes without opening the chat.
        if (conversaNo.isNullOrBlank()) {
            Toast.makeText(this, "群聊已创建，但未获取到会话编号", Toast.LENGTH_SHORT).show()
            LogCollector.addLog(
                "SelectFriendsGroup",
                "initiateGroup 无 msgNo: $decryptedJson",
                LogCollector.LogLevel.WARN,
            )
            setResult(RESULT_OK)
            finish()
            return
        }

        // A missing or blank group name shows as "群聊".
        val displayName = group.groupName?.takeIf { it.isNotBlank() } ?: "群聊"

        LogCollector.addLog(
            "SelectFriendsGroup",
            "initiateGroup 成功 msgNo=${group.msgNo}, groupName=${group.groupName}",
            LogCollector.LogLevel.SUCCESS,
        )

        // This local intent shadows the activity's own intent for the rest of the method.
        val intent = Intent(this, ChatRecordActivity::class.java).apply {
            putExtra("extra_msg_no", conversaNo)
            putExtra("extra_title", displayName)
            putExtra("extra_is_group", true)
            putExtra("extra_access_token", accessToken)
            // The target id is only added when parsed, and it is passed as a String.
            group.targetId?.let { putExtra("extra_target_id", it.toString()) }
        }
        startActivity(intent)

        // Finishing after startActivity means pressing back in the chat does not return to the
        // picker.
        setResult(RESULT_OK)
        finish()
    }

    private fun parseInitiateGroupResponse(decryptedJson: String): InitiateGroupResult {
        return try {
            // One level of a "data" wrapper is unwrapped, so {"data":{"msgNo":"x"}} and
            // {"msgNo":"x"} both yield msgNo "x".
            var root = Gson().fromJson(decryptedJson, JsonObject::class.java)
            if (root.has("data") && root["data"].isJsonObject) {
                root = root["data"].asJsonObject
            }
            InitiateGroupResult(
                msgNo = root["msgNo"]?.takeIf { it.isJsonPrimitive }?.asString?.trim()
                    ?: root["conversaNo"]?.takeIf { it.isJsonPrimitive }?.asString?.trim(),
                groupName = root["groupName"]?.takeIf { it.isJsonPrimitive }?.asString?.trim(),
                targetId = root["groupId"]?.takeIf { it.isJsonPrimitive }?.asInt
                    ?: root["targetId"]?.takeIf { it.isJsonPrimitive }?.asInt,
            )
        } catch (e: Exception) {
            // Reached on malformed JSON, a non-object root, or a non-numeric group id, because
            // asInt throws inside the try.
            InitiateGroupResult(null, null, null)
        }
    }

    // ======================= 底部好友列表 Adapter =======================

    /** 列表项：字母标题或好友行 */
    sealed class ListItem {
        /**
         * Headers and friend rows share one flat list, and their positions are the adapter
         * positions.
         */
        data class LetterHeader(val letter: String) : ListItem()
        data class Friend(val friend: SelectableFriend) : ListItem()
    }

    /** 可选好友 */
    data class SelectableFriend(
        val userId: Int,
        val name: String,
        val avatarUrl: String?,
        val letterIndex: String
    )

    /**
     * Turns a flat friend list into headed sections and renders each row's checkbox from the
     * activity's shared selection and lock state.
     */
    inner class SelectFriendsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /** 选中状态变更回调 */
        var onSelectionChanged: (() -> Unit)? = null

        /**
         * Rebuilt wholesale by setFriends; positions found by getPositionForLetter and
         * notifyFriendSelectionChanged index into it.
         */
        private val items = mutableListOf<ListItem>()

        /**
         * Every call clears and rebuilds all rows, so it is safe to call again with a fresh list.
         */
        fun setFriends(friends: List<SelectableFriend>) {
            items.clear()

            // 分组
            val group = LinkedHashMap<String, MutableList<SelectableFriend>>()
            for (f in friends) {
                // Groups keep each friend's original order within the section.
                group.getOrPut(f.letterIndex) { mutableListOf() }.add(f)
            }

            // 1. 插入字母头部 + 好友行（A-Z，其后 #）
            val sorted = ('A'..'Z').map { it.toString() } + "#"
            // First pass: uppercase letters A–Z, then "#", each with a header only if that key has
            // friends.
            for (letter in sorted) {
                val list = group[letter] ?: continue
                items.add(ListItem.LetterHeader(letter))
                for (f in list) items.add(ListItem.Friend(f))
            }

            // 2. 小写字母索引，标题显示为大写
            val lowercaseSections = group.keys.filter { key ->
                key.length == 1 && key[0] in 'a'..'z'
            }.sorted()
            // Second pass: lowercase keys are appended after "#" under uppercase headers, so keys
            // "a" and "c" add headers "A" and "C" at the end.
            for (letter in lowercaseSections) {
                val list = group[letter] ?: continue
                val displayLetter = letter.uppercase()
                items.add(ListItem.LetterHeader(displayLetter))
                for (f in list) items.add(ListItem.Friend(f))
            }

            // 3. 其他未知索引（数字/特殊字符等）
            val knownLetters = sorted.toSet() + lowercaseSections
            // Any other key, such as "1" or "AB", lands in this catch-all in grouping order.
            val other = group.filterKeys { it !in knownLetters }.values.flatten()
            if (other.isNotEmpty()) {
                // A "#" header is added only when no "#" section was emitted in the first pass.
                if (group["#"] == null) items.add(ListItem.LetterHeader("#"))
                for (f in other) items.add(ListItem.Friend(f))
            }

            val friendRowCount = items.count { it is ListItem.Friend }
            LogCollector.addLog(
                "SelectFriendsGroup",
                "列表展示好友 $friendRowCount 人（解析 ${friends.size} 人）",
                LogCollector.LogLevel.DEBUG,
            )

            // A full refresh, since every row position may have changed.
            notifyDataSetChanged()
        }

        /** 字母对应的列表位置（用于滚动） */
        fun getPositionForLetter(letter: String): Int {
            // Returns the first matching header, so an uppercase section is found before a
            // lowercase section shown under the same letter.
            items.forEachIndexed { index, item ->
                if (item is ListItem.LetterHeader && item.letter == letter) return index
            }
            return -1
        }

        /** 该好友是否被选中（含锁定） */
        fun isSelected(userId: Int): Boolean =
            lockedMemberIds.contains(userId) || selectedFriends.containsKey(userId)

        /** 已在群中锁定 */
        fun isLocked(userId: Int): Boolean = lockedMemberIds.contains(userId)

        /** 切换选中状态 */
        fun toggleSelection(friend: SelectableFriend) {
            // Locked members cannot be toggled, so they are never added to or removed from the
            // selection.
            if (isLocked(friend.userId)) return
            // Because the map keeps insertion order, deselecting and reselecting someone moves
            // their chip to the end.
            if (selectedFriends.containsKey(friend.userId)) {
                selectedFriends.remove(friend.userId)
            } else {
                selectedFriends[friend.userId] = friend
            }
            // The row is refreshed first, then the chip row is rebuilt through the callback.
            notifyFriendSelectionChanged(friend.userId)
            onSelectionChanged?.invoke()
        }

        fun notifyFriendSelectionChanged(userId: Int) {
            // A linear search; if the user is not in the list nothing is notified.
            val pos = items.indexOfFirst { it is ListItem.Friend && it.friend.userId == userId }
            // The payload routes to the partial bind, which only redraws the checkbox.
            if (pos >= 0) notifyItemChanged(pos, PAYLOAD_SELECTION)
        }

        override fun getItemViewType(position: Int): Int = when (items[position]) {
            is ListItem.LetterHeader -> VIEW_TYPE_LETTER_HEADER
            is ListItem.Friend -> VIEW_TYPE_FRIEND
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_TYPE_LETTER_HEADER) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_contact_letter_header, parent, false)
                LetterHeaderViewHolder(view)
            } else {
                val binding = ItemSelectFriendBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                FriendViewHolder(binding)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = items[position]) {
                is ListItem.LetterHeader -> (holder as LetterHeaderViewHolder).bind(item.letter)
                is ListItem.Friend -> (holder as FriendViewHolder).bind(item.friend)
            }
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int,
            payloads: MutableList<Any>,
        ) {
            // A non-empty payload only comes from notifyFriendSelectionChanged, which targets a
            // Friend row, so the cast holds.
            if (payloads.isNotEmpty() && holder is FriendViewHolder) {
                val item = items[position] as ListItem.Friend
                holder.bindSelection(item.friend)
                return
            }
            // With no payloads, super falls through to the full onBindViewHolder.
            super.onBindViewHolder(holder, position, payloads)
        }

        override fun getItemCount(): Int = items.size

        inner class LetterHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val tvLetter: TextView = view.findViewById(R.id.tvLetter)
            fun bind(letter: String) {
                tvLetter.text = letter
            }
        }

        inner class FriendViewHolder(private val b: ItemSelectFriendBinding) :
            RecyclerView.ViewHolder(b.root) {

            fun bind(friend: SelectableFriend) {
                b.tvName.text = friend.name
                bindSelection(friend)

                // Clearing the tag in the else branch stops a pending load for the view's previous
                // URL from replacing the placeholder.
                if (!friend.avatarUrl.isNullOrEmpty()) {
                    loadAvatar(b.ivAvatar, friend.avatarUrl)
                } else {
                    b.ivAvatar.tag = null
                    b.ivAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
                }

                // Lock state is read at bind time and captured by the click listener.
                val locked = isLocked(friend.userId)
                b.root.alpha = if (locked) 0.45f else 1f
                b.root.isClickable = !locked
                b.root.setOnClickListener { if (!locked) toggleSelection(friend) }
            }

            fun bindSelection(friend: SelectableFriend) {
                // Locked ids count as selected, so existing members show checked while dimmed.
                val selected = isSelected(friend.userId)
                b.ivCheck.setImageResource(
                    if (selected) R.drawable.ic_checkbox_checked else R.drawable.ic_checkbox_unchecked
                )
                b.ivCheck.alpha = if (isLocked(friend.userId)) 0.45f else 1f
            }
        }
    }

    // ======================= 顶部已选中头像 Adapter（横向 Chips） =======================

    inner class SelectedChipsAdapter : RecyclerView.Adapter<SelectedChipsAdapter.ChipViewHolder>() {

        private val items = mutableListOf<SelectableFriend>()

        fun setItems(newItems: List<SelectableFriend>) {
            items.clear()
            items.addAll(newItems)
            // The chip list is small and replaced wholesale, so a full refresh is used.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
            val binding = ItemSelectedFriendChipBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return ChipViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        inner class ChipViewHolder(private val b: ItemSelectedFriendChipBinding) :
            RecyclerView.ViewHolder(b.root) {

            fun bind(friend: SelectableFriend) {
                if (!friend.avatarUrl.isNullOrEmpty()) {
                    loadAvatar(b.ivAvatar, friend.avatarUrl)
                } else {
                    b.ivAvatar.tag = null
                    b.ivAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
                }

                // 点击移除
                b.root.setOnClickListener {
                    // Removing a chip clears the selection, redraws that friend's checkbox, and
                    // rebuilds the chip row.
                    selectedFriends.remove(friend.userId)
                    friendsAdapter.notifyFriendSelectionChanged(friend.userId)
                    updateSelectedSection()
                }
            }
        }
    }

    /**
     * All fields are nullable; all three null means the response could not be parsed.
     */
    private data class InitiateGroupResult(
        val msgNo: String?,
        val groupName: String?,
        val targetId: Int?,
    )

    /** 按 url 缓存，异步加载头像；加载完成时仅在 tag 仍为该 url 时显示。 */
    private fun loadAvatar(imageView: ImageView, url: String) {
        /**
         * The tag records which URL this view currently wants, and is checked again when a
         * download finishes.
         */
        imageView.tag = url
        /**
         * A cache hit is applied immediately with no coroutine.
         */
        val cached = avatarCache.get(url)
        if (cached != null) {
            imageView.setImageBitmap(cached)
            imageView.background = null
            return
        }
        /**
         * The placeholder shows while the download runs.
         */
        imageView.setImageResource(R.drawable.bg_avatar_placeholder)
        /**
         * Tied to the activity's lifecycle, so pending downloads are cancelled when it is
         * destroyed.
         */
        lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    val request = Request.Builder().url(url).build()
                    avatarHttpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) return@use null
                        response.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    }
                } catch (e: Exception) {
                    // Network and I/O errors yield null, leaving the placeholder in place.
                    null
                }
            }
            if (bitmap != null) {
                // Cached even if the view has since been rebound, so later binds of the same URL
                // hit the cache.
                avatarCache.put(url, bitmap)
                // A recycled view that now shows a different URL is left alone.
                if (imageView.tag == url) {
                    imageView.setImageBitmap(bitmap)
                    imageView.background = null
                }
            }
        }
    }

    companion object {
        /**
         * Held in the companion object, so every instance of this screen shares one client with
         * 10-second connect and read timeouts.
         */
        internal val avatarHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        private const val VIEW_TYPE_LETTER_HEADER = 0
        private const val VIEW_TYPE_FRIEND = 1
        /**
         * Only its presence matters: the partial bind checks that payloads are non-empty, not
         * their value.
         */
        private const val PAYLOAD_SELECTION = "selection"

        /**
         * Also passed to SessionTokenResolver as the key for reading the token.
         */
        const val EXTRA_ACCESS_TOKEN = "extra_access_token"
        /** 拉人/踢人时的群 id；未传（-1）为建群 */
        const val EXTRA_GROUP_ID = "extra_group_id"
        /** 拉人：已在群成员 userId，列表中锁定为已选 */
        const val EXTRA_EXISTING_MEMBER_IDS = "extra_existing_member_ids"
        /** 建群请求的群类型 */
        private const val GROUP_TYPE_SELECT_FRIENDS = 1
        /** 踢人模式：走 kickGroupMember 接口 */
        const val EXTRA_IS_KICK_MODE = "extra_is_kick_mode"
        /** 踢人模式：群成员列表 JSON（[{"userId":1,"name":"...","avatarUrl":"..."}]） */
        const val EXTRA_KICK_MEMBERS_JSON = "extra_kick_members_json"
    }
}
