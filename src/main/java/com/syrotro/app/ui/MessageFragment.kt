/*
 * Drives the message screen's three tab panels: conversations, interaction reminders and activity
 * reminders, each a RecyclerView whose adapter holds its rows plus one fixed footer row that pages
 * in older entries. Each resume or unhide runs refreshWhenMainTabShown. It starts four coroutines
 * in the view lifecycle scope that load on the IO dispatcher, parse the decrypted JSON with small
 * Gson helpers, then replace rows and update badges on the main thread. Every footer has a
 * FooterState holding its loading flag, end flag and next page, which keeps history requests from
 * overlapping. A left swipe removes a conversation at once and restores it if the delete request
 * fails. Taps open chat, dynamic or activity detail screens with the access token as an extra.
 */
package com.syrotro.app.ui

import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.ActivityMsgDetailActivity
import com.syrotro.app.BadgeSuppressState
import com.syrotro.app.ChatRecordActivity
import com.syrotro.app.DynamicDetailActivity
import com.syrotro.app.R
import com.syrotro.app.databinding.FragmentMessageBinding
import com.syrotro.app.utils.AvatarImageUtils
import com.syrotro.app.utils.DynamicImageLoader
import com.syrotro.app.utils.FriendDisplayName
import com.syrotro.app.utils.GroupAvatarComposer
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.syrotro.app.utils.SystemMessageFormatter
import com.syrotro.app.utils.TimeFormatUtils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 消息Fragment
 * - 顶部三个子标签：消息（会话列表）/ 互动（点赞、评论提醒）/ 组局（组局消息提醒）
 * - 会话列表：单聊 / 群聊 / 系统通知；左滑删除会话；底部「查看更多会话历史」按页拉取 conversaList
 * - 互动、组局：先展示未读，底部「查看更多历史消息」按页拉取已读列表
 * - 子标签角标：消息 = 各会话未读数之和；互动 = 未读提醒条数（切到互动页即视为已看）；
 *   组局 = unreadSum.activitySum，经 BadgeSuppressState 按进入详情时的基准抑制
 */
class MessageFragment : Fragment() {

    /**
     * Set to null in onDestroyView so the fragment does not keep the old view tree; binding throws
     * if read outside the view's lifetime.
     */
    private var _binding: FragmentMessageBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    // 当前登录用户 Token（调用接口用）
    private fun getAccessToken(): String = SessionTokenResolver.resolve(requireContext())

    /** 一条会话；avatarUrls 对群聊是成员头像列表（最多 9 个），单聊只取第一个 */
    internal data class ConversaItem(
        val msgNo: String,
        val isGroup: Boolean,
        val isSystem: Boolean,
        val name: String,
        val avatarUrls: List<String>,
        val lastText: String,
        val timeText: String,
        val unread: Int,
        /** 单聊=对方userId，群聊=groupId */
        val targetId: Int?,
        val peerUnumber: String?,
    )

    /** 一条互动提醒（点赞 / 评论 / 回复） */
    private data class CircleRemindItem(
        val key: String,
        val circleId: Long,
        val name: String,
        val avatarUrl: String?,
        val tag: String,
        val content: String,
        val timeText: String,
        val pictureUrl: String?,
    )

    /** 一条组局提醒：按组局汇总，unreadSum 为该组局未读消息数（已读历史为 0） */
    private data class ActivityRemindItem(
        val activityId: Long,
        val name: String,
        val avatarUrl: String?,
        val content: String,
        val timeText: String,
        val isUnread: Boolean,
        val unreadSum: Int,
    )

    /** 列表底部「查看更多」行的状态 */
    internal class FooterState(val idleText: String) {
        var loading = false
        var noMore = false
        /** 下一次历史请求的页码 */
        var nextPage = 1

        fun text(): String = when {
            loading -> "加载中…"
            noMore -> "没有更多了"
            else -> idleText
        }

        fun reset() {
            loading = false
            noMore = false
            nextPage = 1
        }
    }

    private class FooterVH(val textView: TextView) : RecyclerView.ViewHolder(textView)

    /**
     * The adapters belong to the fragment, not the view, so their rows and footer states outlive a
     * destroyed view and are attached to the new RecyclerViews in onViewCreated.
     */
    private val conversaAdapter = ConversaAdapter()
    private val circleRemindAdapter = CircleRemindAdapter()
    private val activityRemindAdapter = ActivityRemindAdapter()

    /**
     * Also survives view recreation, and onViewCreated reapplies it through selectTab.
     */
    private var currentTab = TAB_MSG
    /** 未读互动条数；切到互动页后清零 */
    private var likeUnread = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMessageBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Sets up the lists and tab clicks but loads nothing; loading starts from onResume or
     * onHiddenChanged.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.rvConversaList.layoutManager = LinearLayoutManager(requireContext())
        binding.rvConversaList.adapter = conversaAdapter
        // Swipe handling is attached to the conversation list only; the two reminder lists cannot
        // be swiped.
        ItemTouchHelper(ConversaSwipeCallback()).attachToRecyclerView(binding.rvConversaList)

        binding.rvCircleRemind.layoutManager = LinearLayoutManager(requireContext())
        binding.rvCircleRemind.adapter = circleRemindAdapter

        binding.rvActivityUnread.layoutManager = LinearLayoutManager(requireContext())
        binding.rvActivityUnread.adapter = activityRemindAdapter

        binding.tabMsg.setOnClickListener { selectTab(TAB_MSG) }
        binding.tabLike.setOnClickListener { selectTab(TAB_LIKE) }
        binding.tabGroup.setOnClickListener { selectTab(TAB_GROUP) }
        selectTab(currentTab)
    }

    override fun onResume() {
        super.onResume()
        // onResume covers returning from a chat or detail screen, and onHiddenChanged covers tab
        // switches done with show/hide. A hidden tab does not fetch.
        if (!isHidden) refreshWhenMainTabShown()
    }

    /**
     * Can run while the fragment has no view, so the binding check keeps the refresh from reading
     * a null binding.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && _binding != null) {
            refreshWhenMainTabShown()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /** 页面可见时刷新三个列表与角标 */
    private fun refreshWhenMainTabShown() {
        // The four requests run as separate coroutines in no fixed order, and each updates only
        // its own list or badge, so one failure leaves the others' results in place.
        fetchConversaList()
        fetchCircleRemindList()
        fetchActivityUnreadList()
        fetchUnreadBadges()
    }

    /**
     * Panels use GONE so only the selected one takes space, while the pills use INVISIBLE so the
     * tab row keeps its layout and does not shift.
     */
    private fun selectTab(tab: Int) {
        currentTab = tab
        binding.panelMsg.visibility = if (tab == TAB_MSG) View.VISIBLE else View.GONE
        binding.panelLike.visibility = if (tab == TAB_LIKE) View.VISIBLE else View.GONE
        binding.panelGroup.visibility = if (tab == TAB_GROUP) View.VISIBLE else View.GONE

        binding.pillMsg.visibility = if (tab == TAB_MSG) View.VISIBLE else View.INVISIBLE
        binding.pillLike.visibility = if (tab == TAB_LIKE) View.VISIBLE else View.INVISIBLE
        binding.pillGroup.visibility = if (tab == TAB_GROUP) View.VISIBLE else View.INVISIBLE

        val ctx = requireContext()
        val idle = ContextCompat.getColor(ctx, R.color.message_tab_label)
        binding.tvMsg.setTextColor(if (tab == TAB_MSG) ContextCompat.getColor(ctx, R.color.message_tab_blue) else idle)
        binding.tvLike.setTextColor(if (tab == TAB_LIKE) ContextCompat.getColor(ctx, R.color.message_tab_orange) else idle)
        binding.tvGroup.setTextColor(if (tab == TAB_GROUP) ContextCompat.getColor(ctx, R.color.message_tab_green) else idle)

        // Opening the interaction tab counts as having seen its reminders.
        if (tab == TAB_LIKE) {
            likeUnread = 0
            setBadge(binding.badgeLike, 0)
        }
    }

    // ======================= 会话列表 =======================

    private fun fetchConversaList() {
        // The view lifecycle scope cancels this coroutine when the view is destroyed, so the
        // binding reads after withContext happen only while the view exists.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { loadConversaList(getAccessToken()) }
            // A negative code or an empty payload keeps the current list.
            if (result.code < 0 || result.decryptedData.isEmpty()) {
                LogCollector.addLog("Message", "conversaList 失败 code=${result.code}, msg=${result.message}", LogCollector.LogLevel.WARN)
                return@launch
            }
            val list = parseConversaList(result.decryptedData)
            LogCollector.addLog("Message", "conversaList 会话 ${list.size} 条", LogCollector.LogLevel.SUCCESS)
            // setItems also resets the footer, so after each refresh, history paging starts again
            // at page 1.
            conversaAdapter.setItems(list)
            onConversaListChanged()
        }
    }

    /** 「查看更多会话历史」：按页拉取 conversaList，按 msgNo 去重后追加 */
    internal fun fetchConversaHistoryList() {
        // The check and the flag both run on the main thread before launching, so a second tap
        // before the response returns here instead of requesting the same page twice.
        val footer = conversaAdapter.footer
        if (footer.loading || footer.noMore) return
        footer.loading = true
        // Rebinding the footer right away shows the loading text while the request runs.
        conversaAdapter.notifyFooterChanged()
        viewLifecycleOwner.lifecycleScope.launch {
            // nextPage advances only after a successful response, so a failed request is retried
            // with the same page on the next tap.
            val page = footer.nextPage
            val result = withContext(Dispatchers.IO) { loadConversaHistoryPage(page, getAccessToken()) }
            // Cleared before either branch, so the footer becomes clickable again after both
            // failure and success.
            footer.loading = false
            if (result.code < 0 || result.decryptedData.isEmpty()) {
                Toast.makeText(requireContext(), "获取会话历史失败: ${result.message}", Toast.LENGTH_SHORT).show()
            } else {
                val list = parseConversaList(result.decryptedData)
                footer.nextPage = page + 1
                // A short page is the last one.
                if (list.size < HISTORY_PAGE_SIZE) footer.noMore = true
                // The added count can be below list.size because msgNos already shown are skipped,
                // while the end check above uses the raw page size: a full page of 20 with 5
                // duplicates adds 15 and keeps the footer active.
                val added = conversaAdapter.appendItems(list)
                LogCollector.addLog("Message", "会话历史 page=$page 返回 ${list.size} 条，新增 $added 条", LogCollector.LogLevel.INFO)
                onConversaListChanged()
            }
            // The footer sits at index items.size, which after an append is the new last position,
            // so it is rebound there with its new text.
            conversaAdapter.notifyFooterChanged()
        }
    }

    /**
     * Runs after every change to the conversation rows, so the message badge is the sum of unread
     * counts over all loaded rows, history pages included.
     */
    private fun onConversaListChanged() {
        binding.tvConversaEmpty.visibility = if (conversaAdapter.isEmpty()) View.VISIBLE else View.GONE
        setBadge(binding.badgeMsg, conversaAdapter.unreadTotal())
    }

    /**
     * Only a positive targetId is passed on, and as a string; a missing uNumber leaves the peer
     * extra unset.
     */
    private fun openConversa(item: ConversaItem) {
        val intent = Intent(requireContext(), ChatRecordActivity::class.java).apply {
            putExtra(ChatRecordActivity.EXTRA_MSG_NO, item.msgNo)
            putExtra(ChatRecordActivity.EXTRA_TITLE, item.name)
            putExtra(ChatRecordActivity.EXTRA_IS_GROUP, item.isGroup)
            putExtra(ChatRecordActivity.EXTRA_IS_SYSTEM, item.isSystem)
            putExtra(ChatRecordActivity.EXTRA_ACCESS_TOKEN, getAccessToken())
            item.targetId?.takeIf { it > 0 }?.let { putExtra(ChatRecordActivity.EXTRA_TARGET_ID, it.toString()) }
            item.peerUnumber?.let { putExtra(ChatRecordActivity.EXTRA_PEER_UNUMBER, it) }
        }
        startActivity(intent)
    }

    /**
     * The row leaves the list at once. If the server refuses, it is put back at the same place.
     */
    private fun deleteConversa(position: Int) {
        // removeAt returns null for a position outside the list, such as -1
        // (RecyclerView.NO_POSITION), and then nothing is removed or requested.
        val item = conversaAdapter.removeAt(position) ?: return
        onConversaListChanged()
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { deleteConversaRequest(item.msgNo, getAccessToken()) }
            // Any non-negative code counts as success, the same test the fetch methods use.
            if (result.code >= 0) {
                Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show()
                LogCollector.addLog("Message", "deleteConversa 成功 msgNo=${item.msgNo}", LogCollector.LogLevel.SUCCESS)
            } else {
                Toast.makeText(requireContext(), "删除失败: ${result.message}", Toast.LENGTH_SHORT).show()
                LogCollector.addLog("Message", "deleteConversa 失败 code=${result.code}, msg=${result.message}", LogCollector.LogLevel.WARN)
                // insertAt clamps the position, so if the list shrank meanwhile the row goes at
                // the end instead of throwing.
                conversaAdapter.insertAt(position, item)
                onConversaListChanged()
            }
        }
    }

    /**
     * Entries without a msgNo are dropped. If an exception is thrown partway, the entries parsed
     * before it are still returned.
     */
    private fun parseConversaList(decryptedJson: String): List<ConversaItem> {
        val out = mutableListOf<ConversaItem>()
        try {
            // When no array can be found the result is an empty list, which callers treat like an
            // empty page.
            val arr = extractArray(decryptedJson) ?: return emptyList()
            for (el in arr) {
                if (!el.isJsonObject) continue
                val o = el.asJsonObject
                // msgNo opens the chat and de-duplicates history pages, so a row without it is
                // skipped.
                val msgNo = str(o, "msgNo") ?: continue
                // A missing or non-numeric flag reads as null and compares false, so such a row
                // counts as a one-to-one chat.
                val isGroup = intVal(o, "isGroup") == 1
                val isSystem = intVal(o, "isSystem") == 1
                // A row flagged as both group and system takes the group name, because isGroup is
                // tested first.
                val name = when {
                    isGroup -> str(o, "groupName") ?: "群聊"
                    isSystem -> str(o, "nickname") ?: "系统通知"
                    else -> FriendDisplayName.resolve(str(o, "remark"), str(o, "nickname")).ifEmpty { "用户" }
                }
                val msg = str(o, "msg").orEmpty()
                // A missing msgType defaults to 1, which falls through to the raw msg text.
                val msgType = intVal(o, "msgType") ?: 1
                // The order decides the preview: system rows are formatted first; otherwise a
                // withdrawStatus of 0 shows the recalled marker even for images or voice; types 2,
                // 3 and 4 show placeholders; anything else shows msg as is.
                val lastText = when {
                    isSystem -> SystemMessageFormatter.formatPreview(msg)
                    intVal(o, "withdrawStatus") == 0 -> "[消息已撤回]"
                    msgType == 2 -> "[图片]"
                    msgType == 3 -> "[视频]"
                    msgType == 4 -> "[语音]"
                    else -> msg
                }
                // Groups look up groupId first, one-to-one chats the peer's userId.
                val targetId = if (isGroup) {
                    // A group row with groupId 0 and targetId 12 keeps 0, since only a missing or
                    // unparsable groupId falls back; openConversa then leaves the 0 out of the
                    // intent.
                    intVal(o, "groupId") ?: intVal(o, "targetId")
                } else {
                    intVal(o, "targetId") ?: intVal(o, "userId")
                }
                // A negative unreadSum is clamped to 0 so it cannot lower the badge total; a
                // missing msgTime reaches formatTimeAgo as null.
                out.add(
                    ConversaItem(
                        msgNo = msgNo,
                        isGroup = isGroup,
                        isSystem = isSystem,
                        name = name,
                        avatarUrls = GroupAvatarComposer.parseAvatarUrls(str(o, "profilePicture")),
                        lastText = lastText,
                        timeText = TimeFormatUtils.formatTimeAgo(str(o, "msgTime")),
                        unread = (intVal(o, "unreadSum") ?: 0).coerceAtLeast(0),
                        targetId = targetId,
                        peerUnumber = str(o, "uNumber"),
                    )
                )
            }
        } catch (e: Exception) {
            // Also catches a JSON syntax error thrown by extractArray before any row exists, which
            // then yields an empty list.
            LogCollector.addLog("Message", "解析 conversaList 异常: ${e.message}", LogCollector.LogLevel.ERROR)
        }
        return out
    }

    // ======================= 互动提醒 =======================

    private fun fetchCircleRemindList() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The user id is read on the main thread before switching to IO, and passed to the
            // request unchanged.
            val uid = DynamicDetailActivity.currentUserIdForDelete
            val result = withContext(Dispatchers.IO) { loadCircleRemindUnread(uid, getAccessToken()) }
            if (result.code < 0) {
                LogCollector.addLog("Message", "circleListMsg 失败 code=${result.code}, msg=${result.message}", LogCollector.LogLevel.WARN)
                return@launch
            }
            // Unlike the conversation fetch, an empty payload with a non-negative code clears the
            // list, and the badge then falls to 0.
            val list = if (result.decryptedData.isEmpty()) emptyList() else parseCircleRemindList(result.decryptedData)
            circleRemindAdapter.setItems(list)
            // While the interaction tab is open its reminders count as seen.
            likeUnread = if (currentTab == TAB_LIKE) 0 else list.size
            setBadge(binding.badgeLike, likeUnread)
        }
    }

    /** 「查看更多历史消息」（互动）：按页拉取已读提醒并追加 */
    internal fun fetchCircleReadList() {
        // Same paging pattern as fetchConversaHistoryList: footer flags guard the call, the page
        // advances only on success, and a page shorter than 20 marks the end.
        val footer = circleRemindAdapter.footer
        if (footer.loading || footer.noMore) return
        footer.loading = true
        circleRemindAdapter.notifyFooterChanged()
        viewLifecycleOwner.lifecycleScope.launch {
            val page = footer.nextPage
            val result = withContext(Dispatchers.IO) { loadCircleReadPage(page, getAccessToken()) }
            footer.loading = false
            if (result.code < 0) {
                Toast.makeText(requireContext(), "获取历史消息失败: ${result.message}", Toast.LENGTH_SHORT).show()
            } else {
                // An empty payload counts as an empty page, so it sets noMore and the footer shows
                // its end text.
                val list = if (result.decryptedData.isEmpty()) emptyList() else parseCircleRemindList(result.decryptedData)
                footer.nextPage = page + 1
                if (list.size < HISTORY_PAGE_SIZE) footer.noMore = true
                // Rows are matched by key, so a read reminder with the same id as a row already
                // shown is not added again.
                circleRemindAdapter.appendItems(list)
            }
            circleRemindAdapter.notifyFooterChanged()
        }
    }

    private fun parseCircleRemindList(decryptedJson: String): List<CircleRemindItem> {
        val out = mutableListOf<CircleRemindItem>()
        try {
            val arr = extractArray(decryptedJson) ?: return emptyList()
            for (el in arr) {
                if (!el.isJsonObject) continue
                val o = el.asJsonObject
                // A missing id falls back to 0, which makes the key below use its field-based
                // form.
                val id = longVal(o, "id") ?: 0L
                val circleId = longVal(o, "circleId") ?: 0L
                val type = intVal(o, "type")
                val name = FriendDisplayName.resolve(str(o, "remark"), str(o, "nickname")).ifEmpty { "用户" }
                val msgTime = str(o, "msgTime")
                // A missing or unknown type gives the generic tag.
                val tag = when (type) {
                    1 -> "赞了你的动态"
                    2 -> "评论了你的动态"
                    3 -> "回复了你的评论"
                    else -> "互动消息"
                }
                // A like carries no text of its own, so it shows the dynamic's text.
                val content = if (type == 1) {
                    str(o, "context").orEmpty()
                } else {
                    // For comments and replies, replyContext wins over context; if both are
                    // missing the content is empty and bind hides the text view.
                    str(o, "replyContext") ?: str(o, "context").orEmpty()
                }
                // Without an id the row is keyed by its visible fields.
                val key = if (id > 0) "id:$id" else "f:$circleId|$type|$name|$msgTime"
                // Key example: id 57 gives id:57; with no id, circleId 9 and type 2 give a key
                // starting f:9|2| followed by the name and msgTime, where a missing msgTime
                // appears as null. pictureUrl is the first url parsed from circlePicture, or null
                // when there is none.
                out.add(
                    CircleRemindItem(
                        key = key,
                        circleId = circleId,
                        name = name,
                        avatarUrl = str(o, "profilePicture"),
                        tag = tag,
                        content = content,
                        timeText = TimeFormatUtils.formatTimeAgo(msgTime),
                        pictureUrl = GroupAvatarComposer.parseAvatarUrls(str(o, "circlePicture")).firstOrNull(),
                    )
                )
            }
        } catch (e: Exception) {
            LogCollector.addLog("Message", "解析互动提醒异常: ${e.message}", LogCollector.LogLevel.ERROR)
        }
        return out
    }

    private fun openDynamic(item: CircleRemindItem) {
        // A circleId of 0 means the field was missing or unparsable when the row was parsed, so no
        // detail screen is opened.
        if (item.circleId <= 0L) {
            Toast.makeText(requireContext(), "动态不存在", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(requireContext(), DynamicDetailActivity::class.java).apply {
            putExtra(DynamicDetailActivity.EXTRA_CIRCLE_ID, item.circleId)
            putExtra(DynamicDetailActivity.EXTRA_ACCESS_TOKEN, getAccessToken())
        }
        startActivity(intent)
    }

    // ======================= 组局提醒 =======================

    private fun fetchActivityUnreadList() {
        // Replaces the whole list, read rows appended from history included, with the unread rows
        // only; setItems also resets paging to page 1.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { loadActivityUnreadList(getAccessToken()) }
            if (result.code < 0) {
                LogCollector.addLog("Message", "activityUnReadListMsg 失败 code=${result.code}, msg=${result.message}", LogCollector.LogLevel.WARN)
                return@launch
            }
            // isUnread = true marks every row here as unread, which lets appendItems keep them
            // beside read rows for the same activity.
            val list = if (result.decryptedData.isEmpty()) emptyList() else parseActivityRemindList(result.decryptedData, isUnread = true)
            activityRemindAdapter.setItems(list)
            // The empty hint follows the unread list only; fetchActivityReadList can hide it but
            // never shows it.
            binding.tvActivityEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /** 「查看更多历史消息」（组局）：按页拉取已读组局消息并追加 */
    internal fun fetchActivityReadList() {
        val footer = activityRemindAdapter.footer
        if (footer.loading || footer.noMore) return
        footer.loading = true
        activityRemindAdapter.notifyFooterChanged()
        viewLifecycleOwner.lifecycleScope.launch {
            val page = footer.nextPage
            val result = withContext(Dispatchers.IO) { loadActivityReadPage(page, getAccessToken()) }
            footer.loading = false
            if (result.code < 0) {
                Toast.makeText(requireContext(), "获取历史消息失败: ${result.message}", Toast.LENGTH_SHORT).show()
            } else {
                val list = if (result.decryptedData.isEmpty()) emptyList() else parseActivityRemindList(result.decryptedData, isUnread = false)
                footer.nextPage = page + 1
                if (list.size < HISTORY_PAGE_SIZE) footer.noMore = true
                activityRemindAdapter.appendItems(list)
                if (!activityRemindAdapter.isEmpty()) binding.tvActivityEmpty.visibility = View.GONE
            }
            activityRemindAdapter.notifyFooterChanged()
        }
    }

    /**
     * isUnread comes from the caller for the whole page, not from the JSON: true for the unread
     * list, false for history pages.
     */
    private fun parseActivityRemindList(decryptedJson: String, isUnread: Boolean): List<ActivityRemindItem> {
        val out = mutableListOf<ActivityRemindItem>()
        try {
            val arr = extractArray(decryptedJson) ?: return emptyList()
            for (el in arr) {
                if (!el.isJsonObject) continue
                val o = el.asJsonObject
                // Rows without a usable activityId cannot open the detail screen and are dropped.
                val activityId = longVal(o, "activityId")?.takeIf { it > 0 } ?: continue
                // Read rows always carry unreadSum 0, so their tag shows the read label; an unread
                // row whose count is 0 shows the generic new-message tag.
                out.add(
                    ActivityRemindItem(
                        activityId = activityId,
                        name = str(o, "title") ?: "组局",
                        avatarUrl = str(o, "profilePicture"),
                        content = str(o, "context").orEmpty(),
                        timeText = TimeFormatUtils.formatTimeAgo(str(o, "msgTime")),
                        isUnread = isUnread,
                        unreadSum = if (isUnread) (intVal(o, "unreadSum") ?: 0).coerceAtLeast(0) else 0,
                    )
                )
            }
        } catch (e: Exception) {
            LogCollector.addLog("Message", "解析组局提醒异常: ${e.message}", LogCollector.LogLevel.ERROR)
        }
        return out
    }

    /**
     * The detail screen gets the row's unread flag and the count it showed, which is 0 for read
     * rows.
     */
    private fun openActivityMsgDetail(item: ActivityRemindItem) {
        val intent = Intent(requireContext(), ActivityMsgDetailActivity::class.java).apply {
            putExtra(ActivityMsgDetailActivity.EXTRA_ACTIVITY_ID, item.activityId)
            putExtra(ActivityMsgDetailActivity.EXTRA_IS_UNREAD, item.isUnread)
            putExtra(ActivityMsgDetailActivity.EXTRA_EXPECTED_SUM, item.unreadSum)
            putExtra(ActivityMsgDetailActivity.EXTRA_ACCESS_TOKEN, getAccessToken())
        }
        startActivity(intent)
    }

    // ======================= 角标 =======================

    private fun fetchUnreadBadges() {
        // Only the activity badge comes from this request; the message badge is summed from loaded
        // conversations and the interaction badge counts reminders.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { fetchUnreadBadgesResult(getAccessToken()) }
            // A failure keeps the badge as it was.
            if (result.code < 0 || result.decryptedData.isEmpty()) {
                LogCollector.addLog("Message", "unreadSum 未成功: code=${result.code}, message=${result.message}", LogCollector.LogLevel.WARN)
                return@launch
            }
            try {
                // Parsing into JsonObject throws for an array or primitive payload; the catch
                // below then leaves the badge unchanged.
                val root = Gson().fromJson(result.decryptedData, JsonObject::class.java)
                // Accepts both a wrapped {"data":{...}} object and a bare object.
                val obj = root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: root
                // A missing or unparsable activitySum is passed on as 0.
                val activitySum = intVal(obj, "activitySum") ?: 0
                setBadge(binding.badgeGroup, BadgeSuppressState.displayedActivity(activitySum))
            } catch (e: Exception) {
                LogCollector.addLog("Message", "解析 unreadSum 异常: ${e.message}", LogCollector.LogLevel.ERROR)
            }
        }
    }

    /**
     * Zero and negative counts hide the badge instead of showing 0.
     */
    private fun setBadge(tv: TextView, count: Int) {
        if (count <= 0) {
            tv.visibility = View.GONE
        } else {
            // Counts above 99 are capped, so 150 shows "99+".
            tv.text = if (count > 99) "99+" else count.toString()
            tv.visibility = View.VISIBLE
        }
    }

    // ======================= JSON =======================

    /**
     * A top-level array is used as is. Otherwise the object is searched in this order: records,
     * list, data, then data.records / data.list.
     */
    private fun extractArray(decryptedJson: String): JsonArray? {
        // Gson returns null for an empty string, which gives null here; malformed JSON throws and
        // is caught by the calling parser.
        val el = Gson().fromJson(decryptedJson, com.google.gson.JsonElement::class.java) ?: return null
        if (el.isJsonArray) return el.asJsonArray
        if (!el.isJsonObject) return null
        val obj = el.asJsonObject
        // Example: {"list":[...]} returns that array at once; {"data":{"records":[...]}} gets past
        // this loop because data is not an array, and is found by the second loop.
        for (k in listOf("records", "list", "data")) {
            obj.get(k)?.takeIf { it.isJsonArray }?.let { return it.asJsonArray }
        }
        val data = obj.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        for (k in listOf("records", "list")) {
            data.get(k)?.takeIf { it.isJsonArray }?.let { return it.asJsonArray }
        }
        return null
    }

    /** Trimmed primitive text; blank, missing or non-primitive values give null. */
    private fun str(o: JsonObject, key: String): String? =
        o.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim()?.takeIf { it.isNotEmpty() }

    /** Accepts a JSON number or a numeric string. */
    private fun intVal(o: JsonObject, key: String): Int? =
        o.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p ->
            when {
                // A string such as " 12 " is trimmed and read as 12; a string like "12a" or a
                // boolean primitive gives null.
                p.isNumber -> p.asInt
                p.isString -> p.asString.trim().toIntOrNull()
                else -> null
            }
        }

    /**
     * Same rules as intVal but with Long, so ids past the Int range are read whole.
     */
    private fun longVal(o: JsonObject, key: String): Long? =
        o.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p ->
            when {
                p.isNumber -> p.asLong
                p.isString -> p.asString.trim().toLongOrNull()
                else -> null
            }
        }

    // ======================= 列表 =======================

    private fun createFooterView(parent: ViewGroup): TextView = TextView(parent.context).apply {
        // 48dp converted to pixels, e.g. 144 px at a density of 3.
        layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (48 * resources.displayMetrics.density).toInt()
        )
        gravity = Gravity.CENTER
        setTextColor(ContextCompat.getColor(context, R.color.message_empty_hint))
        textSize = 13f
    }

    /**
     * The listener reads footer when clicked, not when bound, so a footer bound before a load
     * finished still sees the current flags.
     */
    private fun bindFooter(holder: FooterVH, footer: FooterState, onClick: () -> Unit) {
        holder.textView.text = footer.text()
        // Clicks are ignored while a page is loading or after the last page.
        holder.textView.setOnClickListener {
            if (!footer.loading && !footer.noMore) onClick()
        }
    }

    /**
     * 会话列表：会话行之后固定一行「查看更多会话历史」。
     */
    internal inner class ConversaAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val items = mutableListOf<ConversaItem>()
        val footer = FooterState("查看更多会话历史")

        /**
         * notifyDataSetChanged is used because the rows and the footer text change together.
         */
        fun setItems(newItems: List<ConversaItem>) {
            items.clear()
            items.addAll(newItems)
            footer.reset()
            notifyDataSetChanged()
        }

        /** 追加历史页；已在列表中的 msgNo 跳过。返回新增条数 */
        fun appendItems(newItems: List<ConversaItem>): Int {
            // known.add returns false for a msgNo already listed or seen earlier in the same page,
            // so only the first occurrence of each msgNo is kept.
            val known = items.map { it.msgNo }.toHashSet()
            val fresh = newItems.filter { known.add(it.msgNo) }
            if (fresh.isEmpty()) return 0
            val start = items.size
            items.addAll(fresh)
            notifyItemRangeInserted(start, fresh.size)
            return fresh.size
        }

        fun removeAt(position: Int): ConversaItem? {
            if (position !in items.indices) return null
            val item = items.removeAt(position)
            notifyItemRemoved(position)
            return item
        }

        fun insertAt(position: Int, item: ConversaItem) {
            val pos = position.coerceIn(0, items.size)
            items.add(pos, item)
            notifyItemInserted(pos)
        }

        fun isEmpty(): Boolean = items.isEmpty()

        fun unreadTotal(): Int = items.sumOf { it.unread }

        fun notifyFooterChanged() = notifyItemChanged(items.size)

        /**
         * Positions 0 to items.size - 1 are conversations; the one extra position is the footer,
         * which exists even when the list is empty.
         */
        override fun getItemViewType(position: Int): Int =
            if (position < items.size) VIEW_TYPE_ITEM else VIEW_TYPE_FOOTER

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_TYPE_ITEM) {
                VH(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_conversa, parent, false))
            } else {
                FooterVH(createFooterView(parent))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is VH -> holder.bind(items[position])
                is FooterVH -> bindFooter(holder, footer, ConversaHistoryClick(this@MessageFragment))
            }
        }

        override fun getItemCount(): Int = items.size + 1

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /** 左滑时只移动前景，露出下面的删除背景 */
            val foreground: View = itemView.findViewById(R.id.conversaForeground)
            private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
            private val tvName: TextView = itemView.findViewById(R.id.tvName)
            private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
            private val tvLast: TextView = itemView.findViewById(R.id.tvLast)
            private val tvUnreadBadge: TextView = itemView.findViewById(R.id.tvUnreadBadge)

            /**
             * Runs once per holder, so rebinding a recycled holder does not repeat it.
             */
            init {
                AvatarImageUtils.prepareCircleAvatar(ivAvatar)
            }

            fun bind(item: ConversaItem) {
                // A recycled row may still be shifted from an earlier swipe.
                foreground.translationX = 0f
                tvName.text = item.name
                tvTime.text = item.timeText
                tvLast.text = item.lastText
                setBadge(tvUnreadBadge, item.unread)

                // Clears the bitmap left by the previous conversation this holder showed.
                ivAvatar.setImageDrawable(null)
                ivAvatar.tag = null
                ivAvatar.setBackgroundResource(R.drawable.bg_message_avatar)
                // With no avatar url the row keeps only the background set above.
                if (item.avatarUrls.isNotEmpty()) {
                    if (item.isGroup) {
                        // 48dp in pixels, kept at least 1 so a very small density cannot give a
                        // zero size.
                        val sizePx = (48 * itemView.resources.displayMetrics.density).toInt().coerceAtLeast(1)
                        val bg = ContextCompat.getColor(itemView.context, R.color.contacts_search_bg)
                        val callback = BoundAvatarCallback(adapterPosition, this, ivAvatar)
                        viewLifecycleOwner.lifecycleScope.launch {
                            loadGroupAvatar(item.avatarUrls, sizePx, bg, GROUP_AVATAR_PLACEHOLDER, callback)
                        }
                    } else {
                        // One-to-one and system rows use only the first url, even when more were
                        // parsed.
                        val url = item.avatarUrls.first()
                        viewLifecycleOwner.lifecycleScope.launch { loadAvatar(url, ivAvatar) }
                    }
                }

                // The listener is set on the foreground, the part that moves during a swipe, not
                // on itemView.
                foreground.setOnClickListener { openConversa(item) }
            }
        }
    }

    /**
     * 左滑删除会话：只有会话行可滑，底部「查看更多」行不可滑。
     */
    private inner class ConversaSwipeCallback : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        /**
         * The drag flags passed to the constructor are 0, so rows are never moved and this returns
         * false.
         */
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean = false

        /**
         * Returning 0 for any other holder, here the footer, makes it unswipeable.
         */
        override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
            if (viewHolder is ConversaAdapter.VH) super.getSwipeDirs(recyclerView, viewHolder) else 0

        /**
         * The removal goes through deleteConversa, which drops the row from the adapter; the
         * swiped view is not moved back here.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            deleteConversa(viewHolder.adapterPosition)
        }

        override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            // Handing the foreground to the default UI util moves only that child, not the whole
            // itemView.
            if (viewHolder is ConversaAdapter.VH) {
                getDefaultUIUtil().onDraw(c, recyclerView, viewHolder.foreground, dX, dY, actionState, isCurrentlyActive)
            } else {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }

        /**
         * Resets the foreground's translation when a swipe ends or is cancelled; bind also resets
         * it for recycled rows.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            if (viewHolder is ConversaAdapter.VH) {
                getDefaultUIUtil().clearView(viewHolder.foreground)
            } else {
                super.clearView(recyclerView, viewHolder)
            }
        }
    }

    /**
     * 互动提醒：未读在前，已读历史追加在后；最后一行「查看更多历史消息」。
     */
    private inner class CircleRemindAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val items = mutableListOf<CircleRemindItem>()
        val footer = FooterState("查看更多历史消息")

        fun setItems(newItems: List<CircleRemindItem>) {
            items.clear()
            items.addAll(newItems)
            footer.reset()
            notifyDataSetChanged()
        }

        /**
         * Skips keys already shown or repeated in the page, and inserts only new rows at the end,
         * before the footer.
         */
        fun appendItems(newItems: List<CircleRemindItem>) {
            val known = items.map { it.key }.toHashSet()
            val fresh = newItems.filter { known.add(it.key) }
            if (fresh.isEmpty()) return
            val start = items.size
            items.addAll(fresh)
            notifyItemRangeInserted(start, fresh.size)
        }

        fun notifyFooterChanged() = notifyItemChanged(items.size)

        override fun getItemViewType(position: Int): Int =
            if (position < items.size) VIEW_TYPE_ITEM else VIEW_TYPE_FOOTER

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_TYPE_ITEM) {
                RemindVH(LayoutInflater.from(parent.context).inflate(R.layout.item_remind_circle_msg, parent, false))
            } else {
                FooterVH(createFooterView(parent))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is RemindVH -> holder.bind(items[position])
                is FooterVH -> bindFooter(holder, footer, CircleRemindHistoryClick(this@MessageFragment))
            }
        }

        override fun getItemCount(): Int = items.size + 1

        inner class RemindVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
            private val tvName: TextView = itemView.findViewById(R.id.tvName)
            private val tvCircleTag: TextView = itemView.findViewById(R.id.tvCircleTag)
            private val tvContent: TextView = itemView.findViewById(R.id.tvContent)
            private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
            private val ivAction: ImageView = itemView.findViewById(R.id.ivAction)

            init {
                AvatarImageUtils.prepareCircleAvatar(ivAvatar)
            }

            fun bind(item: CircleRemindItem) {
                tvName.text = item.name
                tvCircleTag.text = item.tag
                tvContent.text = item.content
                tvContent.visibility = if (item.content.isEmpty()) View.GONE else View.VISIBLE
                tvTime.text = item.timeText
                bindImage(ivAvatar, item.avatarUrl, 40)
                // The picture view is hidden when there is no picture url, and bindImage then
                // empties it too.
                ivAction.visibility = if (item.pictureUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
                bindImage(ivAction, item.pictureUrl, 56)
                itemView.setOnClickListener { openDynamic(item) }
            }
        }
    }

    /**
     * 组局提醒：每个组局一行，「查看」进入组局消息详情；最后一行「查看更多历史消息」。
     */
    private inner class ActivityRemindAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val items = mutableListOf<ActivityRemindItem>()
        val footer = FooterState("查看更多历史消息")

        fun setItems(newItems: List<ActivityRemindItem>) {
            items.clear()
            items.addAll(newItems)
            footer.reset()
            notifyDataSetChanged()
        }

        /** 同一组局的已读历史与未读行并存（点进去看到的消息不同），只跳过重复的已读行 */
        fun appendItems(newItems: List<ActivityRemindItem>) {
            // Only read rows are checked: an unread row and a read history row for activity 7 both
            // stay, while a second read row for 7 from a later page is skipped.
            val known = items.filter { !it.isUnread }.map { it.activityId }.toHashSet()
            val fresh = newItems.filter { known.add(it.activityId) }
            if (fresh.isEmpty()) return
            val start = items.size
            items.addAll(fresh)
            notifyItemRangeInserted(start, fresh.size)
        }

        fun isEmpty(): Boolean = items.isEmpty()

        fun notifyFooterChanged() = notifyItemChanged(items.size)

        override fun getItemViewType(position: Int): Int =
            if (position < items.size) VIEW_TYPE_ITEM else VIEW_TYPE_FOOTER

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_TYPE_ITEM) {
                RemindVH(LayoutInflater.from(parent.context).inflate(R.layout.item_remind_activity_unread, parent, false))
            } else {
                FooterVH(createFooterView(parent))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is RemindVH -> holder.bind(items[position])
                is FooterVH -> bindFooter(holder, footer, ActivityUnreadHistoryClick(this@MessageFragment))
            }
        }

        override fun getItemCount(): Int = items.size + 1

        inner class RemindVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
            private val tvName: TextView = itemView.findViewById(R.id.tvName)
            private val tvTag: TextView = itemView.findViewById(R.id.tvTag)
            private val tvContent: TextView = itemView.findViewById(R.id.tvContent)
            private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
            private val btnDetail: TextView = itemView.findViewById(R.id.btnDetail)

            init {
                AvatarImageUtils.prepareCircleAvatar(ivAvatar)
            }

            fun bind(item: ActivityRemindItem) {
                tvName.text = item.name
                // Example: an unread row with unreadSum 3 shows 3条新消息, one with 0 shows 新消息, and
                // any read row shows 已读.
                tvTag.text = if (item.isUnread) {
                    if (item.unreadSum > 0) "${item.unreadSum}条新消息" else "新消息"
                } else {
                    "已读"
                }
                tvContent.text = item.content
                tvContent.visibility = if (item.content.isEmpty()) View.GONE else View.VISIBLE
                tvTime.text = item.timeText
                bindImage(ivAvatar, item.avatarUrl, 40)
                // Both the button and the whole row open the same detail screen.
                btnDetail.setOnClickListener { openActivityMsgDetail(item) }
                itemView.setOnClickListener { openActivityMsgDetail(item) }
            }
        }
    }

    /**
     * Loads through DynamicImageLoader, which drops a late result once the view shows another url.
     */
    private fun bindImage(iv: ImageView, url: String?, sizeDp: Int) {
        // With no url the view is emptied, so a recycled row does not keep the previous row's
        // image.
        if (url.isNullOrEmpty()) {
            DynamicImageLoader.clearPending(iv)
            iv.setImageDrawable(null)
            return
        }
        // Example: 40dp at a density of 2.5 gives 100 px.
        val sizePx = (sizeDp * iv.resources.displayMetrics.density).toInt()
        DynamicImageLoader.loadInto(iv, url, sizePx, viewLifecycleOwner.lifecycleScope)
    }

    /**
     * selectTab and fetchCircleRemindList compare against the tab values; all three adapters use
     * the view types to tell rows from the footer.
     */
    companion object {
        private const val TAB_MSG = 0
        private const val TAB_LIKE = 1
        private const val TAB_GROUP = 2
        private const val VIEW_TYPE_ITEM = 0
        private const val VIEW_TYPE_FOOTER = 1
        /** 历史接口每页 20 条（loadConversaHistoryPage / loadCircleReadPage / loadActivityReadPage 固定） */
        private const val HISTORY_PAGE_SIZE = 20
        private const val GROUP_AVATAR_PLACEHOLDER = 0xFFD8D8D8.toInt()
    }
}
