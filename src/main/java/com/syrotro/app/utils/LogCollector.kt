/*
 * Keeps an in-memory list of tagged log entries and, when enabled, appends each entry to a
 * per-session file under the app's files directory. The UI gets new entries through a listener
 * that is posted to the main thread. init rotates the session files, imports the tail of the
 * previous session, and installs a crash handler that writes a report to the public Downloads
 * folder. The logic is gated by isEnabled, which returns false here, so only the crash handler and
 * the HTML formatter do real work. appContext must be set by init before either file helper or the
 * crash export can do anything.
 */
package com.syrotro.app.utils

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LogCollector {
    
    /**
     * Holds the UI entries, capped at 500 by addLog. Every access synchronizes on the list itself,
     * because addLog can run on any thread while readers take copies.
     */
    private val logEntries = mutableListOf<LogEntry>()
    private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread
     * logged.
     */
    private val handler = Handler(Looper.getMainLooper())
    internal var onLogUpdateListener: ((LogEntry?) -> Unit)? = null

    /**
     * Filled only by importPreviousSessionLogs. getFormattedLogs puts these lines in front of the
     * current entries.
     */
    private val persistedLines = mutableListOf<String>()
    /**
     * Set by prepareSessionLogFiles. While it is null, appendLineToFile does nothing. It is
     * volatile so the crash-handler thread sees the value written during init.
     */
    @Volatile private var currentLogFile: File? = null
    @Volatile private var appContext: Context? = null

    private const val INTERNAL_TAG = "LogCollector"
    private const val PUBLIC_CRASH_FILE_NAME = "syrotro_last_crash.txt"
    private const val LOG_DIR_NAME = "runtime_logs"
    private const val CURRENT_LOG_NAME = "current_session.log"
    private const val PREVIOUS_LOG_NAME = "previous_session.log"

    private const val UI_MAX_MESSAGE_LEN_INFO = 480
    private const val UI_MAX_MESSAGE_LEN_DEBUG = 320
    private const val UI_MAX_MESSAGE_LEN_WARN = 700
    
    /**
     * Returns false unconditionally, so addLog, clearLogs and setOnLogUpdateListener return at
     * once, getFormattedLogs returns a fixed notice, and init stops right after installing the
     * crash handler.
     */
    fun isEnabled(): Boolean {
        return false
    }

    data class LogEntry(
        val timestamp: String,
        val tag: String,
        val message: String,
        val level: LogLevel
    )

    enum class LogLevel(val displayName: String, val color: String) {
        INFO("INFO", "#4CAF50"),
        DEBUG("DEBUG", "#2196F3"),
        WARN("WARN", "#FF9800"),
        ERROR("ERROR", "#F44336"),
        SUCCESS("SUCCESS", "#4CAF50")
    }

    /**
     * Builds two forms of the same entry: the UI entry carries the truncated message from
     * normalizeForUi, while the persisted line keeps the full message.
     */
    fun addLog(tag: String, message: String, level: LogLevel = LogLevel.INFO) {
        if (!isEnabled()) return
        val timestamp = dateFormat.format(Date())
        val uiMessage = normalizeForUi(message, level)
        val entry = LogEntry(timestamp, tag, uiMessage, level)
        val persistedLine = "[$timestamp] [${level.displayName}] [$tag] $message"
        synchronized(logEntries) {
            logEntries.add(entry)
            // Dropping index 0 after each add keeps the newest 500 entries.
            if (logEntries.size > 500) {
                logEntries.removeAt(0)
            }
        }
        appendLineToFile(persistedLine)
        
        handler.post {
            onLogUpdateListener?.invoke(entry)
        }
    }

    /**
     * 安装崩溃捕获；启用时挂载日志持久化能力。
     */
    fun init(context: Context) {
        // Later calls do nothing, so the crash handler is chained only once. appContext is set
        // before the handler is installed, because the crash export needs it.
        if (appContext != null) return
        appContext = context.applicationContext
        captureUnhandledException()
        if (!isEnabled()) return
        // Rotation must come first, so this session's first line goes into a fresh file and the
        // import reads the file that was just moved aside.
        prepareSessionLogFiles()
        addLog("App", "日志持久化已启用（异常退出后可恢复）", LogLevel.INFO)
        importPreviousSessionLogs()
    }
    
    fun getFormattedLogs(): String {
        if (!isEnabled()) return "实时日志仅在 Debug 构建中可用。"
        // Takes a snapshot and releases this lock before locking persistedLines, so the two locks
        // are never held at the same time.
        val built = synchronized(logEntries) {
            logEntries.map { entry ->
                "[${entry.timestamp}] [${entry.level.displayName}] [${entry.tag}] ${entry.message}"
            }
        }
        val merged = synchronized(persistedLines) {
            if (persistedLines.isEmpty()) built else persistedLines + built
        }
        return collapseConsecutiveDuplicateLines(merged).joinToString("\n")
    }

    /**
     * Not gated by isEnabled. The SUCCESS color here is #00C853, unlike LogLevel.SUCCESS.color.
     * Only the tag and message are HTML-escaped; the timestamp and level name come from the
     * formatter and the enum.
     */
    fun getHtmlFormattedLogs(): String {
        return synchronized(logEntries) {
            val builder = StringBuilder()
            builder.append("<div style='font-family: monospace; font-size: 12px; background-color: #1E1E1E; color: white; padding: 10px;'>")
            logEntries.forEach { entry ->
                val color = when (entry.level) {
                    LogLevel.INFO -> "#4CAF50"
                    LogLevel.DEBUG -> "#2196F3"
                    LogLevel.WARN -> "#FF9800"
                    LogLevel.ERROR -> "#F44336"
                    LogLevel.SUCCESS -> "#00C853"
                }
                builder.append("<span style='color: #AAAAAA'>[${entry.timestamp}]</span> ")
                builder.append("<span style='color: $color'>[${entry.level.displayName}]</span> ")
                builder.append("<span style='color: #FF9800'>[${TextUtils.htmlEncode(entry.tag)}]</span> ")
                builder.append("<span style='color: white'>${TextUtils.htmlEncode(entry.message)}</span><br/>")
            }
            builder.append("</div>")
            builder.toString()
        }
    }
    
    fun clearLogs() {
        if (!isEnabled()) return
        // Clears only the in-memory entries; persistedLines and the session file stay. The
        // listener receives null to signal the clear.
        synchronized(logEntries) { logEntries.clear() }
        handler.post {
            onLogUpdateListener?.invoke(null)
        }
    }

    /**
     * 复制日志到剪贴板
     */
    fun copyToClipboard(context: Context) {
        if (!isEnabled()) {
            android.widget.Toast.makeText(context, "Release 包未启用实时日志", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        val clip = android.content.ClipData.newPlainText("加密日志", getFormattedLogs())
        clipboard.setPrimaryClip(clip)
        android.widget.Toast.makeText(context, "日志已复制到剪贴板", android.widget.Toast.LENGTH_SHORT).show()
        addLog("System", "日志已复制到剪贴板", LogLevel.SUCCESS)
    }

    fun setOnLogUpdateListener(listener: (LogEntry?) -> Unit) {
        if (!isEnabled()) return
        onLogUpdateListener = listener
    }

    fun clearOnLogUpdateListener() {
        onLogUpdateListener = null
    }

    /**
     * Locks on the File object, which stays the same for the whole session, so concurrent appends
     * are serialized. Any failure is logged and swallowed, so logging never throws into callers.
     */
    private fun appendLineToFile(line: String) {
        val file = currentLogFile ?: return
        try {
            synchronized(file) {
                file.appendText("$line\n")
            }
        } catch (t: Throwable) {
            Log.e(INTERNAL_TAG, "appendLineToFile failed", t)
        }
    }

    private fun prepareSessionLogFiles() {
        val context = appContext ?: return
        try {
            val logDir = File(context.filesDir, LOG_DIR_NAME)
            if (!logDir.exists()) logDir.mkdirs()
            val current = File(logDir, CURRENT_LOG_NAME)
            val previous = File(logDir, PREVIOUS_LOG_NAME)
            // Copies the current file over the previous one and then deletes the current file, so
            // only one earlier session is kept. createNewFile then starts an empty current log.
            if (current.exists()) {
                if (previous.exists()) previous.delete()
                current.copyTo(previous, overwrite = true)
                current.delete()
            }
            current.createNewFile()
            currentLogFile = current
        } catch (t: Throwable) {
            Log.e(INTERNAL_TAG, "prepareSessionLogFiles failed", t)
        }
    }

    private fun importPreviousSessionLogs() {
        val context = appContext ?: return
        try {
            val previous = File(File(context.filesDir, LOG_DIR_NAME), PREVIOUS_LOG_NAME)
            if (!previous.exists()) return
            // Keeps only the last 180 lines, each shortened by summarizeRecoveredLine, and wraps
            // them between two header lines.
            val lines = previous.readLines()
                .takeLast(180)
                .map(::summarizeRecoveredLine)
            if (lines.isEmpty()) return
            synchronized(persistedLines) {
                persistedLines.clear()
                persistedLines.add("========== 上次会话日志（自动恢复） ==========")
                persistedLines.addAll(lines)
                persistedLines.add("========== 本次会话日志 ==========")
            }
        } catch (t: Throwable) {
            Log.e(INTERNAL_TAG, "importPreviousSessionLogs failed", t)
        }
    }

    private fun captureUnhandledException() {
        // The earlier handler is kept and called last, so the platform's normal crash handling
        // still runs after the export.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val summary = "未捕获异常: thread=${thread.name}, reason=${throwable.javaClass.simpleName}: ${throwable.message ?: ""}"
            val stack = Log.getStackTraceString(throwable)
            // When logging is disabled, the crash goes only to logcat with its throwable, but it
            // is still exported below.
            if (isEnabled()) {
                addLog("Crash", summary, LogLevel.ERROR)
                appendLineToFile(stack)
            } else {
                Log.e(INTERNAL_TAG, summary, throwable)
            }
            // 崩溃后导出可直接查看的公共日志文件。
            exportCrashToDownloads(summary, stack)
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Builds a report from the summary, the stack trace and the whole current session file, then
     * writes it to public Downloads. Below Android Q it writes the file directly; from Q on it
     * uses MediaStore. Failures are only logged.
     */
    private fun exportCrashToDownloads(summary: String, stackTrace: String) {
        val context = appContext ?: return
        val sessionLog = buildString {
            appendLine("=== SyroTro Crash Log ===")
            appendLine(summary)
            appendLine(stackTrace)
            appendLine("=== recent session log ===")
            runCatching {
                val current = File(File(context.filesDir, LOG_DIR_NAME), CURRENT_LOG_NAME)
                if (current.exists()) append(current.readText())
            }
        }
        runCatching {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Android 9 及以下：保存到 Download 目录
                val downloadDir = android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS
                )
                val outFile = File(downloadDir, PUBLIC_CRASH_FILE_NAME)
                outFile.writeText(sessionLog, Charsets.UTF_8)
                Log.i(INTERNAL_TAG, "crash log exported to Downloads/$PUBLIC_CRASH_FILE_NAME")
            } else {
                val resolver = context.contentResolver
                val collection = android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI
                // 覆盖同名文件，便于“最后一次崩溃”快速查看。
                resolver.delete(
                    collection,
                    "${android.provider.MediaStore.MediaColumns.DISPLAY_NAME}=?",
                    arrayOf(PUBLIC_CRASH_FILE_NAME)
                )
                val contentValues = ContentValues().apply {
                    put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, PUBLIC_CRASH_FILE_NAME)
                    put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                    // IS_PENDING=1 keeps the item hidden from other apps until the bytes are
                    // written; it is reset to 0 by the update below.
                    put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1)
                }
                // If insert returns null, the return leaves exportCrashToDownloads without writing
                // anything.
                val uri = resolver.insert(collection, contentValues) ?: return
                resolver.openOutputStream(uri)?.use { os ->
                    os.write(sessionLog.toByteArray(Charsets.UTF_8))
                }
                contentValues.clear()
                contentValues.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, contentValues, null, null)
                Log.i(INTERNAL_TAG, "crash log exported to Downloads/$PUBLIC_CRASH_FILE_NAME")
            }
        }.onFailure { t ->
            Log.e(INTERNAL_TAG, "exportCrashToDownloads failed", t)
        }
    }

    /**
     * Splits long messages into about 70% head and at least 60 characters of tail. For INFO (480)
     * a 1000-character message keeps 336 + 96 characters; DEBUG keeps 224 + 64; WARN keeps 490 +
     * 140. ERROR and SUCCESS are never cut.
     */
    private fun normalizeForUi(message: String, level: LogLevel): String {
        val maxLen = when (level) {
            LogLevel.INFO -> UI_MAX_MESSAGE_LEN_INFO
            LogLevel.DEBUG -> UI_MAX_MESSAGE_LEN_DEBUG
            LogLevel.WARN -> UI_MAX_MESSAGE_LEN_WARN
            LogLevel.ERROR, LogLevel.SUCCESS -> Int.MAX_VALUE
        }
        if (message.length <= maxLen) return message
        val headLen = (maxLen * 0.7).toInt()
        val tailLen = (maxLen * 0.2).toInt().coerceAtLeast(60)
        val head = message.take(headLen)
        val tail = message.takeLast(tailLen)
        return "$head ...(len=${message.length})... $tail"
    }

    /**
     * Lines over 900 characters keep their first 500 and last 220 characters around a length
     * marker, so a 2000-character line becomes about 755 characters.
     */
    private fun summarizeRecoveredLine(line: String): String {
        if (line.length <= 900) return line
        val keepHead = 500
        val keepTail = 220
        return "${line.take(keepHead)} ...(len=${line.length})... ${line.takeLast(keepTail)}"
    }

    /**
     * Merges runs of equal neighboring lines, so [a, a, b] becomes ["a  x2", "b"]. Equal lines
     * that are not adjacent stay separate.
     */
    private fun collapseConsecutiveDuplicateLines(lines: List<String>): List<String> {
        if (lines.isEmpty()) return lines
        val result = mutableListOf<String>()
        var current = lines.first()
        var count = 1
        for (i in 1 until lines.size) {
            val next = lines[i]
            if (next == current) {
                count += 1
            } else {
                if (count > 1) {
                    result.add("$current  x$count")
                } else {
                    result.add(current)
                }
                current = next
                count = 1
            }
        }
        // The last run is never closed inside the loop, so it is flushed here.
        if (count > 1) {
            result.add("$current  x$count")
        } else {
            result.add(current)
        }
        return result
    }
}
