/*
 * Keeps one chat WebSocket open per access token through a shared OkHttp client, delivering
 * incoming text to message listeners on the main thread and connection changes to connection
 * listeners. connect and ensureConnected decide whether to reuse, open or recover a socket.
 * openSocket tags each socket with a generation number, so callbacks from a replaced socket are
 * dropped. Liveness depends on server heartbeat frames: handleServerHeartbeat records their time
 * and answers with a pong, and heartbeatRunnable checks every 10 s on the main looper. After three
 * checks in a row find more than 45 s of silence, it asks for a delayed reconnect.
 */
package com.syrotro.app.chat

import android.os.Handler
import android.os.Looper
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 聊天 WebSocket：服务端下发心跳包（type=heartbeat, msg=ping），客户端记录时间戳并即时回复 pong；
 * 客户端本地定时检查，连续 3 次检测到心跳超时后重新连接。
 */
object ChatWebSocketManager {

    /** 本地每 10s 检查一次服务端心跳；连续丢失 3 次后重连 */
    private const val heartbeatCheckEveryMs = 10_000L
    private const val heartbeatLostMax = 3

    /**
     * Reconnects, heartbeat checks and chat message delivery run on the main looper. Connection
     * listeners are instead called on whichever thread calls setConnected, including OkHttp
     * callback threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Built lazily in openSocket and reused across reconnects; only a notifying disconnect shuts
     * it down and drops it.
     */
    private var wsClient: OkHttpClient? = null
    private var ws: WebSocket? = null
    /**
     * Holds the token of the current or pending socket; connect and ensureConnected compare
     * against it to detect a token change, and reconnect reuses it.
     */
    private var accessToken: String? = null

    /** 最近一次收到服务端心跳的时间戳 */
    @Volatile
    private var heartbeatLastTimeMs: Long = 0L
    /** 连续未收到服务端心跳的次数 */
    @Volatile
    private var heartbeatLostCount: Int = 0

    /**
     * Copy-on-write sets let a listener remove itself while a notification loop iterates; adding
     * the same listener twice keeps a single entry.
     */
    private val connectionListeners = CopyOnWriteArraySet<ConnectionListener>()
    private val messageListeners = CopyOnWriteArraySet<MessageListener>()

    /** 首次连接或断线重连中，避免并发 connect；连接就绪后为 false */
    @Volatile
    private var isConnecting: Boolean = false

    /** 正在执行重连 */
    @Volatile
    private var isReconnecting: Boolean = false

    /** 每次 openSocket / closeCurrentSocket 递增；旧连接的 onClosed 不得清空新连接 */
    @Volatile
    private var socketGeneration: Int = 0

    /** 封装当前连接状态 */
    @Volatile
    private var isConnected: Boolean = false

    fun isConnected(): Boolean = isConnected

    fun interface ConnectionListener {
        fun onConnectionChanged(connected: Boolean)
    }

    fun interface MessageListener {
        /**
         * @param msgNo 从消息中解析出的 msgNo（可 null）
         */
        fun onChatMessage(rawJson: String, msgNo: String?)
    }

    /**
     * Replays the current state to the new listener at once, on the caller's thread, even if it
     * was already registered.
     */
    fun addConnectionListener(listener: ConnectionListener) {
        connectionListeners.add(listener)
        listener.onConnectionChanged(isConnected)
    }

    fun removeConnectionListener(listener: ConnectionListener) {
        connectionListeners.remove(listener)
    }

    fun addMessageListener(listener: MessageListener) {
        messageListeners.add(listener)
    }

    fun removeMessageListener(listener: MessageListener) {
        messageListeners.remove(listener)
    }

    /**
     * 连接 WebSocket（可重复调用）。
     * - 无 token 或与当前连接一致且已连上：跳过
     * - token 变化：断开旧连接后重连
     * - 连接中：忽略重复请求
     */
    fun connect(token: String?) {
        // Null, empty and whitespace-only tokens all end up blank here and stop the call.
        val t = token?.trim().orEmpty()
        if (t.isBlank()) {
            LogCollector.addLog("ChatWS", "accessToken 为空，跳过 WebSocket 连接", LogCollector.LogLevel.WARN)
            return
        }
        if (t == accessToken && isConnected && ws != null) {
            return
        }

        // Listeners are not told about the old close, and the generation bump makes its onClosed a
        // no-op, so isConnected keeps its old value until the new socket opens or fails.
        if (t != accessToken) {
            disconnectInternal(notify = false, reason = "token changed")
            accessToken = t
        }
        // After a token change, closeCurrentSocket has already cleared isConnecting, so a new
        // token always opens a socket; an unchanged token waits for the attempt in flight.
        if (isConnecting) {
            return
        }
        openSocket(t)
    }

    /**
     * 连接存活则重新开始心跳检测；已断开则立即重连。
     * 无 token 或已在连接/重连中时不会重复触发打开。
     */
    fun ensureConnected(token: String?) {
        val t = token?.trim().orEmpty()
        if (t.isBlank()) return
        // Resetting before any branch gives the monitor a fresh 45 s window, so a long gap before
        // this call is not counted as lost heartbeats.
        heartbeatLastTimeMs = System.currentTimeMillis()
        heartbeatLostCount = 0
        if (t != accessToken) {
            connect(t)
            return
        }
        if (isConnected && ws != null) {
            resumeHeartbeatMonitoring()
            return
        }
        if (isConnecting || isReconnecting) {
            LogCollector.addLog("ChatWS", "连接恢复中，跳过重复 ensureConnected", LogCollector.LogLevel.DEBUG)
            return
        }
        LogCollector.addLog("ChatWS", "连接已断开，尝试恢复 WebSocket", LogCollector.LogLevel.INFO)
        reconnect(immediate = true)
    }

    /**
     * Clearing the token makes later reconnect calls return early and makes the next connect treat
     * any token as new.
     */
    fun disconnect(reason: String = "app logout") {
        disconnectInternal(notify = true, reason = reason)
        accessToken = null
    }

    fun send(text: String): Boolean {
        val socket = ws
        // Returns false without a socket or while not flagged connected; otherwise returns
        // OkHttp's result, which is false if the socket is closing or its outgoing queue is full.
        return if (socket != null && isConnected) socket.send(text) else false
    }

    private fun openSocket(accessToken: String) {
        isConnecting = true
        // The listener captures this value. Suppose this socket is gen 4 and a reconnect closes it
        // (5) and reopens (6). A late onClosed from gen 4 sees 4 != 6 and only logs.
        val generation = ++socketGeneration
        val url = ApiService.webSocketChatUrl(accessToken)
        // url 中带有 token，不写入日志
        LogCollector.addLog("ChatWS", "连接 WebSocket(gen=$generation)", LogCollector.LogLevel.INFO)

        // With readTimeout 0 and pings disabled, OkHttp never detects a silent peer itself, so
        // idle detection rests on heartbeatRunnable.
        if (wsClient == null) {
            wsClient = OkHttpClient.Builder()
                // 使用应用层心跳（服务端心跳 → 客户端自动回复 pong），关闭 OkHttp 自带 ping
                .pingInterval(0, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .build()
        }

        val request = Request.Builder()
            .url(url)
            .build()

        // ws is set before the handshake finishes, so a non-null ws does not mean connected; that
        // is why checks pair it with isConnected.
        ws = wsClient!!.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (generation != socketGeneration) return
                LogCollector.addLog("ChatWS", "WebSocket 已连接(gen=$generation)", LogCollector.LogLevel.SUCCESS)
                // Clears both in-progress flags and resets heartbeat state before announcing, so a
                // stale lost count cannot trigger a reconnect right after opening.
                heartbeatLastTimeMs = System.currentTimeMillis()
                heartbeatLostCount = 0
                isConnecting = false
                isReconnecting = false
                setConnected(true)
                resumeHeartbeatMonitoring()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (generation != socketGeneration) return
                // Frames matching this compact substring never reach message listeners, even when
                // handleServerHeartbeat then finds no ping.
                if (text.contains("\"type\":\"heartbeat\"")) {
                    handleServerHeartbeat(text)
                    return
                }

                LogCollector.addLog("ChatWS", "收到消息: $text", LogCollector.LogLevel.DEBUG)
                // msgNo is parsed on the socket thread; listeners then get the raw text on the
                // main thread.
                val msgNo = parseMsgNo(text)
                mainHandler.post {
                    messageListeners.forEach { it.onChatMessage(text, msgNo) }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (generation != socketGeneration) return
                LogCollector.addLog(
                    "ChatWS",
                    "WebSocket closing gen=$generation code=$code reason=$reason",
                    LogCollector.LogLevel.WARN,
                )
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (generation != socketGeneration) {
                    LogCollector.addLog("ChatWS", "忽略旧连接 onClosed gen=$generation", LogCollector.LogLevel.DEBUG)
                    return
                }
                LogCollector.addLog(
                    "ChatWS",
                    "WebSocket 已关闭 gen=$generation code=$code reason=$reason",
                    LogCollector.LogLevel.WARN,
                )
                // No reconnect is scheduled here or in onFailure; recovery waits for a later
                // ensureConnected or connect.
                isConnecting = false
                isReconnecting = false
                setConnected(false)
                mainHandler.removeCallbacks(heartbeatRunnable)
            }

            // Covers handshake failures as well as broken connections, with the same cleanup as
            // onClosed.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (generation != socketGeneration) {
                    LogCollector.addLog("ChatWS", "忽略旧连接 onFailure gen=$generation", LogCollector.LogLevel.DEBUG)
                    return
                }
                LogCollector.addLog("ChatWS", "WebSocket 失败 gen=$generation: ${t.message}", LogCollector.LogLevel.ERROR)
                isConnecting = false
                isReconnecting = false
                setConnected(false)
                mainHandler.removeCallbacks(heartbeatRunnable)
            }
        })
    }

    /** 延迟重连（3s）；immediate = true 时立即重连 */
    private fun reconnect(immediate: Boolean) {
        // Cancels any pending reconnect first, so repeated calls collapse into one attempt.
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        val token = accessToken?.trim().orEmpty()
        if (token.isBlank()) return
        if (isConnecting || isReconnecting) return
        // Runs on the main thread. Setting isReconnecting makes ensureConnected and further
        // reconnect calls back off. closeCurrentSocket clears isConnecting and bumps the
        // generation before openSocket sets the flag again.
        reconnectRunnable = Runnable {
            reconnectRunnable = null
            isReconnecting = true
            setConnected(false)
            closeCurrentSocket("reconnect")
            openSocket(token)
        }
        mainHandler.postDelayed(reconnectRunnable!!, if (immediate) 0L else 3_000L)
    }

    private var reconnectRunnable: Runnable? = null

    private fun closeCurrentSocket(reason: String) {
        mainHandler.removeCallbacks(heartbeatRunnable)
        // The bump comes before close, so this socket's own onClosed is ignored and cannot mark
        // the replacement disconnected.
        socketGeneration++
        try {
            // Code 1000 is a normal closure; any exception is swallowed, and ws and isConnecting
            // are cleared regardless.
            ws?.close(1000, reason)
        } catch (_: Exception) {
        } finally {
            ws = null
            isConnecting = false
        }
    }

    private fun disconnectInternal(notify: Boolean, reason: String) {
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
        closeCurrentSocket(reason)
        isReconnecting = false
        if (notify) {
            setConnected(false)
            // Only a notifying disconnect discards the client; the next openSocket then builds a
            // fresh one.
            wsClient?.dispatcher?.executorService?.shutdown()
            wsClient = null
        }
    }

    private fun setConnected(value: Boolean) {
        // Only real changes are announced, and listeners run synchronously on the calling thread.
        if (isConnected == value) return
        isConnected = value
        connectionListeners.forEach { it.onConnectionChanged(value) }
    }



    // ==================== 心跳 ====================
    /** 检测服务端心跳是否超时 */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            // Stops without rescheduling when there is no socket.
            if (ws == null) return
            // 检测服务端心跳是否依然存在
            val sinceHeartbeat = System.currentTimeMillis() - heartbeatLastTimeMs
            // 超过 45s 未收到视为异常
            if (isConnected && sinceHeartbeat > 45_000L) {
                heartbeatLostCount++
                LogCollector.addLog("ChatWS", "心跳丢失次数=$heartbeatLostCount", LogCollector.LogLevel.WARN)
                if (heartbeatLostCount >= heartbeatLostMax) {
                    LogCollector.addLog("ChatWS", "心跳连续丢失，尝试重连", LogCollector.LogLevel.ERROR)
                    reconnect(immediate = false)
                    // Does not repost; the new socket's onOpen restarts monitoring.
                    return
                }
            }

            mainHandler.postDelayed(this, heartbeatCheckEveryMs)
        }
    }

    /** 处理服务端主动心跳数据包，记录时间戳，即时返回包含 msg="pong" 的客户端心跳包。 */
    private fun handleServerHeartbeat(text: String) {
        try {
            // A new Gson per frame. Malformed or non-object JSON is swallowed without updating the
            // timestamp, so such frames count as silence.
            val obj = Gson().fromJson(text, JsonObject::class.java)
            val type = obj.get("type")?.takeIf { it.isJsonPrimitive }?.asString
            val msg = obj.get("msg")?.takeIf { it.isJsonPrimitive }?.asString
            if (type == "heartbeat" && msg == "ping") {
                // 服务端主动心跳, 包含 msg=ping -- 重置丢失计数
                heartbeatLastTimeMs = System.currentTimeMillis()
                heartbeatLostCount = 0
                // 返回客户端心跳 报告存活
                val reply = JsonObject().apply {
                    addProperty("type", "heartbeat")
                    addProperty("msg", "pong")
                    addProperty("timestamp", System.currentTimeMillis())
                }
                // The pong goes out on whatever ws is current at send time.
                ws?.send(reply.toString())
            }
        } catch (_: Exception) {
        }
    }

    /** 重新开始心跳检测 */
    private fun resumeHeartbeatMonitoring() {
        // Remove-then-post keeps at most one pending check, and the first one runs 10 s later.
        mainHandler.removeCallbacks(heartbeatRunnable)
        mainHandler.postDelayed(heartbeatRunnable, heartbeatCheckEveryMs)
    }

    // ==================== 工具方法 ====================

    private fun parseMsgNo(text: String): String? {
        return try {
            val obj = Gson().fromJson(text, JsonObject::class.java)
            // Only primitives count, and numbers become their text. Missing, JSON null, object,
            // array or blank values all yield null.
            obj.get("msgNo")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }
}
