/*
 * Shows the message list for one group activity. It reads the activity id, an unread flag and an
 * expected count from the launching intent. onCreate then starts one of two paging loops, each in
 * lifecycleScope: one reads unread messages and one reads read messages. Each loop fetches pages
 * of 20 on the IO dispatcher and parses the decrypted JSON with parseActivityMsgList. It drops
 * duplicates across pages by a string key and stops on an error, an empty page, repeated stalls or
 * the page cap. It then hands the list to ActivityMsgAdapter on the main thread. The unread loop
 * then calls the read endpoint once and stores unreadSum.activitySum in
 * BadgeSuppressState.activitySeenBaseline.
 */
package com.syrotro.app

import android.graphics.BitmapFactory
import android.os.Bundle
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
import com.syrotro.app.databinding.ActivityActivityMsgDetailBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * 组局消息详情页：按未读（activityMsg）或已读（activityReadMsg）分页拉取并展示。
 */
class ActivityMsgDetailActivity : AppCompatActivity() {

    /**
     * Keys for the launching intent's extras; callers must put their values under these same names
     * for the lazy fields below to find them.
     */
    companion object {
        const val EXTRA_ACTIVITY_ID = "activity_id"
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val EXTRA_IS_UNREAD = "is_unread"
        const val EXTRA_EXPECTED_SUM = "expected_sum"
    }

    private lateinit var binding: ActivityActivityMsgDetailBinding
    private val adapter = ActivityMsgAdapter()

    /**
     * Evaluated on first access, which is in onCreate. A missing extra gives -1 and any value of
     * zero or less becomes 0, so the single check in onCreate catches both cases: an absent extra
     * gives -1, becomes 0, and the screen finishes.
     */
    private val activityId: Long by lazy { intent.getLongExtra(EXTRA_ACTIVITY_ID, -1L).let { if (it > 0) it else 0L } }
    /**
     * A missing flag defaults to true, so the unread path is taken.
     */
    private val isUnread: Boolean by lazy { intent.getBooleanExtra(EXTRA_IS_UNREAD, true) }
    /**
     * 0 means no target count; only the unread loop reads this value as a stop condition.
     */
    private val expectedSum: Int by lazy { intent.getIntExtra(EXTRA_EXPECTED_SUM, 0) }
    /**
     * Called anew inside every IO block, so each page request uses whatever the resolver returns
     * at that moment instead of a cached token.
     */
    private fun getAccessToken(): String {
        return SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActivityMsgDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.rvList.layoutManager = LinearLayoutManager(this)
        binding.rvList.adapter = adapter

        binding.tvHint.text = if (isUnread) "以下是新消息" else "以下是历史消息"

        // Finishing and returning here, before either fetch, means no request is ever sent with
        // activity id 0.
        if (activityId <= 0L) {
            Toast.makeText(this, "缺少组局ID", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The footer stays hidden while paging runs and is shown by whichever loop finishes, in
        // both the filled and empty outcomes.
        binding.tvFooter.visibility = View.GONE

        if (isUnread) {
            fetchActivityMsg()
        } else {
            fetchActivityReadMsg()
        }
    }

    /**
     * Paging loop for unread messages. It stops on a negative code or blank body, an empty parsed
     * page, three consecutive pages with nothing new, passing page 50, or reaching expectedSum.
     */
    private fun fetchActivityMsg() {
        lifecycleScope.launch {
            // 按去重后的本页新增条数决定何时停止翻页。
            val all = ArrayList<ActivityMsgItem>()
            // Holds the dedup keys of every item kept so far in this run, so duplicates are caught
            // across pages and not just within one page.
            val seen = HashSet<String>()
            var page = 1
            val pageSize = 20
            // Counts consecutive pages that added nothing new; it is reset whenever a page adds at
            // least one item.
            var emptyPageRetry = 0

            while (true) {
                // The request runs on the IO dispatcher and the coroutine resumes on the main
                // thread. lifecycleScope cancels the loop if the activity is destroyed.
                val resp = withContext(Dispatchers.IO) {
                    ApiService.requestRemindActivityMsg(activityId, pageSize, page, getAccessToken())
                }
                LogCollector.addLog(
                    "ActivityMsgDetail",
                    "activityMsg(page=$page) 返回 code=${resp.code}, decryptedDataLen=${resp.decryptedData.length}",
                    LogCollector.LogLevel.INFO
                )

                // A negative code or blank body ends paging but keeps every item gathered from
                // earlier pages.
                if (resp.code < 0 || resp.decryptedData.isBlank()) break

                val pageItems = parseActivityMsgList(resp.decryptedData)

                val beforeCount = all.size
                for (it in pageItems) {
                    // The key is the positive id when present. Otherwise it uses time, type and
                    // name, and without a time it falls back to content. Example: two id-0 items
                    // for activity 9, type 5, same msgTime and name both give the same "t:" key,
                    // so the second one is dropped.
                    val key = if (it.id > 0) {
                        "id:${it.id}"
                    } else {
                        // id 缺失时用组合键去重
                        if (!it.msgTime.isNullOrBlank()) {
                            "t:${it.activityId}|${it.type}|${it.msgTime}|${it.displayName}"
                        } else {
                            "f:${it.activityId}|${it.type}|${it.displayName}|${it.contentText}"
                        }
                    }

                    // HashSet.add returns false for a key already seen, so only the first
                    // occurrence is kept and server order is preserved.
                    if (seen.add(key)) {
                        all.add(it)
                    }
                }

                val newAdded = all.size - beforeCount

                // 按 type 统计累计条数，用于日志
                val types = all.mapNotNull { it.type }
                    .groupingBy { it }
                    .eachCount()
                    .entries
                    .sortedBy { it.key }
                    .joinToString { "${it.key}:${it.value}" }

                LogCollector.addLog(
                    "ActivityMsgDetail",
                    "activityMsg 已累计 ${all.size} 条（本页新增 $newAdded）" +
                        "，types=[${types}]",
                    LogCollector.LogLevel.INFO
                )

                // Checked after the log line. Because a parse failure also returns an empty list,
                // a malformed page ends paging here.
                if (pageItems.isEmpty()) {
                    LogCollector.addLog(
                        "ActivityMsgDetail",
                        "activityMsg 本页为空（page=$page），停止继续翻页",
                        LogCollector.LogLevel.INFO
                    )
                    break
                }

                // Example: pages 3, 4 and 5 each bring only duplicates. The counter goes 1, 2, 3
                // and the loop breaks after page 5. The continue path skips the cap and
                // expectedSum checks, but the counter limits it to three pages.
                if (newAdded == 0) {
                    // 连续 3 页无新增则停止，否则继续向后翻页。
                    emptyPageRetry++
                    if (emptyPageRetry < 3) {
                        page++
                        continue
                    } else {
                        break
                    }
                } else {
                    // Resetting here means only stalls that follow one another are counted.
                    emptyPageRetry = 0
                }

                // 有新增就继续翻页（直到接口给出空页 / 达到 expectedSum / 超过安全阈值）
                page++
                if (page > 50) break

                // page was already incremented, so the cap above allows at most 50 requests.
                // Example with expectedSum 35: page 1 gives 20 items and page 2 brings the total
                // to 40, and 40 ≥ 35 stops the loop.
                if (expectedSum > 0 && all.size >= expectedSum) {
                    LogCollector.addLog(
                        "ActivityMsgDetail",
                        "activityMsg 已达到期望条数：expectedSum=$expectedSum，停止继续翻页",
                        LogCollector.LogLevel.INFO
                    )
                    break
                }
            }

            if (all.isNotEmpty()) {
                adapter.setItems(all)

                // The title comes from the first item's context text. If that is null or blank,
                // the generic label is used.
                binding.tvTitle.text = all.firstOrNull()
                    ?.activityContext
                    ?.takeIf { it.isNotBlank() }
                    ?: "组局消息"

                binding.tvFooter.visibility = View.VISIBLE

            } else {
                binding.tvTitle.text = "组局消息"
                binding.tvFooter.visibility = View.VISIBLE

                // A single placeholder row with id 0 and no avatar, so the list shows an
                // explanatory message instead of staying blank.
                val empty = listOf(
                    ActivityMsgItem(
                        id = 0L,
                        activityId = activityId,
                        range = null,
                        msgTime = null,
                        type = null,
                        displayName = "暂无消息",
                        displayAvatar = null,
                        actionText = "提示",
                        contentText = "当前没有可展示的组局消息（可能接口分页/过滤导致）",
                        activityContext = null
                    )
                )
                adapter.setItems(empty)
            }

            // 拉取未读后请求 activityReadMsg(p=1)，同步服务端已读状态。
            val ackText = withContext(Dispatchers.IO) {
                // Runs after the list is shown, whether or not any items were found. It requests
                // read page 1 with size 20, and only the response code is kept for the log.
                val resp = ApiService.requestRemindActivityReadMsg(activityId, 20, 1, getAccessToken())
                resp.code
            }
            LogCollector.addLog(
                "ActivityMsgDetail",
                "拉取未读后已请求 activityReadMsg(p=1) 同步已读状态，code=$ackText",
                LogCollector.LogLevel.INFO
            )

            if (isUnread) {
                // 拉取一次 unreadSum，取得 activitySum 作为组局角标基准
                val sumResp = withContext(Dispatchers.IO) {
                    ApiService.requestUnreadSum(getAccessToken())
                }
                // Requires a non-negative code and a non-empty body; otherwise the baseline is
                // left as it was.
                if (sumResp.code >= 0 && sumResp.decryptedData.isNotEmpty()) {
                    // Any parse failure is swallowed, which also leaves the baseline unchanged.
                    try {
                        var sumObj = Gson().fromJson(sumResp.decryptedData, JsonObject::class.java)
                        // The payload may be wrapped: when "data" is an object it is used,
                        // otherwise the top level. Example: {"data":{"activitySum":3}} gives 3,
                        // and a missing key gives 0.
                        sumObj = sumObj.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: sumObj
                        val activitySum = sumObj.get("activitySum")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt ?: 0
                        // Written even when the value is 0, which replaces any earlier baseline.
                        BadgeSuppressState.activitySeenBaseline = activitySum
                        LogCollector.addLog(
                            "ActivityMsgDetail",
                            "详情页已同步 unreadSum.activitySum=$activitySum 作为组局角标基准",
                            LogCollector.LogLevel.INFO
                        )
                    } catch (_: Exception) { }
                }
            }
        }
    }

    /**
     * 读取已读组局消息（activityReadMsg），分页拉取并展示。
     */
    private fun fetchActivityReadMsg() {
        // Follows the same dedup and stall rules as the unread loop. It has no expectedSum stop
        // and ends with no further request.
        lifecycleScope.launch {
            val all = ArrayList<ActivityMsgItem>()
            val seen = HashSet<String>()
            var page = 1
            val pageSize = 20
            var emptyPageRetry = 0

            while (true) {
                val resp = withContext(Dispatchers.IO) {
                    ApiService.requestRemindActivityReadMsg(activityId, pageSize, page, getAccessToken())
                }
                LogCollector.addLog(
                    "ActivityMsgDetail",
                    "activityReadMsg(page=$page) 返回 code=${resp.code}, decryptedDataLen=${resp.decryptedData.length}",
                    LogCollector.LogLevel.INFO
                )

                // A negative code or blank body stops paging, and the pages already gathered are
                // still shown.
                if (resp.code < 0 || resp.decryptedData.isBlank()) break

                val pageItems = parseActivityMsgList(resp.decryptedData)
                // Here the empty-page check comes before dedup, so a page that parses to nothing
                // ends the loop at once.
                if (pageItems.isEmpty()) {
                    LogCollector.addLog(
                        "ActivityMsgDetail",
                        "activityReadMsg 本页为空（page=$page），停止继续翻页",
                        LogCollector.LogLevel.INFO
                    )
                    break
                }

                val beforeCount = all.size
                for (it in pageItems) {
                    val key = if (it.id > 0) {
                        "id:${it.id}"
                    } else {
                        if (!it.msgTime.isNullOrBlank()) {
                            "t:${it.activityId}|${it.type}|${it.msgTime}|${it.displayName}"
                        } else {
                            "f:${it.activityId}|${it.type}|${it.displayName}|${it.contentText}"
                        }
                    }

                    if (seen.add(key)) all.add(it)
                }

                val newAdded = all.size - beforeCount

                val types = all.mapNotNull { it.type }
                    .groupingBy { it }
                    .eachCount()
                    .entries
                    .sortedBy { it.key }
                    .joinToString { "${it.key}:${it.value}" }

                LogCollector.addLog(
                    "ActivityMsgDetail",
                    "activityReadMsg 已累计 ${all.size} 条（本页新增 $newAdded），types=[${types}]",
                    LogCollector.LogLevel.INFO
                )

                // Three consecutive pages with no new keys end paging; the continue skips only the
                // page cap check.
                if (newAdded == 0) {
                    emptyPageRetry++
                    if (emptyPageRetry < 3) {
                        page++
                        continue
                    } else {
                        break
                    }
                } else {
                    emptyPageRetry = 0
                }

                page++
                if (page > 50) break
            }

            // Same title and placeholder rules as the unread path, with different wording for the
            // empty case.
            if (all.isNotEmpty()) {
                adapter.setItems(all)
                binding.tvTitle.text = all.firstOrNull()?.activityContext?.takeIf { it.isNotBlank() } ?: "组局消息"
                binding.tvFooter.visibility = View.VISIBLE
            } else {
                binding.tvTitle.text = "组局消息"
                binding.tvFooter.visibility = View.VISIBLE
                adapter.setItems(
                    listOf(
                        ActivityMsgItem(
                            id = 0L,
                            activityId = activityId,
                            range = null,
                            msgTime = null,
                            type = null,
                            displayName = "暂无消息",
                            displayAvatar = null,
                            actionText = "提示",
                            contentText = "当前没有可展示的已读组局消息（可能接口过滤/分页导致）",
                            activityContext = null
                        )
                    )
                )
            }
        }
    }

    /**
     * Accepts a bare JSON array, or an object whose list, data or records member is an array.
     * Elements that are not objects are skipped. Items parsed before an exception stay in the
     * returned list.
     */
    private fun parseActivityMsgList(decryptedJson: String): List<ActivityMsgItem> {
        val result = ArrayList<ActivityMsgItem>()

        // Returns null for missing or non-primitive values. A numeric primitive comes back as its
        // string form.
        fun strField(obj: JsonObject, key: String): String? {
            val v = obj.get(key) ?: return null
            return if (v.isJsonPrimitive) v.asJsonPrimitive.asString else null
        }

        // Accepts a number or a numeric string: "12" gives 12, while "abc", an object or an absent
        // key gives null.
        fun longField(obj: JsonObject, key: String): Long? {
            val v = obj.get(key) ?: return null
            if (!v.isJsonPrimitive) return null
            val p = v.asJsonPrimitive
            return when {
                p.isNumber -> p.asLong
                p.isString -> p.asString.toLongOrNull()
                else -> null
            }
        }

        // Int counterpart of longField, used for range and type.
        fun intField(obj: JsonObject, key: String): Int? {
            val v = obj.get(key) ?: return null
            if (!v.isJsonPrimitive) return null
            val p = v.asJsonPrimitive
            return when {
                p.isNumber -> p.asInt
                p.isString -> p.asString.toIntOrNull()
                else -> null
            }
        }

        // Returns the first non-blank candidate. Types 6 and other codes pass "系统" last, so for
        // them the "用户" fallback is never reached.
        fun pickName(vararg names: String?): String =
            names.firstOrNull { !it.isNullOrBlank() } ?: "用户"

        // Returns null when every candidate is null or blank; bind then shows only the placeholder
        // image.
        fun pickUrl(vararg urls: String?): String? =
            urls.firstOrNull { !it.isNullOrBlank() }

        // Type codes 4 to 7 get their own action label; any other code or null gets the generic
        // one.
        fun typeActionText(type: Int?): String = when (type) {
            4 -> "留言了组局"
            5 -> "报名了组局"
            6 -> "取消了组局"
            7 -> "取消了报名"
            else -> "组局消息"
        }

        // Each type has its own fallback chain. Example: type 6 with a blank reason and
        // replyContext "late" gives "late", and with both blank it gives "组局已取消". Unknown types
        // finally fall back to the activity context.
        fun typeContentText(type: Int?, obj: JsonObject, context: String): String {
            val reply = strField(obj, "replyContext")?.trim().orEmpty()
            val reason = strField(obj, "reason")?.trim().orEmpty()
            return when (type) {
                4 -> reply.ifEmpty { "（无留言内容）" }
                5 -> reply.ifEmpty { "发起报名" }
                6 -> reason.ifEmpty { reply.ifEmpty { "组局已取消" } }
                7 -> reason.ifEmpty { reply.ifEmpty { "取消报名" } }
                else -> reply.ifEmpty { reason.ifEmpty { context.ifBlank { "（无内容）" } } }
            }
        }

        try {
            // 兼容直接返回数组，或 { list / data / records: [...] } 包装
            var arr: JsonArray? = null
            // Parsing as an array first; when the body is an object, Gson throws and the object
            // branch below is tried.
            try {
                arr = Gson().fromJson(decryptedJson, JsonArray::class.java)
            } catch (_: Exception) {
                // ignore
            }

            if (arr == null) {
                val obj = Gson().fromJson(decryptedJson, JsonObject::class.java)
                // The members are tried in order list, data, records, and the first one that is an
                // array wins.
                arr = obj.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: obj.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: obj.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
            }

            // No array found gives an empty list, which both loops treat as the end of paging.
            val a = arr ?: return result

            for (e in a) {
                if (!e.isJsonObject) continue
                val o = e.asJsonObject

                // A missing or unparsable id becomes 0, which sends the item to the composite
                // dedup key in the loops.
                val id = longField(o, "id") ?: 0L
                val activityIdV = longField(o, "activityId") ?: 0L
                val range = intField(o, "range")
                val msgTime = strField(o, "msgTime")
                val type = intField(o, "type")

                val context = strField(o, "context")

                // reply* 字段
                val replyRemark = strField(o, "replytRemark").orEmpty().ifBlank { null }
                val replyNickname = strField(o, "replyNickname").orEmpty().ifBlank { null }
                val replyAvatar = strField(o, "replyProfilePicture").orEmpty().ifBlank { null }

                // registra* 字段
                val regRemark = strField(o, "registraRemark").orEmpty().ifBlank { null }
                val regNickname = strField(o, "registraNickname").orEmpty().ifBlank { null }
                val regAvatar = strField(o, "registraProfilePicture").orEmpty().ifBlank { null }

                // activity* 字段（取消组局时优先使用）
                val actRemark = strField(o, "activityRemark").orEmpty().ifBlank { null }
                val actNickname = strField(o, "activityNickname").orEmpty().ifBlank { null }
                val actAvatar = strField(o, "activityProfilePicture").orEmpty().ifBlank { null }

                // Each type puts a different sender group first, then falls back through the other
                // two groups.
                val displayName = when (type) {
                    // 留言了组局：优先 reply* 字段
                    4 -> pickName(replyRemark, replyNickname, regRemark, regNickname, actRemark, actNickname)
                    // 报名了组局：优先 registra* 字段
                    5 -> pickName(regRemark, regNickname, replyRemark, replyNickname, actRemark, actNickname)
                    // 取消组局优先 activity* 字段，取消报名优先 registra* 字段
                    6 -> pickName(actRemark, actNickname, replyRemark, replyNickname, regRemark, regNickname, "系统")
                    7 -> pickName(regRemark, regNickname, replyRemark, replyNickname, actRemark, actNickname)
                    else -> pickName(replyRemark, replyNickname, regRemark, regNickname, actRemark, actNickname, "系统")
                }

                // Avatar candidates follow the same group order as the name for each type, so the
                // picture and the name usually come from the same group.
                val displayAvatar = when (type) {
                    4 -> pickUrl(replyAvatar, regAvatar, actAvatar)
                    5 -> pickUrl(regAvatar, replyAvatar, actAvatar)
                    6 -> pickUrl(actAvatar, replyAvatar, regAvatar)
                    7 -> pickUrl(regAvatar, replyAvatar, actAvatar)
                    else -> pickUrl(replyAvatar, regAvatar, actAvatar)
                }

                result.add(
                    ActivityMsgItem(
                        id = id,
                        activityId = activityIdV,
                        range = range,
                        msgTime = msgTime,
                        type = type,
                        displayName = displayName,
                        displayAvatar = displayAvatar,
                        actionText = typeActionText(type),
                        contentText = typeContentText(type, o, context.orEmpty()),
                        activityContext = context
                    )
                )
            }
        } catch (e: Exception) {
            // Only the error message is logged; whatever was already added to result is still
            // returned.
            LogCollector.addLog("ActivityMsgDetail", "解析 activityMsg 异常: ${e.message}", LogCollector.LogLevel.ERROR)
        }

        return result
    }

    /**
     * Downloads and decodes the image on the IO dispatcher on every bind, with no cache. A failed
     * download or decode gives null, which shows the placeholder.
     */
    private fun loadAvatar(imageView: ImageView, url: String) {
        lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                } catch (_: Exception) {
                    null
                }
            }
            // Rows are recycled, so this view may have been rebound to another URL while the
            // download ran. Example: bound to A, then rebound to B; B ≠ A, so A's bitmap is
            // dropped.
            if (imageView.tag != url) return@launch
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap)
            } else {
                imageView.setImageResource(R.drawable.bg_avatar_placeholder)
            }
        }
    }

    /**
     * Names, avatars and texts are worked out during parsing, so bind only has to format them.
     */
    data class ActivityMsgItem(
        val id: Long,
        val activityId: Long,
        val range: Int?,
        val msgTime: String?,
        val type: Int?,
        val displayName: String,
        val displayAvatar: String?,
        val actionText: String,
        val contentText: String,
        val activityContext: String?
    )

    /**
     * Declared inner so that bind can call the activity's loadAvatar.
     */
    inner class ActivityMsgAdapter : RecyclerView.Adapter<ActivityMsgAdapter.VH>() {
        private val items = mutableListOf<ActivityMsgItem>()

        /**
         * Replaces the whole list and refreshes every row; each loop calls this once, after paging
         * ends.
         */
        fun setItems(newItems: List<ActivityMsgItem>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
            private val tvName: TextView = itemView.findViewById(R.id.tvName)
            private val tvRange: TextView = itemView.findViewById(R.id.tvRange)
            private val tvActionTime: TextView = itemView.findViewById(R.id.tvActionTime)
            private val tvContent: TextView = itemView.findViewById(R.id.tvContent)

            fun bind(item: ActivityMsgItem) {
                tvName.text = item.displayName.ifEmpty { "用户" }

                // Range 1 and 2 get their own labels; any other value, including null, shows the
                // generic label.
                val rangeText = when (item.range) {
                    1 -> "好友圈"
                    2 -> "半径圈"
                    else -> "组局"
                }
                tvRange.text = rangeText

                val time = item.msgTime?.takeIf { it.isNotBlank() } ?: ""
                // The action label and time are separated by two spaces. Example: "报名了组局  10:05".
                // Without a time, only the label is shown.
                tvActionTime.text = if (time.isNotEmpty()) "${item.actionText}  $time" else item.actionText

                tvContent.text = item.contentText

                val avatar = item.displayAvatar
                // The tag is set before loading so that loadAvatar can tell whether its result is
                // still current. A null avatar sets the tag to null.
                ivAvatar.tag = avatar
                if (!avatar.isNullOrEmpty()) {
                    // The placeholder is set first so that a recycled row does not show the
                    // previous row's bitmap while the new one loads.
                    ivAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
                    loadAvatar(ivAvatar, avatar)
                } else {
                    ivAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_activity_msg_detail, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size
    }

}
