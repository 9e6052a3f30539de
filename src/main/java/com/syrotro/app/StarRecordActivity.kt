/*
 * Shows the user's star balance with two tabbed lists: star-earning records and redemption
 * records. onCreate takes the balance from the intent, wires the tabs and starts paging star
 * records. Redemption records are fetched lazily, the first time tab 1 is selected. Both fetchers
 * run the same page loop against ApiService, parse each decrypted page through tolerant JSON field
 * lookups into StarRecordItem, merge and sort newest-first, then call updateListByTab, which hands
 * the adapter the list that matches currentTab at that moment.
 */
package com.syrotro.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.databinding.ActivityStarRecordBinding
import com.syrotro.app.databinding.ItemStarRecordBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StarRecordActivity : AppCompatActivity() {
    
    /**
     * Assigned in onCreate before any view is touched; every other method reads views through it.
     */
    private lateinit var binding: ActivityStarRecordBinding
    /**
     * Created together with the activity, so the RecyclerView can be attached in onCreate before
     * any data arrives.
     */
    private val adapter = StarRecordAdapter()
    /**
     * Merged, time-sorted star records; empty until fetchStarRecord finishes, then replaced as a
     * whole.
     */
    private var allRecords = listOf<StarRecordItem>()
    private var exchangeRecordsList = listOf<StarRecordItem>()
    private var currentTab = 0  // 0: 积星记录, 1: 兑换记录
    /**
     * Filled only from the intent extra; fetched records never change it.
     */
    private var currentStarCount = 0
    /**
     * Guards fetchExchangeRecords so switching tabs repeatedly starts at most one paging run per
     * activity instance.
     */
    private var exchangeRecordsLoaded = false
    
    companion object {
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val EXTRA_STAR_COUNT = "star_count"
    }
    
    /**
     * Called before every page request, so each page resolves the token again through
     * SessionTokenResolver, using the intent extra key.
     */
    internal fun getAccessToken(): String {
        return SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStarRecordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // Falls back to 0 when the caller passes no extra.
        currentStarCount = intent.getIntExtra(EXTRA_STAR_COUNT, 0)
        
        binding.btnBack.setOnClickListener {
            finish()
        }
        
        // 显示星星数量
        binding.tvStarCount.text = currentStarCount.toString()
        
        binding.rvStarRecord.layoutManager = LinearLayoutManager(this)
        binding.rvStarRecord.adapter = adapter
        
        // 设置Tab切换
        binding.tabStarRecord.setOnClickListener {
            switchTab(0)
        }
        
        binding.tabRedeemRecord.setOnClickListener {
            switchTab(1)
        }
        
        // 初始化Tab状态
        switchTab(0)
        
        // switchTab(0) has already bound the still-empty allRecords; this asynchronous fetch
        // replaces that list when it finishes.
        fetchStarRecord()
    }
    
    /** 每页条数与最多拉取页数 */
    private val RECORD_PAGE_SIZE = 20
    /**
     * With 20 records per page this caps each list at 4000 records.
     */
    private val MAX_RECORD_PAGES = 200

    /**
     * Sets currentTab first, because updateListByTab at the end and any fetch that completes later
     * read it to decide what the adapter shows.
     */
    private fun switchTab(tabIndex: Int) {
        currentTab = tabIndex
        
        val normalColor = getColor(R.color.login_text_primary)
        val selectedColor = getColor(R.color.login_text_primary)
        
        if (tabIndex == 0) {
            // 积星记录Tab选中
            binding.tabStarRecord.setTextColor(selectedColor)
            binding.tabStarRecord.setTypeface(null, android.graphics.Typeface.BOLD)
            binding.tabRedeemRecord.setTextColor(normalColor)
            binding.tabRedeemRecord.setTypeface(null, android.graphics.Typeface.NORMAL)
            binding.indicatorStarRecord.visibility = View.VISIBLE
            binding.indicatorRedeemRecord.visibility = View.INVISIBLE
        } else {
            // 兑换记录Tab选中
            binding.tabStarRecord.setTextColor(normalColor)
            binding.tabStarRecord.setTypeface(null, android.graphics.Typeface.NORMAL)
            binding.tabRedeemRecord.setTextColor(selectedColor)
            binding.tabRedeemRecord.setTypeface(null, android.graphics.Typeface.BOLD)
            binding.indicatorStarRecord.visibility = View.INVISIBLE
            binding.indicatorRedeemRecord.visibility = View.VISIBLE
            
            // 切换到兑换记录Tab时，如果还没有加载兑换记录，则请求
            if (!exchangeRecordsLoaded) {
                // The fetch is asynchronous, so updateListByTab below shows the empty list first;
                // the fetch calls updateListByTab again once its pages are merged.
                fetchExchangeRecords()
            }
        }
        
        // 根据当前Tab更新列表
        updateListByTab()
    }
    
    private fun updateListByTab() {
        // Chosen at call time, so a fetch that finishes while the other tab is visible only
        // updates its backing field; that list appears on the next tab switch.
        val listToShow = if (currentTab == 0) allRecords else exchangeRecordsList
        adapter.setItems(listToShow)
    }
    
    /**
     * Pages until one of these holds: negative code or blank body, an empty page, a short page,
     * page metadata saying this is the last page, or the page cap is passed. Example: 45 records
     * gives pages 1 and 2 with 20 each, then page 3 with 5, which is short and stops the loop with
     * 45 merged.
     */
    private fun fetchStarRecord() {
        lifecycleScope.launch {
            LogCollector.addLog("StarRecord", "请求积星记录（分页拉全）", LogCollector.LogLevel.INFO)
            val merged = mutableListOf<StarRecordItem>()
            var page = 1
            // The first request sits outside the loop so that, after the loop, page still being 1
            // together with a bad res means the very first call failed.
            var res = withContext(Dispatchers.IO) {
                ApiService.requestStarRecord(RECORD_PAGE_SIZE, page, getAccessToken())
            }
            // Tests the response fetched last; a failing later page ends the loop but keeps the
            // pages merged so far.
            while (res.code >= 0 && res.decryptedData.isNotBlank()) {
                val chunk = parseStarRecordItems(res.decryptedData)
                LogCollector.addLog("StarRecord", "积星记录 page=$page 本页 ${chunk.size} 条", LogCollector.LogLevel.INFO)
                if (chunk.isEmpty()) break
                merged.addAll(chunk)
                if (chunk.size < RECORD_PAGE_SIZE) break
                if (!shouldFetchNextPageByMeta(res.decryptedData)) break
                // Incremented before the cap check, so the last page requested is 200.
                page++
                if (page > MAX_RECORD_PAGES) break
                res = withContext(Dispatchers.IO) {
                    ApiService.requestStarRecord(RECORD_PAGE_SIZE, page, getAccessToken())
                }
            }
            // Logs only a first-page failure; a later failing page, or a first page that succeeded
            // but was empty or short, is not logged here.
            if (page == 1 && (res.code < 0 || res.decryptedData.isBlank())) {
                LogCollector.addLog("StarRecord", "积星记录失败: code=${res.code}, msg=${res.message}", LogCollector.LogLevel.WARN)
            }
            // sortedByDescending is stable, so records with equal times keep their page order, and
            // records with an unknown time (0) end up last.
            allRecords = merged.sortedByDescending { it.sortTimeMillis }
            updateListByTab()
            LogCollector.addLog(
                "StarRecord",
                "积星记录合计 ${allRecords.size} 条（已按时间倒序）",
                LogCollector.LogLevel.SUCCESS
            )
        }
    }
    
    /**
     * Same page loop and stop rules as fetchStarRecord, but for redemption records.
     */
    private fun fetchExchangeRecords() {
        lifecycleScope.launch {
            LogCollector.addLog("StarRecord", "请求兑换记录（分页拉全）", LogCollector.LogLevel.INFO)
            // Set when the run starts, not when it succeeds, so a failed or empty result is not
            // requested again by switching tabs.
            exchangeRecordsLoaded = true
            val merged = mutableListOf<StarRecordItem>()
            var page = 1
            var res = withContext(Dispatchers.IO) {
                ApiService.requestExchangeRecords(RECORD_PAGE_SIZE, page, getAccessToken())
            }
            while (res.code >= 0 && res.decryptedData.isNotBlank()) {
                val chunk = parseExchangeRecordItems(res.decryptedData)
                LogCollector.addLog("StarRecord", "兑换记录 page=$page 本页 ${chunk.size} 条", LogCollector.LogLevel.INFO)
                if (chunk.isEmpty()) break
                merged.addAll(chunk)
                if (chunk.size < RECORD_PAGE_SIZE) break
                if (!shouldFetchNextPageByMeta(res.decryptedData)) break
                page++
                if (page > MAX_RECORD_PAGES) break
                res = withContext(Dispatchers.IO) {
                    ApiService.requestExchangeRecords(RECORD_PAGE_SIZE, page, getAccessToken())
                }
            }
            if (page == 1 && (res.code < 0 || res.decryptedData.isBlank())) {
                LogCollector.addLog("StarRecord", "兑换记录失败: code=${res.code}, msg=${res.message}", LogCollector.LogLevel.WARN)
            }
            exchangeRecordsList = merged.sortedByDescending { it.sortTimeMillis }
            LogCollector.addLog(
                "StarRecord",
                "兑换记录合计 ${exchangeRecordsList.size} 条",
                LogCollector.LogLevel.SUCCESS
            )
            // Runs after logging; the adapter shows this list only if tab 1 is still current.
            updateListByTab()
        }
    }

    /**
     * 若响应体带分页信息，判断是否还有下一页；无则仅依赖「本页满条且未空」继续拉取。
     */
    private fun shouldFetchNextPageByMeta(decryptedJson: String): Boolean {
        // Reads current and pages from the root, or else from a nested data object. Example:
        // current=2, pages=3 gives true; current=3, pages=3 gives false. Missing fields, pages of
        // 0, or a root that is not an object (which makes parsing throw) all give true, leaving
        // the stop decision to page size.
        return try {
            val o = Gson().fromJson(decryptedJson, JsonObject::class.java)
            // A top-level field takes precedence over the one under data.
            val cur = intField(o, "current") ?: o.get("data")?.takeIf { it.isJsonObject }
                ?.asJsonObject?.let { intField(it, "current") }
            val pages = intField(o, "pages") ?: o.get("data")?.takeIf { it.isJsonObject }
                ?.asJsonObject?.let { intField(it, "pages") }
            when {
                pages != null && pages > 0 && cur != null -> cur < pages
                else -> true
            }
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Accepts a JSON number or an integer string ("3" gives 3, "3.0" gives null); objects, arrays
     * and missing keys give null.
     */
    private fun intField(o: JsonObject, key: String): Int? {
        val e = o.get(key) ?: return null
        if (!e.isJsonPrimitive) return null
        val p = e.asJsonPrimitive
        return when {
            p.isNumber -> p.asInt
            p.isString -> p.asString.toIntOrNull()
            else -> null
        }
    }

    /** 从 JSON 中取出积星/兑换列表（多字段名兼容）。 */
    private fun extractItemsArray(root: JsonObject): JsonArray? {
        // Search order: records, list, data as an array, data.records, data.list; the first array
        // found wins, and null means none matched.
        root.get("records")?.takeIf { it.isJsonArray }?.let { return it.asJsonArray }
        root.get("list")?.takeIf { it.isJsonArray }?.let { return it.asJsonArray }
        // A data value that is neither an array nor an object falls through to the null return.
        root.get("data")?.let { d ->
            when {
                d.isJsonArray -> return d.asJsonArray
                d.isJsonObject -> {
                    val obj = d.asJsonObject
                    obj.get("records")?.takeIf { it.isJsonArray }?.let { return it.asJsonArray }
                    obj.get("list")?.takeIf { it.isJsonArray }?.let { return it.asJsonArray }
                }
                else -> { }
            }
        }
        return null
    }

    /**
     * Tried in order; the first key holding a usable integer decides the amount.
     */
    private val starRecordAmountKeys = arrayOf(
        "starChange", "changeStar", "starNum", "starCount", "star", "amount", "num", "quantity", "score"
    )

    /**
     * Redemption amounts are read as magnitudes; parseExchangeRecordItems applies the sign.
     */
    private val exchangeStarAmountKeys = arrayOf(
        "star", "starNum", "starCount", "amount", "num", "useStar", "costStar", "quantity"
    )

    /**
     * Numbers are truncated toward zero (2.9 gives 2, -2.9 gives -2). Strings are trimmed and must
     * be plain integers, so "5.0" is skipped and the next key is tried. Returns 0 when no key
     * yields a value.
     */
    private fun parseStarAmount(obj: JsonObject, keys: Array<String>): Int {
        for (k in keys) {
            val e = obj.get(k) ?: continue
            if (!e.isJsonPrimitive) continue
            val p = e.asJsonPrimitive
            val v = when {
                p.isNumber -> p.asDouble.toInt()
                p.isString -> p.asString.trim().toIntOrNull()
                else -> null
            }
            if (v != null) return v
        }
        return 0
    }

    /**
     * Returns the display text and the sort millis, taken from the first key holding a non-empty
     * string or a number. An empty string moves on to the next key, and no match gives ("", 0). An
     * unparseable string still returns its raw text, with 0 millis.
     */
    private fun parseRecordTime(obj: JsonObject): Pair<String, Long> {
        val keys = arrayOf(
            "createTime", "time", "recordTime", "gmtCreate", "gmtModified",
            "updateTime", "create_time", "record_time"
        )
        for (k in keys) {
            val e = obj.get(k) ?: continue
            if (!e.isJsonPrimitive) continue
            val p = e.asJsonPrimitive
            if (p.isString) {
                val raw = p.asString.trim()
                if (raw.isNotEmpty()) {
                    val millis = parseTimeStringToMillis(raw)
                    return Pair(formatTimeForDisplay(raw, millis), millis)
                }
            } else if (p.isNumber) {
                // Numeric timestamps may be in seconds or milliseconds; normalizeEpochMillis
                // decides which.
                val n = p.asLong
                val millis = normalizeEpochMillis(n)
                // Non-positive values keep their raw digits as the display text, so 0 shows as
                // "0".
                val disp = if (millis > 0L) {
                    try {
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis))
                    } catch (_: Exception) {
                        n.toString()
                    }
                } else {
                    n.toString()
                }
                return Pair(disp, millis)
            }
        }
        return Pair("", 0L)
    }

    /** 秒或毫秒 → 毫秒时间戳 */
    private fun normalizeEpochMillis(n: Long): Long = when {
        n <= 0L -> 0L
        n < 1_000_000_000_000L -> n * 1000L
        else -> n
    }

    /**
     * An all-digit string takes the epoch path; digits too long for a Long give 0 through
     * toLongOrNull.
     */
    private fun parseTimeStringToMillis(raw: String): Long {
        if (raw.isBlank()) return 0L
        if (raw.all { it.isDigit() }) {
            val n = raw.toLongOrNull() ?: return 0L
            return normalizeEpochMillis(n)
        }
        // SimpleDateFormat.parse(String) need not consume the whole input, so longer patterns come
        // first; otherwise "yyyy-MM-dd HH:mm" would match a string with seconds and drop them.
        val patterns = arrayOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm"
        )
        for (p in patterns) {
            try {
                val sdf = SimpleDateFormat(p, Locale.US)
                // For XXX patterns the offset in the text decides the instant; for the literal 'Z'
                // pattern the UTC zone supplies it. All other patterns parse in the device's
                // default zone.
                if (p.endsWith("'Z'") || p.endsWith("XXX")) {
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                }
                // A failed parse throws, and the catch below moves on to the next pattern.
                val d = sdf.parse(raw) ?: continue
                return d.time
            } catch (_: Exception) { /* try next */ }
        }
        return 0L
    }

    /**
     * When parsing succeeded, shows the instant in local time as yyyy-MM-dd HH:mm:ss. Otherwise it
     * shows the raw text with every T replaced by a space and everything from the first dot
     * removed.
     */
    private fun formatTimeForDisplay(raw: String, millisIfParsed: Long): String {
        var display = raw.replace("T", " ")
        if (display.contains(".")) display = display.substringBefore(".")
        return if (millisIfParsed > 0L) {
            try {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millisIfParsed))
            } catch (_: Exception) {
                display
            }
        } else {
            display
        }
    }

    /** duration 规范为秒：过大的值视为毫秒 */
    private fun normalizeDurationToSeconds(value: Long): Int {
        // Values above 10,000,000 are taken as milliseconds: 20_000_000 becomes 20000 seconds.
        // 3_600_000 is below the threshold, so it stays 3,600,000 seconds.
        if (value <= 0L) return 0
        return if (value > 10_000_000L) (value / 1000L).toInt().coerceAtLeast(0)
        else value.toInt().coerceIn(0, Int.MAX_VALUE)
    }

    /**
     * Seconds are dropped and minutes are always appended. Example: 90061 splits into 1 day
     * (86400), then 3661 remains, giving 1 hour and 1 minute.
     */
    private fun formatDurationSeconds(totalSeconds: Int): String {
        if (totalSeconds <= 0) return "0分钟"
        val days = totalSeconds / 86400
        val hours = (totalSeconds % 86400) / 3600
        val minutes = (totalSeconds % 3600) / 60
        return buildString {
            if (days > 0) append("${days}天")
            if (hours > 0) append("${hours}小时")
            append("${minutes}分钟")
        }
    }

    /**
     * Example: 1500 gives 1 day (1440), 1 hour and 0 minutes; zero days or hours are omitted, but
     * minutes always appear.
     */
    private fun formatDurationMinutes(totalMinutes: Int): String {
        val effectiveMinutes = totalMinutes
        if (effectiveMinutes <= 0) return "0分钟"

        val days = effectiveMinutes / (24 * 60)
        val hours = (effectiveMinutes % (24 * 60)) / 60
        val mins = effectiveMinutes % 60

        return buildString {
            if (days > 0) append("${days}天")
            if (hours > 0) append("${hours}小时")
            append("${mins}分钟")
        }
    }
    
    /**
     * Locates the item array like parseStarRecordItems. Any exception is logged and ends parsing,
     * returning the items added before it.
     */
    private fun parseExchangeRecordItems(decryptedJson: String): List<StarRecordItem> {
        val list = mutableListOf<StarRecordItem>()
        try {
            val rootEl = Gson().fromJson(decryptedJson, JsonElement::class.java)
            var arr = if (rootEl != null && rootEl.isJsonObject) extractItemsArray(rootEl.asJsonObject) else null
            if (arr == null) {
                try {
                    // Reached when the root is a bare array, or an object without a known array;
                    // in the second case this parse throws and arr stays null, giving an empty
                    // list.
                    arr = Gson().fromJson(decryptedJson, JsonArray::class.java)
                } catch (_: Exception) {
                    arr = null
                }
            }
            arr?.forEach { el ->
                if (!el.isJsonObject) return@forEach
                val obj = el.asJsonObject
                // durationStr wins over durationText; a numeric primitive here yields its text
                // form.
                val durationStrScalar = obj.get("durationStr")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
                val durationTextScalar = obj.get("durationText")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
                val durStrFromStr = durationStrScalar?.asString ?: durationTextScalar?.asString
                val durationScalar = obj.get("duration")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
                // A numeric duration, or a numeric string, is normalised to seconds; other strings
                // leave it null.
                val durationSeconds = when {
                    durationScalar == null -> null
                    durationScalar.isNumber -> normalizeDurationToSeconds(durationScalar.asLong)
                    durationScalar.isString -> durationScalar.asString.trim().toLongOrNull()?.let { normalizeDurationToSeconds(it) }
                    else -> null
                }
                val minutes = obj.get("minutes")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p ->
                    when {
                        p.isNumber -> p.asInt
                        p.isString -> p.asString.toIntOrNull()
                        else -> null
                    }
                }
                // Label precedence: explicit duration text, then duration in seconds, then
                // minutes, then a non-numeric duration string, then the fixed fallback label.
                val typeStr = when {
                    !durStrFromStr.isNullOrEmpty() -> durStrFromStr
                    durationSeconds != null -> formatDurationSeconds(durationSeconds)
                    minutes != null -> formatDurationMinutes(minutes)
                    // Only reached for a duration string that failed to parse as a number, because
                    // a numeric one has already set durationSeconds.
                    durationScalar != null && durationScalar.isString -> durationScalar.asString
                    else -> "兑换"
                }
                val (timeStr, sortMs) = parseRecordTime(obj)
                var starAmount = parseStarAmount(obj, exchangeStarAmountKeys)
                // Redemptions always display as spent: 30 becomes -30, while -30 and 0 stay as
                // they are.
                if (starAmount > 0) starAmount = -starAmount
                list.add(
                    StarRecordItem(
                        type = typeStr,
                        time = timeStr,
                        amount = starAmount,
                        isRedeem = true,
                        sortTimeMillis = sortMs
                    )
                )
            }
        } catch (e: Exception) {
            LogCollector.addLog("StarRecord", "解析兑换记录异常: ${e.message}", LogCollector.LogLevel.ERROR)
            e.printStackTrace()
        }
        return list
    }
    
    // type 数字 -> 展示名称
    private fun typeCodeToLabel(typeCode: Int): String = when (typeCode) {
        1 -> "发布半径"
        2 -> "点赞"
        3 -> "评论"
        4 -> "组局"
        5 -> "系统奖励"
        6 -> "兑换"
        7 -> "取消半径"
        8 -> "取消点赞"
        9 -> "取消评论"
        10 -> "取消组局"
        else -> "其他"
    }
    
    /**
     * A type code takes precedence for the label. Otherwise the first present field among remark,
     * description and name is used, and a null or empty result falls back to the unknown label.
     */
    private fun parseStarRecordItems(decryptedJson: String): List<StarRecordItem> {
        val list = mutableListOf<StarRecordItem>()
        try {
            val rootEl = Gson().fromJson(decryptedJson, JsonElement::class.java)
            var arr = if (rootEl != null && rootEl.isJsonObject) extractItemsArray(rootEl.asJsonObject) else null
            if (arr == null) {
                try {
                    arr = Gson().fromJson(decryptedJson, JsonArray::class.java)
                } catch (_: Exception) {
                    arr = null
                }
            }
            arr?.forEach { el ->
                if (!el.isJsonObject) return@forEach
                val obj = el.asJsonObject
                // A type string that is not numeric makes asInt throw; the outer catch then stops
                // parsing this page and returns the items gathered so far.
                val typeCode = obj.get("type")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                var rawName = obj.get("remark")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                // Consulted only when remark is absent or non-primitive; an empty remark still
                // stops the search.
                if (rawName == null) rawName = obj.get("description")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                if (rawName == null) rawName = obj.get("name")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                val typeStr = if (typeCode != null) typeCodeToLabel(typeCode) else if (rawName.isNullOrEmpty()) "未知" else rawName
                val (timeStr, sortMs) = parseRecordTime(obj)
                val amount = parseStarAmount(obj, starRecordAmountKeys)
                // Marked as a redemption when the amount is negative, the type code is 6, or the
                // label contains the redemption word.
                val isRedeem = amount < 0 || typeCode == 6 || typeStr.contains("兑换")
                list.add(
                    StarRecordItem(
                        type = typeStr,
                        time = timeStr,
                        amount = amount,
                        isRedeem = isRedeem,
                        sortTimeMillis = sortMs
                    )
                )
            }
        } catch (e: Exception) {
            LogCollector.addLog("StarRecord", "解析积星记录异常: ${e.message}", LogCollector.LogLevel.ERROR)
            e.printStackTrace()
        }
        return list
    }
    
    /**
     * amount is signed, so negative means stars spent; time is the display text from
     * parseRecordTime.
     */
    data class StarRecordItem(
        val type: String,
        val time: String,
        val amount: Int,
        val isRedeem: Boolean,
        /** 毫秒时间戳，用于跨多页合并后降序；0 表示未知 */
        val sortTimeMillis: Long = 0L
    )
    
    /**
     * Inner class so that bind can call the activity's getColor.
     */
    inner class StarRecordAdapter : RecyclerView.Adapter<StarRecordAdapter.ViewHolder>() {
        private val items = mutableListOf<StarRecordItem>()
        
        /**
         * Copies into its own list, so later reassignment of the activity's fields does not affect
         * what is shown until setItems runs again; a full redraw follows.
         */
        fun setItems(newItems: List<StarRecordItem>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding = ItemStarRecordBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return ViewHolder(binding)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }
        
        override fun getItemCount() = items.size
        
        inner class ViewHolder(private val b: ItemStarRecordBinding) : RecyclerView.ViewHolder(b.root) {
            fun bind(item: StarRecordItem) {
                b.tvRecordType.text = item.type
                b.tvRecordTime.text = item.time
                // Non-negative amounts get an explicit plus (0 shows as "+0"); negative values
                // keep their own minus sign.
                b.tvRecordAmount.text = if (item.amount >= 0) "+${item.amount}" else item.amount.toString()
                
                // 设置金色显示
                b.tvRecordAmount.setTextColor(getColor(R.color.membership_star_gold))
            }
        }
    }
}
