/*
 * Shows one conversation as a RecyclerView list: a one-to-one chat, a group chat or a page of
 * system notices. For non-system conversations it also sends and receives text and image messages
 * over the shared ChatWebSocketManager. History flows from fetchPage, which runs requestChatRecord
 * on IO, to parseChatRecord, which turns the decrypted JSON into ChatMsgItem rows, and then to
 * applyChatRecordResult, which sorts them old to new into allMessages and hands them to
 * ChatRecordAdapter. A sent message is appended at once under a "local:" or "localImg:" key;
 * handleIncomingWsMessage replaces it when the server echo arrives, and handleWsSendError removes
 * it when the server rejects it. Parsing also fills shared peer state (receive id, user id, group
 * id, avatars, user number) that sending and the more-button actions read later. System pages
 * never open the socket; instead they re-fetch every 15 s while resumed and redraw only when the
 * list signature changes.
 */
package com.syrotro.app

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.chat.ChatWebSocketManager
import com.syrotro.app.databinding.ActivityChatRecordBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.CurrentUserContext
import com.syrotro.app.utils.DynamicImageLoader
import com.syrotro.app.utils.LegalDocuments
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.syrotro.app.utils.SystemMessageFormatter
import com.syrotro.app.utils.TimeFormatUtils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 消息记录页面
 *
 * 功能：
 * - 单聊/群聊/系统消息三种会话
 * - 调用 conversaChatRecord / groupChatRecord 拉取消息记录
 * - 通过 WebSocket 收发文本与图片消息
 * - 系统消息页面定时轮询刷新
 */
class ChatRecordActivity : AppCompatActivity() {

    /**
     * Intent extra keys read by the lazy properties below. EXTRA_TARGET_ID may be supplied either
     * as a string or as an int extra, because targetIdFromIntent reads both forms.
     */
    companion object {
        const val EXTRA_MSG_NO = "extra_msg_no"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_IS_GROUP = "extra_is_group"
        const val EXTRA_IS_SYSTEM = "extra_is_system"
        const val EXTRA_ACCESS_TOKEN = "extra_access_token"

        const val EXTRA_TARGET_ID = "extra_target_id" // 单聊=对方userId，群聊=groupId
        const val EXTRA_PEER_UNUMBER = "extra_peer_unumber"

        /**
         * Tries the keys in order and returns the first value that is a JSON primitive yielding
         * non-empty text. Strings are trimmed; numbers are returned as their text, while booleans,
         * objects and missing keys are skipped. Example: {"receiveId":"","userId":42} skips the
         * empty receiveId and returns "42".
         */
        private fun extractPeerReceiveIdStrField(obj: JsonObject, vararg keys: String): String? {
            keys.forEach { k ->
                val prim = obj.get(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return@forEach
                val v = when {
                    prim.isString -> prim.asString.trim().ifEmpty { null }
                    prim.isNumber -> prim.asNumber.toString()
                    else -> null
                }
                if (!v.isNullOrEmpty()) return v
            }
            return null
        }

        /**
         * Returns the primitive's string form: numbers give their text and booleans give "true" or
         * "false". A missing key, JSON null, an object or an array gives null.
         */
        private fun primitiveString(obj: JsonObject, key: String): String? {
            return obj.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
        }

        /**
         * Accepts both numeric and numeric-string values, so 12 and "12" both give 12. A string
         * such as "abc" or "12.5" fails toLongOrNull and gives null.
         */
        private fun primitiveLong(obj: JsonObject, key: String): Long? {
            val p = obj.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return null
            return when {
                p.isNumber -> p.asLong
                p.isString -> p.asString.toLongOrNull()
                else -> null
            }
        }

        /**
         * Int counterpart of primitiveLong: "3" and 3 both give 3, and unparseable strings or
         * non-primitives give null, so callers supply their own default with ?:.
         */
        private fun primitiveInt(obj: JsonObject, key: String): Int? {
            val p = obj.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return null
            return when {
                p.isNumber -> p.asInt
                p.isString -> p.asString.toIntOrNull()
                else -> null
            }
        }
    }

    /**
     * Assigned first thing in onCreate; every view access below depends on it.
     */
    private lateinit var binding: ActivityChatRecordBinding
    /**
     * A missing extra becomes an empty string, which onCreate treats as fatal and finishes the
     * activity.
     */
    private val msgNo by lazy { intent.getStringExtra(EXTRA_MSG_NO).orEmpty() }
    private val titleText by lazy { intent.getStringExtra(EXTRA_TITLE).orEmpty() }
    /**
     * When both flags are true, isSystem wins wherever the two are checked together (title,
     * adapter view type, UI setup).
     */
    private val isGroup by lazy { intent.getBooleanExtra(EXTRA_IS_GROUP, false) }
    private val isSystem by lazy { intent.getBooleanExtra(EXTRA_IS_SYSTEM, false) }

    /** 单聊=对方userId；群聊=groupId（用于展示/定位） */
    private val targetIdFromIntent by lazy {
        // The string extra is preferred, trimmed and dropped if blank; otherwise a positive int
        // extra is turned into text. So an int extra 7 gives "7", while 0, a negative value or no
        // extra gives null.
        intent.getStringExtra(EXTRA_TARGET_ID)?.trim()?.takeIf { it.isNotEmpty() }
            ?: intent.getIntExtra(EXTRA_TARGET_ID, -1).takeIf { it > 0 }?.toString()
    }

    /**
     * Trimmed and null when blank; it only seeds peerUnumber, which incoming history and socket
     * payloads may overwrite.
     */
    private val peerUnumberFromIntent by lazy {
        intent.getStringExtra(EXTRA_PEER_UNUMBER)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * A getter rather than a stored value, so the token is resolved again on every use, including
     * each poll, send and upload.
     */
    private val accessToken get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    /**
     * The adapter keeps its own item list and key set, separate from allMessages. Every mutation
     * therefore has to touch both: see appendLocalMessage and removeOptimisticMatching.
     */
    private val adapter = ChatRecordAdapter()

    /** 当前分页页码（从 1 开始） */
    private var pageNum: Int = 1

    /**
     * The same page size is sent to both history endpoints.
     */
    private val pageSize: Int = 20

    /** 本地缓存全量消息（按展示顺序，旧 -> 新） */
    private val allMessages = ArrayList<ChatMsgItem>()

    /** 是否已经加载到最早（接口返回空） */
    private var endReached = false

    /** 系统消息轮询使用的主线程 Handler */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The currently scheduled poll task. It is null whenever polling is stopped; startPolling
     * always cancels the old task before creating a new one.
     */
    private var pollRunnable: Runnable? = null

    /** 系统消息列表定时轮询间隔（毫秒） */
    private val pollIntervalMs = 15_000L
    /**
     * The signature of the last system list that was drawn. An identical poll result returns early
     * without rebinding; it is reset to null when a fetch comes back empty.
     */
    private var lastSystemListSignature: String? = null

    // ---------- 聊天输入/接收（WebSocket）状态 ----------
    private var myAvatarUrl: String? = null
    /**
     * Last known avatar URLs, updated both by history parsing and by socket payloads. New rows
     * without their own avatar fall back to these.
     */
    private var peerAvatarUrl: String? = null

    /** 单聊：接收者 ID（来自 intent 或历史消息，排除当前用户自身 ID） */
    private var peerReceiveId: String? = null

    /** 单聊对端用户编号 */
    private var peerUnumber: String? = null

    /** 单聊对方 ID（用于查看对方好友信息） */
    private var peerUserId: Int? = null

    /** 群聊：groupId（用于发送消息与打开群信息） */
    private var groupId: Int? = null

    /** WebSocket 连接状态监听：在顶部显示连接状态 */
    private val connectionListener = ChatWebSocketManager.ConnectionListener { connected ->
        updateConnectionUi(connected)
    }

    /** WebSocket 消息监听：收到当前会话 msgNo 的新消息后追加到列表 */
    private val messageListener = ChatWebSocketManager.MessageListener { jsonString, incomingMsgNo ->
        if (jsonString.contains("sendStatus") && jsonString.contains("fail", ignoreCase = true)) {
            // This is a plain text check on the raw payload and runs before the msgNo filter. Any
            // payload that mentions sendStatus and contains "fail" in any letter case shows the
            // toast, whichever conversation it belongs to.
            Toast.makeText(this, "消息发送失败", Toast.LENGTH_SHORT).show()
        }
        // Payloads that carry no msgNo are treated as belonging to this conversation; payloads
        // naming another msgNo are ignored.
        val shouldHandle = incomingMsgNo.isNullOrBlank() || incomingMsgNo == msgNo
        if (!shouldHandle) return@MessageListener
        handleIncomingWsMessage(jsonString)
    }

    /**
     * GetContent returns a null uri when the user cancels the picker, and in that case nothing is
     * uploaded.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            sendImageMessage(uri)
        }
    }

    /** 群详情返回结果：已退群/解散时关闭当前会话 */
    private val groupDetailLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // Only a RESULT_OK result whose data carries extra_group_left_or_dismissed = true closes
        // the chat; any other result leaves it open.
        val data = result.data ?: return@registerForActivityResult
        if (data.getBooleanExtra("extra_group_left_or_dismissed", false)) {
            finish()
        }
    }

    /**
     * Order matters here: the views and adapter are set up first, then the msgNo check may finish
     * early, then peer state is seeded from the intent. Only after that is the socket connected
     * and the first page requested, so an invalid conversation never connects or fetches.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatRecordBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        // A blank title falls back according to the conversation kind. isSystem is tested first,
        // so a page flagged as both system and group gets the system label.
        val displayTitle = titleText.ifBlank {
            when {
                isSystem -> "系统消息"
                isGroup -> "群聊"
                else -> "会话"
            }
        }
        updateToolbarTitle(displayTitle)

        // System pages hide the connection status and the input panel. Chat pages show the status
        // dot as disconnected until the socket reports otherwise.
        if (isSystem) {
            applySystemUi()
        } else {
            binding.viewGreenDot.visibility = View.VISIBLE
            binding.tvConnected.visibility = View.VISIBLE
            updateConnectionUi(false)
        }

        binding.rvChat.layoutManager = LinearLayoutManager(this)
        binding.rvChat.adapter = adapter
        // With no item animator, optimistic rows that are inserted and then removed on echo change
        // the list without any animation.
        binding.rvChat.itemAnimator = null

        // Send, image-pick, more and IME-send handlers are only wired for chats. On system pages
        // applySystemUi makes the more button visible, but it gets no click listener here.
        if (!isSystem) {
            binding.btnPickImage.setOnClickListener { pickImageLauncher.launch("image/*") }
            binding.btnSend.setOnClickListener { sendTextMessage() }
            binding.btnMore.setOnClickListener { if (isGroup) openGroupDetail() else openPeerProfile() }
            binding.btnMore.visibility = View.VISIBLE
            // IME_ACTION_SEND consumes the event; any other action returns false so the default
            // editor handling still runs.
            binding.etMessage.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendTextMessage()
                    true
                } else false
            }
        }

        // The check runs after layout setup, so the activity finishes with its views inflated but
        // with no socket listener registered and no request sent.
        if (msgNo.isBlank()) {
            Toast.makeText(this, "缺少 msgNo", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // For groups the numeric target id serves as both groupId and receive id; a non-numeric
        // target leaves both null. For one-to-one chats the raw text is the receive id and its int
        // form, if any, is the peer user id.
        if (isGroup) {
            val gid = targetIdFromIntent?.toIntOrNull()
            groupId = gid
            peerReceiveId = gid?.toString()
        } else {
            peerReceiveId = targetIdFromIntent
            peerUserId = targetIdFromIntent?.toIntOrNull()
        }
        peerUnumber = peerUnumberFromIntent

        // 加载当前用户信息
        lifecycleScope.launch { CurrentUserContext.ensureLoaded(accessToken) }

        if (!isSystem) {
            // Connects first, then registers the listeners, then reads isConnected() directly so
            // the header also reflects a connection that was already up before the listener was
            // added.
            ChatWebSocketManager.connect(accessToken)
            ChatWebSocketManager.addConnectionListener(connectionListener)
            ChatWebSocketManager.addMessageListener(messageListener)
            updateConnectionUi(ChatWebSocketManager.isConnected())
        }

        // Every conversation kind loads its first page here. System pages poll again afterwards,
        // starting from onResume.
        fetchPage(reset = true)
    }

    /**
     * Restyles the page as a notice feed: page and card colours, no status bar, no input panel, a
     * system-specific empty text, and spacing between cards.
     */
    private fun applySystemUi() {
        binding.root.setBackgroundColor(getColor(R.color.system_notice_page_bg))
        binding.chatToolbar.setBackgroundColor(getColor(R.color.system_notice_card_bg))
        binding.tvTitle.setTextColor(getColor(R.color.system_notice_toolbar_title))
        binding.layoutConnectionStatus.visibility = View.GONE
        binding.btnMore.visibility = View.VISIBLE
        binding.panelSend.visibility = View.GONE
        binding.tvEmpty.text = "暂无系统消息"
        // Converts 10 dp to pixels; for example a density of 3.0 gives 30 px. The same value is
        // used as the list's bottom padding and as the top offset of every card.
        val pad = (10 * resources.displayMetrics.density).toInt()
        binding.rvChat.setPadding(0, 0, 0, pad)
        binding.rvChat.clipToPadding = false
        binding.rvChat.setBackgroundColor(getColor(R.color.system_notice_page_bg))
        // 系统消息卡片间距
        binding.rvChat.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.top = pad
            }
        })
    }

    /**
     * System pages start polling. Chats ask the manager to reconnect and mark the header connected
     * if the socket is already up; the disconnected state is left to connectionListener.
     */
    override fun onResume() {
        super.onResume()
        if (isSystem) {
            startPolling()
            return
        }
        ChatWebSocketManager.ensureConnected(accessToken)
        if (ChatWebSocketManager.isConnected()) {
            updateConnectionUi(true)
        }
    }

    /**
     * Polling stops whenever the page is not in the foreground, so no notice fetch runs in the
     * background; onResume starts it again.
     */
    override fun onPause() {
        super.onPause()
        stopPolling()
    }

    /**
     * The listeners are removed here rather than in onPause, so socket messages that arrive while
     * paused are still appended. The socket itself is not disconnected by this screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopPolling()
        if (!isSystem) {
            ChatWebSocketManager.removeConnectionListener(connectionListener)
            ChatWebSocketManager.removeMessageListener(messageListener)
        }
    }

    /**
     * Calling stopPolling first means repeated onResume calls never stack two chains. The first
     * refresh comes after one full interval because onCreate already loaded the list, and each run
     * reposts itself only while the activity is neither finishing nor destroyed.
     */
    private fun startPolling() {
        stopPolling()
        pollRunnable = object : Runnable {
            override fun run() {
                if (!isFinishing && !isDestroyed) {
                    fetchPage(reset = true)
                    mainHandler.postDelayed(this, pollIntervalMs)
                }
            }
        }
        mainHandler.postDelayed(pollRunnable!!, pollIntervalMs)
    }

    /**
     * Removes only the pending callback; a fetch already launched keeps running and still applies
     * its result.
     */
    private fun stopPolling() {
        pollRunnable?.let { mainHandler.removeCallbacks(it) }
        pollRunnable = null
    }

    /**
     * Pipeline for one socket payload: rejection check, update peer number, decide own versus
     * peer, read id, type and content, update avatars, build a dedupe key, then replace any
     * matching optimistic row and append. Any parse exception is logged and the payload is
     * dropped.
     */
    private fun handleIncomingWsMessage(jsonString: String) {
        try {
            val obj = Gson().fromJson(jsonString, JsonObject::class.java)
            // A rejection payload is fully handled by handleWsSendError (toast plus removal of the
            // optimistic row) and is never shown as a message.
            if (handleWsSendError(obj)) return
            // receiverNumber, when present, overwrites peerUnumber for every payload, including
            // echoes of the user's own messages.
            primitiveString(obj, "receiverNumber")?.trim()?.takeIf { it.isNotEmpty() }?.let { peerUnumber = it }

            // The flag accepts 1, true, "1" or "true" (in any letter case) as the user's own
            // message; every other value counts as false. A missing or non-primitive flag gives
            // null, and the next step handles that case.
            val isMyselfFlag: Boolean? = obj.get("isMyself")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p ->
                when {
                    p.isNumber -> p.asInt == 1
                    p.isBoolean -> p.asBoolean
                    p.isString -> p.asString == "1" || p.asString.equals("true", ignoreCase = true)
                    else -> null
                }
            }

            val sendStatus = primitiveString(obj, "sendStatus")?.trim().orEmpty()
            // Without a flag, a payload with sendStatus "success" counts as the echo of the user's
            // own send. Anything else is dropped, for example a bare status frame.
            val isMyself = when {
                isMyselfFlag != null -> isMyselfFlag
                sendStatus.equals("success", ignoreCase = true) -> true
                else -> return
            }
            // Only messages from the peer update peerUnumber from senderNumber.
            if (!isMyself) {
                primitiveString(obj, "senderNumber")?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    peerUnumber = it
                }
            }
            val messageId = obj.get("messageId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p ->
                when {
                    p.isNumber -> p.asLong
                    p.isString -> p.asString.toLongOrNull()
                    else -> null
                }
            }
            // msgType defaults to 1 (text) when it is missing, a boolean, or a string that is not
            // an integer. For example "2" gives 2 and "x" gives 1.
            val msgType = obj.get("msgType")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p ->
                when {
                    p.isNumber -> p.asInt
                    p.isString -> p.asString.toIntOrNull() ?: 1
                    else -> 1
                }
            } ?: 1
            // Content is read from "message" first, then "msg". A payload with neither, or with
            // blank content, adds no row.
            val content = primitiveString(obj, "message") ?: primitiveString(obj, "msg") ?: return
            if (content.isBlank()) return

            // The avatar comes from senderAvatar, then profilePicture, and is null when both are
            // blank. It updates myAvatarUrl or peerAvatarUrl according to who sent the message.
            val serverAvatar = (primitiveString(obj, "senderAvatar").orEmpty().trim())
                .ifEmpty { primitiveString(obj, "profilePicture").orEmpty().trim() }
                .ifEmpty { null }
            val serverNickname = primitiveString(obj, "senderName").orEmpty().trim().ifEmpty { null }

            // 更新双方头像
            if (isMyself) {
                if (!serverAvatar.isNullOrEmpty()) myAvatarUrl = serverAvatar
            } else {
                if (!serverAvatar.isNullOrEmpty()) peerAvatarUrl = serverAvatar
            }

            // A positive messageId gives a key such as "msgId:55", the same format parseChatRecord
            // builds from msgId. A history row and a socket row for the same message therefore
            // collide and only one is kept. Without an id, the key embeds the arrival time in
            // milliseconds, so each such arrival gets its own key.
            val dedupeKey = if (messageId != null && messageId > 0) {
                "msgId:$messageId"
            } else {
                // 无 messageId 时用当前时间 + 内容生成去重键
                "ws:${System.currentTimeMillis()}|$content"
            }
            // Duplicates are checked against allMessages only, which also holds history rows; a
            // repeat of an id-bearing message already shown is skipped.
            if (allMessages.any { it.dedupeKey == dedupeKey }) return

            val timeRaw = primitiveString(obj, "sendTime")
            // An unparseable or missing sendTime falls back to the current time for sorting and
            // display, while timeText is formatted from the raw string, which may be empty.
            val timeMs = timeRaw?.let { parseTimeMs(it) } ?: System.currentTimeMillis()
            val timeText = TimeFormatUtils.formatChatBubbleTime(timeRaw.orEmpty())

            // The user's own messages use a fixed self label. Peer messages prefer the server's
            // senderName, then the page title, then a default label.
            val nickname = if (isMyself) {
                "我"
            } else {
                serverNickname ?: titleText.ifBlank { "用户" }
            }
            val userAvatar = serverAvatar ?: if (isMyself) myAvatarUrl else peerAvatarUrl
            // For type 2 the content is the image URL, and the text is left empty so the view
            // holders choose image mode.
            val imageUrl = if (msgType == 2) content else null
            val text = if (msgType == 2) "" else content

            val msg = ChatMsgItem(
                dedupeKey = dedupeKey,
                isSelf = isMyself,
                nickname = nickname,
                avatarUrl = userAvatar,
                title = "",
                content = text,
                imageUrl = imageUrl,
                linkUrl = null,
                linkText = null,
                msgType = msgType,
                withdrawStatus = 1,
                timeMs = timeMs,
                timeText = timeText
            )
            // An own echo first removes the optimistic row it confirms and then appends the server
            // row. For example, a pending "local:<ms>|hi" row is replaced by "msgId:55" with the
            // same text.
            if (isMyself) removeOptimisticMatching(msg)
            appendLocalMessage(msg)
        } catch (e: Exception) {
            LogCollector.addLog("ChatWS", "解析 WS 消息失败: ${e.message}", LogCollector.LogLevel.WARN)
        }
    }

    /**
     * Collects the keys of optimistic rows sent by the user that messagesEquivalent matches to the
     * server row, then removes them from allMessages and from the adapter together so the two
     * lists stay aligned.
     */
    private fun removeOptimisticMatching(server: ChatMsgItem) {
        val matchedKeys = allMessages
            .filter { isOptimisticKey(it.dedupeKey) && it.isSelf && messagesEquivalent(server, it) }
            .map { it.dedupeKey }
            .toSet()
        if (matchedKeys.isEmpty()) return
        allMessages.removeAll { matchedKeys.contains(it.dedupeKey) }
        adapter.removeItemsByKeys(matchedKeys)
    }

    /**
     * These are the only two prefixes the send paths use; rows with "msgId:", "ws:" or "t:" keys
     * are never treated as optimistic.
     */
    private fun isOptimisticKey(key: String): Boolean {
        return key.startsWith("local:") || key.startsWith("localImg:")
    }

    /**
     * Images are matched by URL alone, because an optimistic image row has empty content. Other
     * types match when both type and text are equal.
     */
    private fun messagesEquivalent(server: ChatMsgItem, local: ChatMsgItem): Boolean {
        return if (server.msgType == 2 && local.msgType == 2) {
            server.imageUrl == local.imageUrl
        } else {
            server.msgType == local.msgType && server.content == local.content
        }
    }

    /**
     * The colour is resolved against the current theme and applied as a background tint over the
     * shared dot drawable.
     */
    private fun updateConnectionUi(connected: Boolean) {
        val dot = if (connected) R.color.chat_status_connected else R.color.chat_status_disconnected
        binding.viewGreenDot.setBackgroundResource(R.drawable.bg_chat_status_dot)
        binding.viewGreenDot.backgroundTintList = ColorStateList.valueOf(resources.getColor(dot, theme))
        binding.tvConnected.text = if (connected) "已连接" else "未连接"
    }

    /**
     * A positive timeMs is reformatted at bind time, so relative labels stay current as rows are
     * rebound. Rows without a usable time fall back to the stored timeText. System pages use the
     * notice format instead.
     */
    private fun formatMessageDisplayTime(item: ChatMsgItem): String {
        if (isSystem) return formatSystemMessageDisplayTime(item)
        val ms = item.timeMs?.takeIf { it > 0L }
        return if (ms != null) {
            TimeFormatUtils.formatChatBubbleTimeFromDate(Date(ms))
        } else {
            item.timeText
        }
    }

    private fun formatSystemMessageDisplayTime(item: ChatMsgItem): String {
        val ms = item.timeMs?.takeIf { it > 0L }
        return if (ms != null) {
            TimeFormatUtils.formatSystemNoticeTimeFromDate(Date(ms))
        } else {
            item.timeText
        }
    }

    /**
     * Prefers the user id parsed from history and falls back to the intent target. Non-numeric or
     * non-positive ids show a toast instead of opening the profile.
     */
    private fun openPeerProfile() {
        val userId = peerUserId ?: targetIdFromIntent?.toIntOrNull()
        if (userId != null && userId > 0) {
            val target = Intent(this, FriendDetailActivity::class.java)
            target.putExtra("user_id", userId)
            target.putExtra("access_token", accessToken)
            startActivity(target)
        } else {
            Toast.makeText(this, "无法获取对方信息", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opened through groupDetailLauncher so that a "left or dismissed" result can close this chat.
     */
    private fun openGroupDetail() {
        val targetGroupId = resolveGroupId()
        if (targetGroupId != null && targetGroupId > 0) {
            val target = Intent(this, GroupDetailActivity::class.java)
            target.putExtra("extra_group_id", targetGroupId)
            target.putExtra("extra_access_token", accessToken)
            groupDetailLauncher.launch(target)
            return
        }
        Toast.makeText(this, "缺少 groupId，无法打开群聊信息", Toast.LENGTH_SHORT).show()
    }

    /**
     * The intent target takes priority; the id parsed from history is used only when the intent
     * did not supply one.
     */
    private fun resolveReceiveId(): String? = targetIdFromIntent ?: peerReceiveId

    /**
     * Returns the first positive value in this order: the cached groupId, the numeric intent
     * target, then the numeric peerReceiveId. For example, with groupId null, target "abc" and
     * peerReceiveId "12", the result is 12.
     */
    private fun resolveGroupId(): Int? =
        groupId?.takeIf { it > 0 }
            ?: targetIdFromIntent?.toIntOrNull()?.takeIf { it > 0 }
            ?: peerReceiveId?.toIntOrNull()?.takeIf { it > 0 }

    /**
     * Must return true before buildSendPayload is called. For groups it caches the resolved id in
     * groupId. For one-to-one chats it rejects a blank receive id and one equal to
     * DynamicDetailActivity.currentUserIdForDelete; that id check is skipped when the id is null.
     */
    private fun validateSendContext(): Boolean {
        if (isGroup) {
            val gid = resolveGroupId()
            if (gid == null || gid <= 0) {
                Toast.makeText(this, "缺少群ID，无法发送", Toast.LENGTH_SHORT).show()
                LogCollector.addLog("ChatWS", "群聊发送失败：缺少 groupId", LogCollector.LogLevel.ERROR)
                return false
            }
            groupId = gid
            return true
        }

        val receiveId = resolveReceiveId()?.trim().orEmpty()
        if (receiveId.isEmpty()) {
            Toast.makeText(this, "缺少接收人ID，无法发送", Toast.LENGTH_SHORT).show()
            return false
        }
        val myId = DynamicDetailActivity.currentUserIdForDelete
        if (myId != null && receiveId == myId.toString()) {
            Toast.makeText(this, "接收人ID异常，请重新进入会话", Toast.LENGTH_SHORT).show()
            LogCollector.addLog("ChatWS", "receiveId 与当前用户相同，拒绝发送 receiveId=$receiveId", LogCollector.LogLevel.ERROR)
            return false
        }
        return true
    }

    /**
     * Builds the socket frame. Groups send type 2 with the group id as both receiveId and groupId;
     * the !! relies on validateSendContext having already found a positive id. One-to-one frames
     * send type 1, groupId 0 and a receiveId only when it is non-blank.
     */
    private fun buildSendPayload(content: String, msgType: Int): JsonObject {
        return JsonObject().apply {
            addProperty("message", content)
            addProperty("msgType", msgType)
            addProperty("msgNo", msgNo)
            addProperty("userType", "normal")
            addProperty("messageType", if (isGroup) "group" else "single")
            if (isGroup) {
                val gid = resolveGroupId()!!
                addProperty("type", 2)
                addProperty("receiveId", gid)
                addProperty("groupId", gid)
            } else {
                addProperty("type", 1)
                resolveReceiveId()?.trim()?.takeIf { it.isNotEmpty() }?.let { addProperty("receiveId", it) }
                addProperty("groupId", 0)
            }
        }
    }

    /**
     * A payload counts as a rejection when error is true or "true", or when code is
     * CANNOT_SEND_MESSAGE. The server message, or a default text, is shown, and optimistic rows
     * whose content or image URL equals originalData.message are removed. Returns true for every
     * rejection, even when no row matched.
     */
    private fun handleWsSendError(obj: JsonObject): Boolean {
        val hasError = obj.get("error")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p ->
            (p.isBoolean && p.asBoolean) || (p.isString && p.asString.equals("true", true))
        } == true
        val code = primitiveString(obj, "code")
        if (!hasError && code != "CANNOT_SEND_MESSAGE") return false

        val message = primitiveString(obj, "message")?.trim().orEmpty().ifEmpty { "消息发送失败" }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        LogCollector.addLog("ChatWS", "发送被拒绝: code=$code, message=$message", LogCollector.LogLevel.WARN)

        val originalData = obj.get("originalData")?.takeIf { it.isJsonObject }?.asJsonObject
        val failedContent = originalData?.get("message")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
        if (!failedContent.isNullOrBlank()) {
            val removeKeys = allMessages
                .filter { isOptimisticKey(it.dedupeKey) && (it.content == failedContent || it.imageUrl == failedContent) }
                .map { it.dedupeKey }
                .toSet()
            if (removeKeys.isNotEmpty()) {
                allMessages.removeAll { removeKeys.contains(it.dedupeKey) }
                adapter.removeItemsByKeys(removeKeys)
                // Removing the last row brings back the empty-state view.
                binding.tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
            }
        }
        return true
    }

    /**
     * Steps: ignore blank input, require a connection, validate the target, then send inside a
     * coroutine. The input is cleared and an optimistic row keyed "local:<ms>|<text>" is appended
     * only when send returns true; the row waits for the server echo to replace it.
     */
    private fun sendTextMessage() {
        val content = binding.etMessage.text?.toString()?.trim().orEmpty()
        if (content.isBlank()) return
        // When disconnected, the message is not queued. A reconnect is requested and the user has
        // to press send again.
        if (!ChatWebSocketManager.isConnected()) {
            Toast.makeText(this, "未连接，无法发送", Toast.LENGTH_SHORT).show()
            ChatWebSocketManager.ensureConnected(accessToken)
            return
        }
        if (!validateSendContext()) return
        lifecycleScope.launch {
            val json = buildSendPayload(content, 1)
            LogCollector.addLog("ChatWS", "发送文本: $json", LogCollector.LogLevel.INFO)
            val ok = ChatWebSocketManager.send(json.toString())
            if (ok) {
                binding.etMessage.setText("")
                val now = System.currentTimeMillis()
                val timeText = TimeFormatUtils.formatChatBubbleTimeFromDate(Date(now))
                appendLocalMessage(
                    ChatMsgItem(
                        dedupeKey = "local:$now|$content",
                        isSelf = true,
                        nickname = "我",
                        avatarUrl = myAvatarUrl,
                        title = "",
                        content = content,
                        imageUrl = null,
                        linkUrl = null,
                        linkText = null,
                        msgType = 1,
                        withdrawStatus = 1,
                        timeMs = now,
                        timeText = timeText
                    )
                )
            } else {
                Toast.makeText(this@ChatRecordActivity, "发送失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Same gatekeeping as text: check the connection and validate the target. The image is then
     * read and compressed, uploaded, and its URL sent as a type 2 message. Each failing step shows
     * its own toast and stops, and no optimistic row is added until the send succeeds.
     */
    private fun sendImageMessage(uri: Uri) {
        if (!ChatWebSocketManager.isConnected()) {
            Toast.makeText(this, "未连接，无法发送", Toast.LENGTH_SHORT).show()
            ChatWebSocketManager.ensureConnected(accessToken)
            return
        }
        if (!validateSendContext()) return

        lifecycleScope.launch {
            try {
                Toast.makeText(this@ChatRecordActivity, "正在上传图片…", Toast.LENGTH_SHORT).show()
                // Decoding and compression run on the IO dispatcher; null or empty bytes mean the
                // image could not be read.
                val bytes = withContext(Dispatchers.IO) { prepareUploadImageBytes(uri) }
                if (bytes == null || bytes.isEmpty()) {
                    Toast.makeText(this@ChatRecordActivity, "读取/压缩图片失败", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                val uploadResult = withContext(Dispatchers.IO) {
                    ApiService.requestCommonUpload(bytes, accessToken = accessToken)
                }
                val imageUrl = ApiService.getUploadedUrl(uploadResult)?.trim().orEmpty()
                // A negative upload code or a blank URL counts as failure, and the toast shows the
                // API message.
                if (uploadResult.code < 0 || imageUrl.isBlank()) {
                    Toast.makeText(this@ChatRecordActivity, "上传失败：${uploadResult.message}", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                val json = buildSendPayload(imageUrl, 2)
                LogCollector.addLog("ChatWS", "发送图片: $json", LogCollector.LogLevel.INFO)
                val ok = ChatWebSocketManager.send(json.toString())
                if (!ok) {
                    Toast.makeText(this@ChatRecordActivity, "发送失败", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                val now = System.currentTimeMillis()
                val timeText = TimeFormatUtils.formatChatBubbleTimeFromDate(Date(now))
                // The optimistic image row is keyed "localImg:<ms>|<url>" and has empty content,
                // so messagesEquivalent can match its echo by URL alone.
                appendLocalMessage(
                    ChatMsgItem(
                        dedupeKey = "localImg:$now|$imageUrl",
                        isSelf = true,
                        nickname = "我",
                        avatarUrl = myAvatarUrl,
                        title = "",
                        content = "",
                        imageUrl = imageUrl,
                        linkUrl = null,
                        linkText = null,
                        msgType = 2,
                        withdrawStatus = 1,
                        timeMs = now,
                        timeText = timeText
                    )
                )
            } catch (e: Exception) {
                Toast.makeText(this@ChatRecordActivity, "发送图片异常：${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reads only the image bounds first, picks a power-of-two sample size, decodes, scales so the
     * longer side is at most 1280 px, then lowers JPEG quality until the bytes fit 900 KiB. The
     * uri is opened three times because each decode consumes its stream.
     */
    private fun prepareUploadImageBytes(uri: Uri): ByteArray? {
        try {
            val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(uri)?.use { input ->
                android.graphics.BitmapFactory.decodeStream(input, null, bounds)
            }

            val width = bounds.outWidth
            val height = bounds.outHeight
            // When the bounds cannot be read, the original bytes are uploaded unchanged, without
            // scaling or recompression.
            if (width <= 0 || height <= 0) {
                return contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } else {
                var current = width
                var currentHeight = height
                var sampleSize = 1
                val maxSide = 1280
                // Halves while either side halved would still be at least 1280. For 5000x3000:
                // 2500 ≥ 1280, so the sample size becomes 2 (2500x1500); then 1250 and 750 are
                // both below 1280, so it stops at 2.
                while (current / 2 >= maxSide || currentHeight / 2 >= maxSide) {
                    sampleSize *= 2
                    current /= 2
                    currentHeight /= 2
                }
                val opts = android.graphics.BitmapFactory.Options().apply {
                    inJustDecodeBounds = false
                    inSampleSize = sampleSize
                    // RGB_565 uses half the memory of ARGB_8888; the alpha it drops would be lost
                    // anyway in the JPEG output.
                    inPreferredConfig = android.graphics.Bitmap.Config.RGB_565
                }
                val decoded = contentResolver.openInputStream(uri)?.use { input ->
                    android.graphics.BitmapFactory.decodeStream(input, null, opts)
                } ?: return null

                val scaled = run {
                    val w = decoded.width
                    val h = decoded.height
                    val maxSideActual = maxOf(w, h).coerceAtLeast(1)
                    // Finishes the resize that sampling leaves coarse. For the 2500x1500 decode,
                    // ratio 1280/2500 = 0.512 gives 1280x768; a decode already within 1280 is used
                    // as it is.
                    if (maxSideActual <= maxSide) {
                        decoded
                    } else {
                        val ratio = maxSide.toFloat() / maxSideActual.toFloat()
                        val newW = (w * ratio).toInt().coerceAtLeast(1)
                        val newH = (h * ratio).toInt().coerceAtLeast(1)
                        val result = android.graphics.Bitmap.createScaledBitmap(decoded, newW, newH, true)
                        // The decoded bitmap is recycled only when createScaledBitmap returned a
                        // different object, so the bitmap being returned is never recycled.
                        if (result != decoded) decoded.recycle()
                        result
                    }
                }

                // Quality steps 92, 84, 76, 68, 60, 52, 44. The loop stops at the first result of
                // at most 900 KiB or once quality is 45 or lower, so there are at most seven
                // encodes, and the last one is returned even if it is still larger.
                val maxBytes = 900 * 1024
                var quality = 92
                val out = java.io.ByteArrayOutputStream()
                while (true) {
                    out.reset()
                    scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, out)
                    val data = out.toByteArray()
                    if (data.size <= maxBytes || quality <= 45) {
                        if (!scaled.isRecycled) scaled.recycle()
                        return data
                    }
                    quality -= 8
                }
            }
        } catch (_: Exception) {
            // Any failure while opening, decoding or compressing returns null, which
            // sendImageMessage reports as a read or compress failure.
            return null
        }
    }

    /**
     * Adds the row to both lists, hides the empty view and scrolls to the newest item. The adapter
     * itself skips keys it already shows.
     */
    private fun appendLocalMessage(msg: ChatMsgItem) {
        allMessages.add(msg)
        adapter.appendItems(listOf(msg))
        binding.tvEmpty.visibility = View.GONE
        binding.rvChat.scrollToPosition(adapter.itemCount - 1)
    }

    /** 单聊/群聊使用不同接口：groupChatRecord / conversaChatRecord */
    private suspend fun requestChatRecord(pageNumValue: Int): ApiService.ApiResult {
        // Both endpoints take the same msgNo, page size and page number; only the endpoint differs
        // by conversation kind.
        return if (isGroup) {
            ApiService.requestChatGroupChatRecord(msgNo, pageSize, pageNumValue, accessToken)
        } else {
            ApiService.requestChatConversaChatRecord(msgNo, pageSize, pageNumValue, accessToken)
        }
    }

    /** 将接口结果应用到列表（主线程） */
    private fun applyChatRecordResult(result: ApiService.ApiResult, reset: Boolean) {
        // Only code 1 with non-empty decrypted data counts as success; anything else goes to the
        // logging branch below.
        if (result.code == 1 && result.decryptedData.isNotEmpty()) {
            val parsed = parseChatRecord(result.decryptedData)
            // An empty parse marks the end. On a reset it also clears both lists and the
            // signature, so the next non-empty poll always redraws.
            if (parsed.isEmpty()) {
                endReached = true
                if (reset) {
                    allMessages.clear()
                    lastSystemListSignature = null
                    adapter.setItems(emptyList())
                }
            } else {
                if (reset) {
                    // Rows are de-duplicated by key (the first occurrence wins) and sorted by
                    // time. Rows without a time sort first via Long.MIN_VALUE, and equal times are
                    // ordered by key so the signature is stable between polls.
                    val oldToNew = parsed.distinctBy { it.dedupeKey }
                        .sortedWith(compareBy<ChatMsgItem> { it.timeMs ?: Long.MIN_VALUE }.thenBy { it.dedupeKey })
                    val signature = listSignature(oldToNew)
                    // A system poll returning exactly the list already on screen only hides the
                    // empty view and returns, leaving scroll position and bound views untouched.
                    if (isSystem && signature == lastSystemListSignature && adapter.itemCount > 0) {
                        binding.tvEmpty.visibility = View.GONE
                        return
                    }
                    val wasEmpty = adapter.itemCount == 0
                    lastSystemListSignature = signature
                    allMessages.clear()
                    allMessages.addAll(oldToNew)
                    adapter.setItems(allMessages)
                    // One-to-one chats move to the next page after a reset load. Groups never
                    // page: fetchPage refuses non-reset calls for them and endReached is set
                    // below.
                    if (!isGroup) pageNum++
                    binding.tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                    // Chats scroll to the newest row after every reset. System pages do so only
                    // when the list was empty before, so a poll that brings changes does not move
                    // the user's position.
                    if (adapter.itemCount > 0 && (!isSystem || wasEmpty)) {
                        binding.rvChat.scrollToPosition(adapter.itemCount - 1)
                    }
                    if (isGroup) endReached = true
                } else {
                    if (isGroup) endReached = true
                    binding.tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                }
            }
        } else {
            // Failures are logged. The empty view appears only on a reset while nothing is shown,
            // so a failed poll keeps the current list on screen.
            val apiLabel = if (isGroup) "groupChatRecord" else "conversaChatRecord"
            LogCollector.addLog(
                "ChatRecord",
                "$apiLabel 失败 code=${result.code}, message=${result.message}",
                LogCollector.LogLevel.WARN
            )
            if (reset && adapter.itemCount == 0) {
                binding.tvEmpty.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Joins key, time and withdraw status for every row, so a change in any of these forces a
     * redraw, for example a row becoming recalled under the same key.
     */
    private fun listSignature(items: List<ChatMsgItem>): String {
        return items.joinToString("|") { "${it.dedupeKey}|${it.timeMs}|${it.withdrawStatus}" }
    }

    /**
     * 拉取下一页消息
     *
     * @param reset true 表示重头拉取（刷新）；false 表示加载更早
     */
    private fun fetchPage(reset: Boolean) {
        // Non-reset calls are ignored for groups and after the end has been reached. A reset
        // starts again from page 1 and clears the end flag.
        if (isGroup && !reset) return
        if (endReached && !reset) return
        if (reset) {
            pageNum = 1
            endReached = false
            // Chat pages drop the cached list at once. System pages keep it until the result
            // arrives, where an unchanged signature returns early and leaves both lists as they
            // are.
            if (!isSystem) allMessages.clear()
        }

        lifecycleScope.launch {
            val apiLabel = if (isGroup) "groupChatRecord" else "conversaChatRecord"
            LogCollector.addLog(
                "ChatRecord",
                "请求 $apiLabel msgNo=$msgNo pageSize=$pageSize pageNum=$pageNum",
                LogCollector.LogLevel.INFO
            )
            // pageNum is read when the coroutine runs, so an increment made by an earlier result
            // before this point is already included.
            val result = withContext(Dispatchers.IO) {
                requestChatRecord(pageNum)
            }
            applyChatRecordResult(result, reset)
        }
    }

    private fun updateToolbarTitle(title: String) {
        binding.tvTitle.text = title
    }

    /**
     * Accepts either a bare JSON array or an object holding the rows under records, data.records,
     * data (as an array) or list. Rows that are not objects are skipped. An exception stops
     * parsing and returns the rows built so far, and the loop also writes peer, group and avatar
     * state as it goes.
     */
    private fun parseChatRecord(decryptedJson: String): List<ChatMsgItem> {
        val out = ArrayList<ChatMsgItem>()
        try {
            // Parsing an object payload as an array throws; that is caught here and sends control
            // to the object lookups.
            val arr = try {
                Gson().fromJson(decryptedJson, JsonArray::class.java)
            } catch (_: Exception) {
                null
            } ?: run {
                val root = Gson().fromJson(decryptedJson, JsonObject::class.java)
                root.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject?.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: root.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: root.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
            } ?: return out

            for (element in arr) {
                if (!element.isJsonObject) continue
                val obj = element.asJsonObject

                // sendType：1=自己发出的消息，其余为接收的消息
                val sendType = primitiveInt(obj, "sendType") ?: 0

                // 群聊：接口返回的 groupId 用于群聊会话定位；单聊：解析接收者/用户ID（用于新发消息 receiveId）
                val sendTypeIsSelf = sendType == 1
                // Every row overwrites the shared peer state, so the last row carrying a value
                // wins. Groups take groupId from each positive value; one-to-one chats take the
                // receive and user ids that extractPeerReceiveId finds.
                if (isGroup) {
                    val gid = primitiveInt(obj, "groupId")?.takeIf { it > 0 }
                    if (gid != null) {
                        groupId = gid
                        peerReceiveId = gid.toString()
                    }
                } else {
                    extractPeerReceiveId(obj)?.let { peerReceiveId = it }
                    extractPeerUserId(obj)?.let { peerUserId = it }
                    // The peer's user number is taken only from rows the peer sent, since sendType
                    // 1 rows are the user's own.
                    if (!sendTypeIsSelf) {
                        primitiveString(obj, "uNumber")?.trim()?.takeIf { it.isNotEmpty() }?.let {
                            peerUnumber = it
                        }
                    }
                }

                // 昵称：myNickname 是自己的昵称；remark/nickname 是对端昵称（优先 remark）
                val rawName = if (sendTypeIsSelf) {
                    primitiveString(obj, "myNickname")?.trim().orEmpty()
                } else {
                    val remarkName = primitiveString(obj, "remark")?.trim().orEmpty()
                    if (remarkName.isNotBlank()) remarkName else primitiveString(obj, "nickname")?.trim().orEmpty()
                }
                // A blank name, whether own or peer, falls back to a fixed default label.
                val nickname = rawName.ifBlank { "用户" }

                val profilePicture = (
                    if (sendTypeIsSelf) {
                        primitiveString(obj, "myProfilePicture")?.trim().orEmpty()
                    } else {
                        primitiveString(obj, "profilePicture")?.trim().orEmpty()
                    }
                    )
                // profilePicture may be a comma-separated list, and only the first entry is used:
                // "a.jpg, b.jpg" gives "a.jpg". A blank first entry gives null and leaves the
                // stored avatars unchanged.
                val avatar = profilePicture.split(",").firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
                if (!avatar.isNullOrEmpty()) {
                    if (sendTypeIsSelf) {
                        myAvatarUrl = avatar
                    } else {
                        peerAvatarUrl = avatar
                    }
                }

                // Both values default to 1 when missing. A withdrawStatus of 0 selects the
                // recalled placeholder text below.
                val msgType = primitiveInt(obj, "msgType") ?: 1
                val withdrawStatus = primitiveInt(obj, "withdrawStatus") ?: 1
                val msgRaw = primitiveString(obj, "msg")?.trim().orEmpty()
                val systemMessageDisplay = if (isSystem) {
                    buildSystemMessageDisplay(msgRaw, withdrawStatus, msgType)
                } else {
                    null
                }
                val contentText = msgRaw
                // In chats, type 5 rows are rendered as centred notices. Their text goes through
                // SystemMessageFormatter.formatChatBody, with the raw text used when formatting
                // gives nothing.
                val isShareOffer = !isSystem && msgType == 5

                // 时间：msgTime
                val timeRaw = primitiveString(obj, "msgTime")?.trim().orEmpty()

                // 消息唯一性：若接口提供 msgId 用它，否则用 time+sendType+content 兜底
                val msgId = primitiveLong(obj, "msgId") ?: primitiveLong(obj, "id")

                // System rows take the image from the parsed notice. Chat rows show an image only
                // for type 2 rows that are not recalled and have a non-blank URL; every other row
                // has none.
                val imageUrl = when {
                    isSystem -> systemMessageDisplay?.imageUrl
                    !isShareOffer && msgType == 2 && withdrawStatus != 0 && contentText.isNotBlank() -> contentText
                    else -> null
                }
                val title = if (isSystem) systemMessageDisplay?.title.orEmpty() else ""
                // Checked in order: system text, share notice, recalled placeholder, empty text
                // for images, video placeholder when blank, voice placeholder when blank, then the
                // raw text.
                val displayText = when {
                    isSystem -> systemMessageDisplay?.content.orEmpty()
                    isShareOffer -> if (withdrawStatus == 0) {
                        "[消息已撤回]"
                    } else {
                        val formatted = SystemMessageFormatter.formatChatBody(contentText)
                        if (!formatted.isNullOrBlank()) formatted else contentText
                    }
                    withdrawStatus == 0 -> "[消息已撤回]"
                    msgType == 2 -> ""
                    msgType == 3 -> if (contentText.isBlank()) "[视频]" else contentText
                    msgType == 4 && contentText.isBlank() -> "[语音]"
                    else -> contentText
                }
                val linkUrl = if (isSystem) systemMessageDisplay?.linkUrl else null
                val linkText = if (isSystem) systemMessageDisplay?.linkText else null

                val systemTimeRaw = systemMessageDisplay?.messageTime?.trim().orEmpty()
                // System rows prefer a time embedded in the parsed notice over the row's msgTime.
                val effectiveTimeRaw = if (isSystem && systemTimeRaw.isNotBlank()) systemTimeRaw else timeRaw
                val effectiveTimeMs = parseTimeMs(effectiveTimeRaw)

                // A row with no title, no text, no image and no time would render as an empty
                // card, so it is skipped.
                if (title.isBlank() && displayText.isBlank() && imageUrl.isNullOrBlank() && effectiveTimeRaw.isBlank()) {
                    continue
                }

                // A positive msgId or id gives "msgId:88", the same format socket rows use.
                // Otherwise the key combines time, sendType and display text, so two rows that are
                // identical in all three collapse into one.
                val dedupeKey = when {
                    msgId != null && msgId > 0 -> "msgId:$msgId"
                    else -> "t:$effectiveTimeRaw|s:$sendType|c:$displayText"
                }

                // System and share rows are never marked as the user's own. The adapter also
                // checks the system page and the centred flag before isSelf, so these rows never
                // use the right-hand layout.
                out.add(
                    ChatMsgItem(
                        dedupeKey = dedupeKey,
                        isSelf = if (isSystem || isShareOffer) false else sendTypeIsSelf,
                        nickname = nickname,
                        avatarUrl = avatar,
                        title = title,
                        content = displayText,
                        imageUrl = imageUrl,
                        linkUrl = linkUrl,
                        linkText = linkText,
                        msgType = msgType,
                        withdrawStatus = withdrawStatus,
                        timeMs = effectiveTimeMs,
                        timeText = if (isSystem) {
                            TimeFormatUtils.formatSystemNoticeTime(effectiveTimeRaw)
                        } else {
                            TimeFormatUtils.formatChatBubbleTime(effectiveTimeRaw)
                        },
                        isCenteredNotice = isShareOffer
                    )
                )
            }
        } catch (e: Exception) {
            LogCollector.addLog("ChatRecord", "解析 conversaChatRecord 异常: ${e.message}", LogCollector.LogLevel.ERROR)
        }
        return out
    }

    /**
     * Display fields for one system notice; messageTime is only set when SystemMessageFormatter
     * found a time in the payload.
     */
    private data class SystemMessageDisplay(
        val title: String,
        val content: String,
        val linkUrl: String?,
        val linkText: String?,
        val imageUrl: String?,
        val messageTime: String? = null
    )

    /**
     * A recalled notice becomes the placeholder text. Otherwise SystemMessageFormatter.parse
     * decides: with no result the raw text is shown as it is, and with a result its fields are
     * used. In both cases a compact image URL fills in when the parse gives no image.
     */
    private fun buildSystemMessageDisplay(
        msgRaw: String,
        withdrawStatus: Int,
        msgType: Int
    ): SystemMessageDisplay {
        if (withdrawStatus == 0) {
            return SystemMessageDisplay(
                title = "",
                content = "[消息已撤回]",
                linkUrl = null,
                linkText = null,
                imageUrl = null,
                messageTime = null
            )
        }
        /**
         * For type 2, a non-blank raw value that does not start with "{" is taken as a bare image
         * URL; text starting with "{" is left for the structured parser.
         */
        val compactImage = if (msgType == 2 && msgRaw.isNotBlank() && !msgRaw.trim().startsWith("{")) {
            msgRaw
        } else {
            null
        }
        val parsed = SystemMessageFormatter.parse(msgRaw)
        if (parsed == null) {
            return SystemMessageDisplay(
                title = "",
                content = msgRaw,
                linkUrl = null,
                linkText = null,
                imageUrl = compactImage,
                messageTime = null
            )
        }
        return SystemMessageDisplay(
            title = parsed.title,
            content = parsed.content,
            linkUrl = parsed.linkUrl,
            linkText = parsed.linkText,
            imageUrl = parsed.imageUrl ?: compactImage,
            messageTime = parsed.messageTime
        )
    }

    /**
     * 系统通知链接点击：本应用页面拼接 token 参数后在浏览器中打开
     */
    private fun openSystemLinkUrl(url: String?) {
        // Blank URLs do nothing. Otherwise the page opens in the external browser through
        // LegalDocuments.openInBrowser.
        val raw = url?.trim().orEmpty()
        if (raw.isEmpty()) return

        // Only the app's own pages get the token; a link to another site opens as given.
        val ownPage = Uri.parse(raw).host == Uri.parse(LegalDocuments.USER_POLICY_URL).host
        // A link on the same host as LegalDocuments.USER_POLICY_URL gets a "token" query
        // parameter; links to any other host open exactly as given.
        val token = if (ownPage) accessToken?.trim().orEmpty() else ""
        val finalUrl = if (token.isNotEmpty()) {
            // If rebuilding the URI throws, the raw link is opened without the token.
            runCatching {
                Uri.parse(raw)
                    .buildUpon()
                    .appendQueryParameter("token", token)
                    .build()
                    .toString()
            }.getOrDefault(raw)
        } else {
            raw
        }

        // The log records only whether a token was appended, never its value.
        LogCollector.addLog("ChatRecord", "打开系统消息链接（已拼接token=${token.isNotEmpty()}）", LogCollector.LogLevel.INFO)
        LegalDocuments.openInBrowser(this, finalUrl)
    }

    /**
     * Recycled views reach here too. A blank URL removes the click listener so a reused view
     * cannot open the previous row's image.
     */
    private fun bindChatImage(imageView: ImageView, imageUrl: String?) {
        if (imageUrl.isNullOrBlank()) {
            imageView.setOnClickListener(null)
            return
        }
        imageView.setOnClickListener {
            openChatImageViewer(imageUrl)
        }
        loadImage(imageView, imageUrl)
    }

    /**
     * The viewer receives a one-item list with index 0, so it shows exactly the tapped image.
     */
    private fun openChatImageViewer(imageUrl: String) {
        val target = Intent(this, ImageViewerActivity::class.java).apply {
            putStringArrayListExtra("image_urls", arrayListOf(imageUrl))
            putExtra("image_index", 0)
        }
        startActivity(target)
    }

    /**
     * 加载头像
     */
    private fun loadAvatar(iv: ImageView, url: String) {
        // Delegates to the loadAvatar(String, ImageView) overload inside a lifecycle coroutine, so
        // loading is tied to this activity's lifecycle.
        lifecycleScope.launch { loadAvatar(url, iv) }
    }
    /**
     * Forces wrap_content height (-2) so adjustViewBounds can size the view from the image's
     * aspect ratio. layoutParams is reassigned only when the height actually changes, which avoids
     * an extra layout pass on every rebind.
     */
    private fun loadImage(iv: ImageView, url: String) {
        iv.scaleType = ImageView.ScaleType.FIT_CENTER
        iv.adjustViewBounds = true
        iv.layoutParams?.let { lp ->
            if (lp.height != -2) {
                lp.height = -2
                iv.layoutParams = lp
            }
        }
        lifecycleScope.launch {
            loadImageInto(iv, url)
        }
    }

    /**
     * 加载聊天图片：url 按路径段编码后交给 DynamicImageLoader（按 160dp 采样解码；复用的视图换了 url 时旧结果被丢弃）
     */
    private fun loadImageInto(iv: ImageView, url: String) {
        // Converts 160 dp to pixels; for example a density of 2.75 gives 440 px as the decode
        // size.
        val sizePx = (160 * resources.displayMetrics.density).toInt()
        DynamicImageLoader.loadInto(iv, encodeHttpUrl(url), sizePx, lifecycleScope)
    }

    /**
     * A blank input, a failed parse or a time of 0 or less all give null, which callers treat as
     * having no usable timestamp.
     */
    private fun parseTimeMs(raw: String): Long? {
        return raw.takeIf { it.isNotBlank() }?.let { TimeFormatUtils.parseTimeToMillis(it) }?.takeIf { it > 0L }
    }

    private fun encodeHttpUrl(url: String): String {
        val trimmed = url.trim()
        val uri = Uri.parse(trimmed)
        val scheme = uri.scheme ?: return url
        val authority = uri.encodedAuthority ?: uri.authority ?: return url
        val segments = uri.pathSegments
        val path = if (segments.isEmpty()) {
            uri.encodedPath ?: ""
        } else {
            segments.joinToString(separator = "/", prefix = "/") { segment -> Uri.encode(segment) }
        }
        val query = uri.encodedQuery
        val fragment = uri.encodedFragment
        return buildString {
            append(scheme)
            append("://")
            append(authority)
            append(path)
            if (!query.isNullOrEmpty()) {
                append('?')
                append(query)
            }
            if (!fragment.isNullOrEmpty()) {
                append('#')
                append(fragment)
            }
        }
    }

    /**
     * 解析单聊“对方”接收 ID（用于新发消息 send.receiveId）。
     * 依次尝试 receiveId/userId/uId/targetId/friendUserId，若等于当前用户自身 ID 则忽略。
     */
    private fun extractPeerReceiveId(obj: JsonObject): String? {
        // Only the first key with a non-empty value counts. If it equals the current user's id the
        // result is null and later keys are not tried; callers then keep their previous value
        // because they only assign non-null results.
        val strField = extractPeerReceiveIdStrField(obj, "receiveId", "userId", "uId", "targetId", "friendUserId") ?: return null
        val myId = DynamicDetailActivity.currentUserIdForDelete?.toString()
        if (myId != null && strField == myId) return null
        return strField
    }

    private fun extractPeerUserId(obj: JsonObject): Int? {
        // Only a positive integer form of the peer receive id is used; text such as "u12" gives
        // null.
        return extractPeerReceiveId(obj)?.toIntOrNull()?.takeIf { it > 0 }
    }

    /**
     * dedupeKey is a row's identity in both allMessages and the adapter. Its prefix shows where
     * the row came from: msgId:, t:, ws:, local: or localImg:. timeMs drives sorting and live time
     * formatting, and timeText is the fallback label.
     */
    data class ChatMsgItem(
        val dedupeKey: String,
        val isSelf: Boolean,
        val nickname: String,
        val avatarUrl: String?,
        val title: String = "",
        val content: String,
        val imageUrl: String?,
        val linkUrl: String? = null,
        val linkText: String? = null,
        val msgType: Int,
        val withdrawStatus: Int,
        val timeMs: Long?,
        val timeText: String,
        /** 系统内容分享等：居中展示内容，无头像/昵称 */
        val isCenteredNotice: Boolean = false
    )


    /**
     * Keeps its own item list plus shownKeys, the set of keys currently displayed. setItems
     * replaces both, appendItems adds only unseen keys, and removeItemsByKeys deletes from both so
     * a removed key can be appended again later.
     */
    inner class ChatRecordAdapter :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val TYPE_LEFT = 1
        private val TYPE_RIGHT = 2
        private val TYPE_SYSTEM = 3
        private val TYPE_CENTER = 4

        private val items = ArrayList<ChatMsgItem>()
        private val shownKeys = LinkedHashSet<String>()

        fun setItems(newItems: List<ChatMsgItem>) {
            shownKeys.clear()
            items.clear()
            // Rows with blank keys are dropped. shownKeys.add returns false for a repeat, so only
            // the first row with a given key is kept.
            items.addAll(newItems.filter { it.dedupeKey.isNotBlank() }.filter { shownKeys.add(it.dedupeKey) })
            notifyDataSetChanged()
        }

        /**
         * 追加消息到列表末尾（按 dedupeKey 去重）。
         */
        fun appendItems(newItems: List<ChatMsgItem>) {
            // Only rows with new keys are inserted at the end; if none are new, no change is
            // notified.
            val filtered = newItems.filter { it.dedupeKey.isNotBlank() }.filter { shownKeys.add(it.dedupeKey) }
            if (filtered.isEmpty()) return
            val startPos = items.size
            items.addAll(filtered)
            notifyItemRangeInserted(startPos, filtered.size)
        }

        fun removeItemsByKeys(keys: Set<String>) {
            if (keys.isEmpty()) return
            // Indices are removed in descending order so each removal does not shift the positions
            // still waiting to be removed. Each removal is notified on its own.
            val rangesToRemove = items.indices.filter { i -> keys.contains(items[i].dedupeKey) }.sortedDescending()
            for (i in rangesToRemove) {
                shownKeys.remove(items[i].dedupeKey)
                items.removeAt(i)
                notifyItemRemoved(i)
            }
        }

        /**
         * On system pages every row uses the notice card. Otherwise the centred flag is checked
         * before isSelf, so a share notice is centred whoever sent it.
         */
        override fun getItemViewType(position: Int): Int {
            val m = items[position]
            return when {
                isSystem -> TYPE_SYSTEM
                m.isCenteredNotice -> TYPE_CENTER
                m.isSelf -> TYPE_RIGHT
                else -> TYPE_LEFT
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                TYPE_RIGHT -> RightVH(inflater.inflate(R.layout.item_chat_record_right, parent, false))
                TYPE_SYSTEM -> SystemVH(inflater.inflate(R.layout.item_system_notification_msg, parent, false))
                TYPE_CENTER -> CenterVH(inflater.inflate(R.layout.item_chat_record_center, parent, false))
                else -> LeftVH(inflater.inflate(R.layout.item_chat_record_left, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            when (holder) {
                is LeftVH -> holder.bind(item)
                is RightVH -> holder.bind(item)
                is SystemVH -> holder.bind(item)
                is CenterVH -> holder.bind(item)
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * A centred notice shows only text and time, with no avatar and no bubble; the time view
         * is hidden when blank.
         */
        inner class CenterVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvContent: TextView = itemView.findViewById(R.id.tvContent)
            private val tvTime: TextView = itemView.findViewById(R.id.tvTime)

            fun bind(m: ChatMsgItem) {
                tvContent.text = m.content
                val timeDisplay = formatMessageDisplayTime(m)
                if (timeDisplay.isNotBlank()) {
                    tvTime.visibility = View.VISIBLE
                    tvTime.text = timeDisplay
                } else {
                    tvTime.visibility = View.GONE
                }
            }
        }

        /**
         * 对方发来的消息：左侧头像，不显示昵称
         */
        inner class LeftVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
            private val tvName: TextView = itemView.findViewById(R.id.tvName)
            private val bubbleContainer: View = itemView.findViewById(R.id.bubbleContainer)
            private val tvContent: TextView = itemView.findViewById(R.id.tvContent)
            private val ivMsgImage: ImageView = itemView.findViewById(R.id.ivMsgImage)
            private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
            private val tvImageTime: TextView = itemView.findViewById(R.id.tvImageTime)

            /**
             * Each branch sets every view's visibility, because recycled holders may come from a
             * row of the other mode. Image mode shows the picture with its own time label; text
             * mode shows the bubble.
             */
            fun bind(m: ChatMsgItem) {
                // 会话页不展示对方昵称
                tvName.visibility = View.GONE
                val timeDisplay = formatMessageDisplayTime(m)
                // Image mode needs type 2, a status other than recalled and a non-blank URL. Any
                // other row, including a recalled image, falls back to the text bubble.
                if (m.msgType == 2 && m.withdrawStatus != 0 && !m.imageUrl.isNullOrBlank()) {
                    bubbleContainer.visibility = View.GONE
                    tvContent.visibility = View.GONE
                    ivMsgImage.visibility = View.VISIBLE
                    tvImageTime.visibility = View.VISIBLE
                    tvImageTime.text = timeDisplay
                    bindChatImage(ivMsgImage, m.imageUrl)
                } else {
                    bubbleContainer.visibility = View.VISIBLE
                    tvContent.visibility = View.VISIBLE
                    ivMsgImage.visibility = View.GONE
                    ivMsgImage.setOnClickListener(null)
                    tvImageTime.visibility = View.GONE
                    tvContent.text = m.content
                    tvTime.text = timeDisplay
                }

                val avatar = m.avatarUrl
                if (!avatar.isNullOrEmpty()) {
                    loadAvatar(ivAvatar, avatar)
                } else {
                    // With no avatar, the tag is cleared and the placeholder drawable is set, so a
                    // recycled view does not keep another row's avatar.
                    ivAvatar.tag = null
                    ivAvatar.setImageResource(R.drawable.bg_message_avatar)
                }
            }
        }

        /**
         * 自己发出的消息：右侧头像
         */
        inner class RightVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
            private val bubbleContainer: View = itemView.findViewById(R.id.bubbleContainer)
            private val tvContent: TextView = itemView.findViewById(R.id.tvContent)
            private val ivMsgImage: ImageView = itemView.findViewById(R.id.ivMsgImage)
            private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
            private val tvImageTime: TextView = itemView.findViewById(R.id.tvImageTime)

            /**
             * Same two display modes as LeftVH, but this layout has no name view to hide.
             */
            fun bind(m: ChatMsgItem) {
                val timeDisplay = formatMessageDisplayTime(m)
                if (m.msgType == 2 && m.withdrawStatus != 0 && !m.imageUrl.isNullOrBlank()) {
                    bubbleContainer.visibility = View.GONE
                    tvContent.visibility = View.GONE
                    ivMsgImage.visibility = View.VISIBLE
                    tvImageTime.visibility = View.VISIBLE
                    tvImageTime.text = timeDisplay
                    bindChatImage(ivMsgImage, m.imageUrl)
                } else {
                    bubbleContainer.visibility = View.VISIBLE
                    tvContent.visibility = View.VISIBLE
                    ivMsgImage.visibility = View.GONE
                    ivMsgImage.setOnClickListener(null)
                    tvImageTime.visibility = View.GONE
                    tvContent.text = m.content
                    tvTime.text = timeDisplay
                }

                val avatar = m.avatarUrl
                if (!avatar.isNullOrEmpty()) {
                    loadAvatar(ivAvatar, avatar)
                } else {
                    ivAvatar.tag = null
                    ivAvatar.setImageResource(R.drawable.bg_message_avatar)
                }
            }
        }

        /**
         * 系统消息单一卡片：标题 → 时间 → 图片 → 内容 → 链接 → 分割线
         */
        inner class SystemVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val sectionHeader: View = itemView.findViewById(R.id.sectionHeader)
            private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
            private val dividerAfterHeader: View = itemView.findViewById(R.id.dividerAfterHeader)
            private val ivImage: ImageView = itemView.findViewById(R.id.ivImage)
            private val dividerAfterImage: View = itemView.findViewById(R.id.dividerAfterImage)
            private val sectionContent: View = itemView.findViewById(R.id.sectionContent)
            private val tvContent: TextView = itemView.findViewById(R.id.tvContent)
            private val dividerAfterContent: View = itemView.findViewById(R.id.dividerAfterContent)
            private val tvLink: TextView = itemView.findViewById(R.id.tvLink)
            private val dividerAfterLink: View = itemView.findViewById(R.id.dividerAfterLink)

            /**
             * Each section of the card is shown only when it has data. The header shows when
             * either the title or the time is present, and each divider follows the section above
             * it.
             */
            fun bind(m: ChatMsgItem) {
                val title = m.title.trim()
                val content = m.content.trim()
                val hasImage = !m.imageUrl.isNullOrBlank()
                val hasLink = !m.linkUrl.isNullOrBlank()
                val hasContent = content.isNotBlank()

                if (title.isNotBlank()) {
                    tvTitle.visibility = View.VISIBLE
                    tvTitle.text = title
                } else {
                    tvTitle.visibility = View.GONE
                }

                val timeDisplay = formatSystemMessageDisplayTime(m)
                if (timeDisplay.isNotBlank()) {
                    tvTime.visibility = View.VISIBLE
                    tvTime.text = timeDisplay
                } else {
                    tvTime.visibility = View.GONE
                }
                sectionHeader.visibility = if (title.isBlank() && timeDisplay.isBlank()) View.GONE else View.VISIBLE

                if (hasImage) {
                    ivImage.visibility = View.VISIBLE
                    val imageUrl = m.imageUrl!!
                    // The URL is stored in the tag so rebinding the same row, for example while
                    // scrolling, does not start a second load of the same image.
                    if (ivImage.tag != imageUrl) {
                        ivImage.tag = imageUrl
                        loadImage(ivImage, imageUrl)
                    }
                } else {
                    // Clearing the tag and the drawable ensures that a later row using this holder
                    // with an image loads it again, instead of skipping because of a stale tag.
                    ivImage.visibility = View.GONE
                    ivImage.tag = null
                    ivImage.setImageDrawable(null)
                    ivImage.setBackgroundResource(R.drawable.bg_system_notice_image)
                }

                if (hasContent) {
                    sectionContent.visibility = View.VISIBLE
                    tvContent.text = content
                } else {
                    sectionContent.visibility = View.GONE
                }

                if (hasLink) {
                    tvLink.visibility = View.VISIBLE
                    // A blank link text falls back to a default label; the click handler opens the
                    // link through openSystemLinkUrl.
                    tvLink.text = m.linkText?.trim().orEmpty().ifBlank { "查看详情" }
                    tvLink.setOnClickListener { openSystemLinkUrl(m.linkUrl) }
                } else {
                    tvLink.visibility = View.GONE
                    tvLink.setOnClickListener(null)
                }

                // The divider under the header shows only when some section follows it; each other
                // divider tracks its own section.
                dividerAfterHeader.visibility = if (hasImage || hasContent || hasLink) View.VISIBLE else View.GONE
                dividerAfterImage.visibility = if (hasImage) View.VISIBLE else View.GONE
                dividerAfterContent.visibility = if (hasContent) View.VISIBLE else View.GONE
                dividerAfterLink.visibility = if (hasLink) View.VISIBLE else View.GONE
            }
        }
    }

}
