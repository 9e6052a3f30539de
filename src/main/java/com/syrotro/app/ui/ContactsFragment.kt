/*
 * Shows the contacts tab: three fixed entries, a friend list split into letter groups, and a
 * letter index bar that scrolls to a group. Each time the tab becomes visible (onResume while not
 * hidden, or onHiddenChanged to visible), it fetches the unread friend-request sum and the friend
 * list on the IO dispatcher, then parses the JSON on the main thread. ContactsAdapter keeps a
 * single items list: the fixed entries at positions 0–2, followed by group headers and friends.
 * Friend-request badge state lives in fragment fields: opening New Friends records a baseline, and
 * a RESULT_OK return stores it in BadgeSuppressState and re-fetches the badge.
 */
package com.syrotro.app.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.AddFriendActivity
import com.syrotro.app.BadgeSuppressState
import com.syrotro.app.BlacklistActivity
import com.syrotro.app.DynamicDetailActivity
import com.syrotro.app.FriendDetailActivity
import com.syrotro.app.GroupChatListActivity
import com.syrotro.app.NewFriendsActivity
import com.syrotro.app.R
import com.syrotro.app.databinding.FragmentContactsBinding
import com.syrotro.app.databinding.ItemContactFixedBinding
import com.syrotro.app.databinding.ItemContactFriendBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.DynamicImageLoader
import com.syrotro.app.utils.FriendDisplayName
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.OfficialAccountUi
import com.syrotro.app.utils.SessionTokenResolver
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 通讯录Fragment
 * - 三个固定入口（新的朋友 / 群聊 / 拉黑名单）
 * - 按字母分组的联系人列表
 * - 字母索引条：点击可滚动定位到对应字母开头的分组
 * - 右上角「添加好友」入口：点击进入 AddFriendActivity
 */
class ContactsFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window, which is why the coroutines that touch views run in viewLifecycleOwner's scope and
     * are cancelled with the view.
     */
    private var _binding: FragmentContactsBinding? = null
    private val binding get() = _binding!!

    // 当前登录用户 Token（调用接口用）
    private fun getAccessToken(): String? {
        // Resolved again on every call, so each request and intent carries whatever token is
        // current at that moment; requireContext throws if the fragment is detached.
        return SessionTokenResolver.resolve(requireContext())
    }

    /**
     * Read straight from a static field on DynamicDetailActivity; it may be null, and the
     * blacklist launch then omits the extra.
     */
    private fun getCurrentUserId(): Int? = DynamicDetailActivity.currentUserIdForDelete

    // RecyclerView 适配器
    private val contactsAdapter = ContactsAdapter()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        _binding = FragmentContactsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 初始化 RecyclerView
        binding.rvContacts.layoutManager = LinearLayoutManager(requireContext())
        // The adapter is a fragment field, not tied to the view, so it survives view recreation
        // and keeps the last friend list; its fixed entries exist before any network data arrives.
        binding.rvContacts.adapter = contactsAdapter

        // 右上角「添加好友」按钮：跳转到 AddFriendActivity
        binding.btnAddFriend.setOnClickListener {
            val intent = Intent(requireContext(), AddFriendActivity::class.java)
            // The token may be null, in which case the extra is stored as null; note that the
            // group chat launch below uses a different extra key.
            intent.putExtra("access_token", getAccessToken())
            startActivity(intent)
        }

        // 设置字母索引条
        setupAlphabetIndex()
    }

    override fun onResume() {
        super.onResume()
        // A fragment hidden with hide() still receives onResume, hence the isHidden check; tab
        // switches by show/hide do not call onResume, so onHiddenChanged covers that path instead.
        if (!isHidden) refreshWhenMainTabShown()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refreshWhenMainTabShown()
        }
    }

    /** 页面可见时刷新角标与好友列表 */
    private fun refreshWhenMainTabShown() {
        // Two independent coroutines with no fixed completion order; the badge only touches
        // position 0 and the list only replaces headers and friends, so either order gives the
        // same result.
        fetchUnreadBadges()
        fetchFriendList()
    }

    private fun fetchUnreadBadges() {
        viewLifecycleOwner.lifecycleScope.launch {
            LogCollector.addLog(
                "Contacts",
                "请求 unreadSum，带Token=${!getAccessToken().isNullOrEmpty()}",
                LogCollector.LogLevel.INFO
            )
            // The network call runs on IO, and the code after withContext resumes on the main
            // thread, where adapter updates are allowed.
            val result = withContext(Dispatchers.IO) {
                ApiService.requestUnreadSum(getAccessToken())
            }
            // Success means a non-negative code and a non-empty payload; in every other case the
            // badge keeps its previous value.
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                applyUnreadBadges(result.decryptedData)
            } else {
                LogCollector.addLog(
                    "Contacts",
                    "unreadSum 未成功: code=${result.code}, message=${result.message}",
                    LogCollector.LogLevel.WARN
                )
            }
        }
    }

    private fun applyUnreadBadges(decryptedJson: String) {
        try {
            // A parse failure, a non-object root or a null root ends in the catch below, leaving
            // the badge unchanged.
            val root = Gson().fromJson(decryptedJson, JsonObject::class.java)
            val dataEl = root.get("data")
            // Both wrapped and flat shapes are accepted: {"data":{"friendRequestSum":3}} and
            // {"friendRequestSum":3} both give 3.
            val obj = if (dataEl != null && dataEl.isJsonObject) dataEl.asJsonObject else root
            // A missing or non-primitive field gives 0; a primitive that is not numeric throws
            // NumberFormatException and is logged by the catch.
            val fromServer = obj.get("friendRequestSum")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt ?: 0
            // The raw server count is kept apart from the displayed count so that a click on New
            // Friends can record it as the baseline.
            lastServerFriendRequestSum = fromServer
            friendRequestUnread = BadgeSuppressState.displayedFriendRequest(fromServer)
            // Position 0 is always the New Friends entry, because init adds it first and
            // setFriends only removes headers and friends.
            contactsAdapter.notifyItemChanged(0)
        } catch (e: Exception) {
            LogCollector.addLog(
                "Contacts",
                "解析 unreadSum 异常: ${e.message}",
                LogCollector.LogLevel.ERROR
            )
        }
    }

    /**
     * 设置字母索引条：动态创建 A-Z 与 # 的 TextView，点击后滚动到对应字母分组
     */
    private fun setupAlphabetIndex() {
        // Mixes Chars A–Z with the String "#", so every element is turned into text with toString;
        // this creates 27 views in total.
        val letters = ('A'..'Z').toList() + listOf("#")
        for (letter in letters) {
            val tv = TextView(requireContext()).apply {
                text = letter.toString()
                textSize = 10f
                gravity = android.view.Gravity.CENTER
                setTextColor(requireContext().getColor(R.color.contacts_index_text))
                setPadding(0, 1, 0, 1)
                setOnClickListener {
                    // The same uppercase text is used by headers, so a tap on a letter also
                    // matches headers derived from lowercase keys, and the first matching header
                    // wins.
                    scrollToLetter(letter.toString())
                }
            }
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Runs from onViewCreated against the newly inflated binding, whose container starts
            // empty, so recreating the view does not duplicate letters.
            binding.alphabetIndex.addView(tv, params)
        }
    }

    /**
     * 点击字母索引后，滚动到该字母对应的分组位置
     */
    private fun scrollToLetter(letter: String) {
        // Returns -1 when no header has that letter, in which case the tap does nothing.
        val position = contactsAdapter.getPositionForLetter(letter)
        if (position >= 0) {
            // scrollToPosition only brings the header into view; it does not guarantee the header
            // lands at the top.
            binding.rvContacts.scrollToPosition(position)
        }
    }

    /**
     * 拉取好友列表接口 friendList，并解析显示到通讯录
     */
    private fun fetchFriendList() {
        viewLifecycleOwner.lifecycleScope.launch {
            // DEBUG 日志：记录请求参数
            LogCollector.addLog("Contacts", "开始请求好友列表，带Token=${!getAccessToken().isNullOrEmpty()}", LogCollector.LogLevel.INFO)

            val result = withContext(Dispatchers.IO) {
                ApiService.requestFriendList(getAccessToken())
            }

            // DEBUG 日志：记录响应结果
            LogCollector.addLog("Contacts", "friendList 返回 code=${result.code}, decryptedData 长度=${result.decryptedData.length}", LogCollector.LogLevel.INFO)

            // On failure the previously shown list is kept, because setFriends is never called.
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                // DEBUG 日志：记录解密后的数据示例
                LogCollector.addLog("Contacts", "解密内容: ${result.decryptedData.take(200)}${if (result.decryptedData.length > 200) "..." else ""}", LogCollector.LogLevel.DEBUG)
                parseAndDisplayFriends(result.decryptedData)
            } else {
                LogCollector.addLog("Contacts", "friendList 未成功: code=${result.code}, message=${result.message}", LogCollector.LogLevel.WARN)
            }
        }
    }

    /**
     * 解析 friendList 返回的 JSON 数据，并显示到通讯录
     *
     * friendList 数据格式：
     * [
     *   { "index": "A", "friendList": [ { "remark": "...", "profilePicture": "..." }, ... ] },
     *   { "index": "B", "friendList": [...] },
     *   ...
     * ]
     */
    private fun parseAndDisplayFriends(decryptedJson: String) {
        try {
            // Counts raw occurrences of the key text for the log only; parsing does not depend on
            // it.
            val sysUserKeyCount = Regex("\"isSysUser\"").findAll(decryptedJson).count()
            LogCollector.addLog(
                "Contacts",
                "friendList 原文长度=${decryptedJson.length}, 含\"isSysUser\"键 ${sysUserKeyCount} 次",
                LogCollector.LogLevel.INFO
            )

            val gson = Gson()
            // Parsing as JsonElement lets extractFriendGroupsArray accept either an array root or
            // an object root.
            val root = gson.fromJson(decryptedJson, JsonElement::class.java)
            val groupsArray = extractFriendGroupsArray(root)
            if (groupsArray == null) {
                LogCollector.addLog("Contacts", "无法识别好友列表格式", LogCollector.LogLevel.WARN)
                return
            }

            LogCollector.addLog("Contacts", "解析 JSON 数组，分组数: ${groupsArray.size()}", LogCollector.LogLevel.DEBUG)

            // 解析好友分组数据，转换为扁平的好友列表
            val friends = mutableListOf<FriendItem>()
            // Deduplicates by userId across all groups in array order, so a user listed under "A"
            // and later under "#" appears only under "A".
            val seenIds = mutableSetOf<Int>()
            var sysUserApiHitCount = 0
            
            for (i in 0 until groupsArray.size()) {
                // Entries that are not objects are skipped instead of failing the whole parse.
                val groupObj = groupsArray.get(i)?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val indexLetter = groupObj.get("index")?.takeIf { it.isJsonPrimitive }?.asString
                // "friendList" is preferred and "friends" is the fallback; a group that has
                // neither is skipped.
                val friendListArray = groupObj.get("friendList")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: groupObj.get("friends")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: continue
                
                for (j in 0 until friendListArray.size()) {
                    val friendObj = friendListArray.get(j)?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    
                    // 解析好友信息：remark（备注名）或 friendRemark
                    val remark = friendObj.get("remark")?.takeIf { it.isJsonPrimitive }?.asString
                        ?: friendObj.get("friendRemark")?.takeIf { it.isJsonPrimitive }?.asString
                    val nickname = friendObj.get("nickname")?.takeIf { it.isJsonPrimitive }?.asString

                    val displayName = FriendDisplayName.resolve(remark, nickname)
                    val profilePicture = friendObj.get("profilePicture")?.takeIf { it.isJsonPrimitive }?.asString
                    val userId = FriendDisplayName.parseUserId(friendObj.get("userId"))
                    val nickInitial = friendObj.get("nickNameInitial")?.takeIf { it.isJsonPrimitive }?.asString
                    // A key that is present but holds JSON null counts as absent here.
                    val hasIsSysUserField = friendObj.has("isSysUser") && !friendObj.get("isSysUser").isJsonNull
                    if (hasIsSysUserField) sysUserApiHitCount++
                    val parsedIsSysUser = OfficialAccountUi.parseIsSysUser(friendObj)
                    LogCollector.addLog(
                        "Contacts",
                        "好友 name=$displayName id=$userId hasIsSysUser=$hasIsSysUserField isSysUser=$parsedIsSysUser",
                        LogCollector.LogLevel.INFO
                    )

                    // Logs the full entry only when the flag is present or a name contains that
                    // fixed substring, which limits log volume.
                    if ((hasIsSysUserField || displayName.contains("扩半") || nickname?.contains("扩半") == true)) {
                        LogCollector.addLog(
                            "Contacts",
                            "好友完整JSON: $friendObj",
                            LogCollector.LogLevel.INFO
                        )
                    }
                    
                    // seenIds.add is evaluated last, so an entry dropped for an empty name or a
                    // null id does not reserve its id; a later valid entry with the same id is
                    // still added.
                    if (displayName.isNotEmpty() && userId != null && seenIds.add(userId)) {
                        val letter = FriendDisplayName.normalizeContactLetterIndex(indexLetter, nickInitial)
                        friends.add(FriendItem(displayName, profilePicture, letter, userId))
                    }
                }
            }
            
            // Replaces every header and friend in one call; if an exception occurs before this
            // line, the previous list stays.
            contactsAdapter.setFriends(friends)
            LogCollector.addLog("Contacts", "解析到 ${friends.size} 个好友, 其中带isSysUser字段 $sysUserApiHitCount 人", LogCollector.LogLevel.SUCCESS)
            
        } catch (e: Exception) {
            // DEBUG 日志：记录解析异常
            LogCollector.addLog("Contacts", "解析好友列表异常: ${e.message}", LogCollector.LogLevel.ERROR)
            e.printStackTrace()
        }
    }

    /**
     * 兼容多种根结构，统一成 [{ "index": "A", "friendList": [...] }, ...]
     */
    private fun extractFriendGroupsArray(root: JsonElement?): JsonArray? {
        // Tried in this order: array root, "data" array, "list" array, then a flat friend array;
        // for any other shape null is returned and the caller logs a warning.
        if (root == null) return null
        if (root.isJsonArray) return root.asJsonArray
        if (!root.isJsonObject) return null
        val obj = root.asJsonObject
        // The return inside let exits extractFriendGroupsArray itself, not just the lambda.
        obj.get("data")?.takeIf { it.isJsonArray }?.let { return it.asJsonArray }
        obj.get("list")?.takeIf { it.isJsonArray }?.let { return it.asJsonArray }
        // 扁平好友数组统一包装成单个 # 分组
        val flat = obj.get("friendList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: obj.get("friends")?.takeIf { it.isJsonArray }?.asJsonArray
        if (flat != null) {
            // For example, {"friends":[{...}]} becomes [{"index":"#","friendList":[{...}]}], so
            // the main loop can treat every shape the same way.
            return JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("index", "#")
                    add("friendList", flat)
                })
            }
        }
        return null
    }

    /**
     * 好友数据项
     */
    data class FriendItem(
        val name: String,
        val avatarUrl: String?,
        val letterIndex: String,
        val userId: Int?
    )

    override fun onDestroyView() {
        super.onDestroyView()
        /**
         * Releases the view tree; the adapter and its items stay on the fragment for the next
         * view.
         */
        _binding = null
    }

    // 数据实体
    sealed class ContactItem {
        /**
         * Fixed entries are recognised by their name string in bind, so changing the text here
         * also changes badge and click handling.
         */
        data class Fixed(val name: String, val iconRes: Int, val iconBgRes: Int) : ContactItem()
        data class Friend(val name: String, val avatarUrl: String?, val userId: Int?) : ContactItem()
        data class LetterHeader(val letter: String) : ContactItem()  // 字母分组头
    }

    /**
     * Declared inner so it can create the inner ViewHolders, which read fragment fields and call
     * fragment methods.
     */
    inner class ContactsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Layout: indices 0–2 are Fixed, then the A–Z groups, then "#" (including unknown keys),
         * then the groups from lowercase keys.
         */
        private val items = mutableListOf<ContactItem>()

        // 固定入口（平铺数据，不按字母分组）
        init {
            items.add(ContactItem.Fixed("新的朋友", R.drawable.ic_figma_people_plus_white, R.drawable.bg_contact_icon_new_friend))
            items.add(ContactItem.Fixed("群聊", R.drawable.ic_figma_every_user_white, R.drawable.bg_contact_icon_group))
            items.add(ContactItem.Fixed("拉黑名单", R.drawable.ic_figma_people_unknown_white, R.drawable.bg_contact_icon_blacklist))
        }

        /**
         * 更新好友列表数据，并按字母分组
         * @param friends 好友列表
         */
        fun setFriends(friends: List<FriendItem>) {
            // 按字母分组
            val grouped = friends.groupBy { it.letterIndex }
            
            // 清空旧的联系人数据（保留固定入口）
            items.removeAll { it is ContactItem.LetterHeader || it is ContactItem.Friend }
            
            // 按字母顺序添加分组和好友
            // A-Z 分组
            for (letter in 'A'..'Z') {
                // Keys are matched as exact strings. Output order is A–Z, then "#" (with any
                // remaining keys), then lowercase keys.
                val letterFriends = grouped[letter.toString()]
                // Only letters that have friends get a header; groupBy keeps the input order
                // inside each group.
                if (letterFriends != null) {
                    // 添加字母分组头
                    items.add(ContactItem.LetterHeader(letter.toString()))
                    // 添加该分组下的好友
                    letterFriends.forEach { friend ->
                        items.add(ContactItem.Friend(friend.name, friend.avatarUrl, friend.userId))
                    }
                }
            }
            
            // # 分组
            val hashFriends = grouped["#"]
            if (hashFriends != null) {
                items.add(ContactItem.LetterHeader("#"))
                hashFriends.forEach { friend ->
                    items.add(ContactItem.Friend(friend.name, friend.avatarUrl, friend.userId))
                }
            }

            // Records the index right after the "#" group (or after the last A–Z group when there
            // is no "#"), which is where unknown keys are inserted later.
            val hashEnd = items.size

            // 接口下发的小写 a-z 分组按排序追加，分组头显示为大写
            val lowerLetterKeys = grouped.keys
                .filter { it.length == 1 && it[0] in 'a'..'z' }
                .sorted()
            for (lower in lowerLetterKeys) {
                val letterFriends = grouped[lower] ?: continue
                // If the data holds both "B" and "b", two "B" headers appear, and
                // getPositionForLetter finds only the first.
                val upper = lower.uppercase(Locale.ROOT)
                items.add(ContactItem.LetterHeader(upper))
                letterFriends.forEach { friend ->
                    items.add(ContactItem.Friend(friend.name, friend.avatarUrl, friend.userId))
                }
            }

            // 其他非常规 index 统一并入 #
            val handledKeys = ('A'..'Z').map { it.toString() } + listOf("#") + lowerLetterKeys
            // Covers any other key, such as "", "AB" or a digit. All of them are placed together
            // in the "#" group, before the lowercase groups.
            val unknownFriends = grouped
                .filterKeys { it !in handledKeys }
                .values.flatten()
            // For example, with keys "A", "#", "b", "7": Fixed×3, A header and friends, # header
            // and friends, then the "7" friends inserted at hashEnd with no new header, then
            // header "B" with the "b" friends.
            if (unknownFriends.isNotEmpty()) {
                val unknownItems = mutableListOf<ContactItem>()
                // A "#" header is added only when no "#" group exists, so the unknown friends join
                // an existing header instead of duplicating it.
                if (hashFriends == null) unknownItems.add(ContactItem.LetterHeader("#"))
                unknownFriends.forEach { friend ->
                    unknownItems.add(ContactItem.Friend(friend.name, friend.avatarUrl, friend.userId))
                }
                // Inserting at hashEnd shifts the lowercase groups down, keeping the unknown
                // friends directly after the "#" group.
                items.addAll(hashEnd, unknownItems)
            }
            
            // Rebinds every row, fixed entries included, without item animations.
            notifyDataSetChanged()
        }

        /**
         * 根据字母获取该字母分组在 RecyclerView 中的位置
         */
        fun getPositionForLetter(letter: String): Int {
            // A linear scan from the top, so the first header with that text is returned.
            for (i in items.indices) {
                val item = items[i]
                if (item is ContactItem.LetterHeader && item.letter == letter) {
                    return i
                }
            }
            return -1
        }

        override fun getItemViewType(position: Int): Int {
            return when (val item = items[position]) {
                is ContactItem.Fixed -> VIEW_TYPE_FIXED
                is ContactItem.LetterHeader -> VIEW_TYPE_LETTER_HEADER
                is ContactItem.Friend -> VIEW_TYPE_FRIEND
            }
        }

        /**
         * The view type values come from getItemViewType, so each case matches one ContactItem
         * subtype.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                VIEW_TYPE_FIXED -> {
                    val binding = ItemContactFixedBinding.inflate(
                        LayoutInflater.from(parent.context), parent, false
                    )
                    FixedViewHolder(binding)
                }
                VIEW_TYPE_LETTER_HEADER -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_contact_letter_header, parent, false)
                    LetterHeaderViewHolder(view)
                }
                VIEW_TYPE_FRIEND -> {
                    val binding = ItemContactFriendBinding.inflate(
                        LayoutInflater.from(parent.context), parent, false
                    )
                    FriendViewHolder(binding)
                }
                else -> throw IllegalArgumentException("Unknown view type")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // The casts hold because onCreateViewHolder chose the holder class from the same
            // item's view type.
            when (item) {
                is ContactItem.Fixed -> (holder as FixedViewHolder).bind(item)
                is ContactItem.LetterHeader -> (holder as LetterHeaderViewHolder).bind(item)
                is ContactItem.Friend -> (holder as FriendViewHolder).bind(item)
            }
        }

        override fun getItemCount(): Int = items.size

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)
            // Only friend rows load images asynchronously, so only they need clearing when
            // recycled.
            if (holder is FriendViewHolder) {
                holder.onRecycled()
            }
        }
    }

    // 固定入口 ViewHolder
    inner class FixedViewHolder(private val binding: ItemContactFixedBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ContactItem.Fixed) {
            binding.tvName.text = item.name

            binding.flIconContainer.setBackgroundResource(item.iconBgRes)
            binding.ivIcon.setImageResource(item.iconRes)

            // Holders are reused across positions, so every other entry must hide the badge
            // explicitly.
            if (item.name == "新的朋友") {
                setBadge(binding.tvBadge, friendRequestUnread)
            } else {
                binding.tvBadge.visibility = View.GONE
            }

            binding.root.setOnClickListener {
                when (item.name) {
                    "新的朋友" -> {
                        // The baseline is the server count at click time, not at return, and is
                        // applied only when the result arrives.
                        friendBaselineAtLaunch = lastServerFriendRequestSum
                        val intent = Intent(requireContext(), NewFriendsActivity::class.java)
                        intent.putExtra("access_token", getAccessToken())
                        // Uses the launcher registered as a field, which must be registered before
                        // the fragment is created; that is why a property initializer is used.
                        newFriendsLauncher.launch(intent)
                    }
                    "拉黑名单" -> {
                        val intent = Intent(requireContext(), BlacklistActivity::class.java)
                        intent.putExtra("access_token", getAccessToken())
                        // user_id is added only when the static id is known.
                        getCurrentUserId()?.let { intent.putExtra("user_id", it) }
                        startActivity(intent)
                    }
                    "群聊" -> {
                        val intent = Intent(requireContext(), GroupChatListActivity::class.java)
                        intent.putExtra("extra_access_token", getAccessToken())
                        startActivity(intent)
                    }
                    else -> {
                        Toast.makeText(requireContext(), item.name, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    // 字母分组头 ViewHolder
    inner class LetterHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvLetter: TextView = view.findViewById(R.id.tvLetter)
        
        fun bind(item: ContactItem.LetterHeader) {
            tvLetter.text = item.letter
        }
    }

    // 好友 ViewHolder
    inner class FriendViewHolder(private val binding: ItemContactFriendBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ContactItem.Friend) {
            binding.tvName.text = item.name
            // 圆形裁切：按 bg_contact_avatar 背景轮廓裁切头像
            binding.ivAvatar.clipToOutline = true
            binding.ivAvatar.outlineProvider = ViewOutlineProvider.BACKGROUND
            binding.ivAvatar.setBackgroundResource(R.drawable.bg_contact_avatar)
            val url = item.avatarUrl?.trim()
            if (!url.isNullOrEmpty()) {
                // Uses the layout width when it is a positive fixed size; MATCH_PARENT or
                // WRAP_CONTENT (negative values) fall back to 40dp, for example 120px at density
                // 3.0.
                val sizePx = binding.ivAvatar.layoutParams?.let { lp ->
                    if (lp.width > 0) lp.width else (40 * binding.root.resources.displayMetrics.density).toInt()
                } ?: (40 * binding.root.resources.displayMetrics.density).toInt()
                // The load is tied to the view's lifecycle scope rather than the fragment's.
                DynamicImageLoader.loadInto(binding.ivAvatar, url, sizePx, viewLifecycleOwner.lifecycleScope)
            } else {
                // With no URL, the pending state for this view is cleared and the image is
                // emptied, so a reused holder does not keep the previous friend's avatar.
                DynamicImageLoader.clearPending(binding.ivAvatar)
                binding.ivAvatar.setImageDrawable(null)
            }

            // A local function that captures this bind's item; ids that are null, zero or negative
            // show a toast instead of opening the detail page.
            fun openFriendDetail() {
                val uid = item.userId
                if (uid == null || uid <= 0) {
                    Toast.makeText(requireContext(), "无法获取用户ID", Toast.LENGTH_SHORT).show()
                    return
                }
                val intent = Intent(requireContext(), FriendDetailActivity::class.java)
                intent.putExtra("user_id", uid)
                intent.putExtra("access_token", getAccessToken())
                startActivity(intent)
            }

            // The avatar becomes clickable once it has its own listener, so it needs the same
            // action as the row.
            binding.ivAvatar.setOnClickListener { openFriendDetail() }
            binding.root.setOnClickListener { openFriendDetail() }
        }

        /**
         * Called from the adapter's onViewRecycled so a recycled row does not keep or receive a
         * stale avatar.
         */
        fun onRecycled() {
            DynamicImageLoader.clearPending(binding.ivAvatar)
            binding.ivAvatar.setImageDrawable(null)
        }
    }

    /**
     * Zero or negative counts hide the badge; for example 5 shows "5" and 150 shows "99+".
     */
    private fun setBadge(tv: TextView, count: Int) {
        if (count <= 0) {
            tv.visibility = View.GONE
        } else {
            tv.text = if (count > 99) "99+" else count.toString()
            tv.visibility = View.VISIBLE
        }
    }

    /** 好友申请角标；friendBaselineAtLaunch 为进入好友申请页时的服务端 friendRequestSum */
    private var friendRequestUnread: Int = 0
    /**
     * The raw friendRequestSum from the latest successful unreadSum response, before any
     * suppression is applied.
     */
    private var lastServerFriendRequestSum: Int = 0
    /**
     * Copied from lastServerFriendRequestSum when New Friends is opened, and read only in the
     * launcher callback.
     */
    private var friendBaselineAtLaunch: Int = 0

    /**
     * On RESULT_OK, the click-time baseline is handed to BadgeSuppressState and the badge is
     * fetched again so the displayed count is recomputed; any other result changes nothing.
     */
    private val newFriendsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            BadgeSuppressState.friendSeenBaseline = friendBaselineAtLaunch
            fetchUnreadBadges()
        }
    }

    companion object {
        /**
         * View type ids returned by getItemViewType; they only need to be distinct from each
         * other.
         */
        private const val VIEW_TYPE_FIXED = 0
        private const val VIEW_TYPE_LETTER_HEADER = 1
        private const val VIEW_TYPE_FRIEND = 2
    }
}
