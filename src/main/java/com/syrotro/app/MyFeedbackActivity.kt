/*
 * Shows the signed-in user's own feedback submissions in a list. onCreate wires the back button,
 * the RecyclerView and its adapter, then calls fetchMyFeedback once; that call requests page 1
 * with 20 entries on the IO dispatcher and handles the reply back on the main thread. A successful
 * payload goes through parseMyFeedback: pickArray finds the list inside whichever envelope shape
 * arrived, and parseItem maps each entry using the str/intVal helpers and fallback key chains. The
 * resulting list replaces the adapter contents, and the empty and no-more tips are toggled from
 * its size.
 */
package com.syrotro.app

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyFeedbackActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ACCESS_TOKEN = "access_token"
    }

    /**
     * Resolved again on every read, so the value is taken at request time inside the IO block
     * rather than cached at creation.
     */
    private val accessToken: String
        get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    private lateinit var rvList: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var tvNoMore: TextView

    private val adapter = MyFeedbackAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_feedback)

        val btnBack: ImageView = findViewById(R.id.btnBack)
        btnBack.setOnClickListener { finish() }

        rvList = findViewById(R.id.rvMyFeedback)
        tvEmpty = findViewById(R.id.tvEmptyTip)
        tvNoMore = findViewById(R.id.tvNoMore)

        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = adapter

        // Runs on every onCreate, so a recreated activity fetches again.
        fetchMyFeedback()
    }

    private fun fetchMyFeedback() {
        // lifecycleScope cancels this coroutine when the activity is destroyed, so the view
        // updates after the request do not run on a dead activity.
        lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) {
                // 第 1 页，每页 20 条
                ApiService.requestMyFeedback(
                    20,
                    1,
                    accessToken
                )
            }

            // Success needs both a non-negative code and a non-empty payload; code 0 with an empty
            // string still takes the failure branch.
            if (res.code >= 0 && res.decryptedData.isNotEmpty()) {
                val list = parseMyFeedback(res.decryptedData)
                adapter.submit(list)
                tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                // Only page 1 is ever requested, so the no-more tip appears whenever at least one
                // item exists.
                tvNoMore.visibility = if (list.isNotEmpty()) View.VISIBLE else View.GONE
                LogCollector.addLog("MyFeedback", "myFeedback 成功，数量=${list.size}", LogCollector.LogLevel.SUCCESS)
            } else {
                Toast.makeText(this@MyFeedbackActivity, "获取我的投诉失败: ${res.message}", Toast.LENGTH_SHORT).show()
                tvEmpty.visibility = View.VISIBLE
                tvNoMore.visibility = View.GONE
                LogCollector.addLog("MyFeedback", "myFeedback 失败 code=${res.code}, msg=${res.message}", LogCollector.LogLevel.WARN)
            }
        }
    }

    private fun parseMyFeedback(decryptedJson: String): List<MyFeedbackItem> {
        // Any parse exception is logged and turned into an empty list, so malformed JSON shows the
        // empty tip and is still logged as success with count 0.
        return try {
            val rootEl = Gson().fromJson(decryptedJson, JsonElement::class.java)
            val arr = pickArray(rootEl)
            arr.mapNotNull { parseItem(it) }
        } catch (e: Exception) {
            LogCollector.addLog("MyFeedback", "解析 myFeedback 异常: ${e.message}", LogCollector.LogLevel.ERROR)
            emptyList()
        }
    }

    /**
     * A top-level array is used as is. For an object, the keys are tried in order and the first
     * one holding an array wins; for {"data":{"records":[…]}} the top-level "data" is not an
     * array, so the nested pass returns records. Anything else yields an empty array.
     */
    private fun pickArray(rootEl: JsonElement): JsonArray {
        if (rootEl.isJsonArray) return rootEl.asJsonArray
        if (!rootEl.isJsonObject) return JsonArray()
        val obj = rootEl.asJsonObject

        val candidateKeys = listOf("records", "list", "rows", "items", "data")
        for (k in candidateKeys) {
            if (obj.has(k) && obj.get(k).isJsonArray) return obj.getAsJsonArray(k)
        }
        if (obj.has("data") && obj.get("data").isJsonObject) {
            val dataObj = obj.getAsJsonObject("data")
            val nestedKeys = listOf("records", "list", "rows", "items")
            for (k in nestedKeys) {
                if (dataObj.has(k) && dataObj.get(k).isJsonArray) return dataObj.getAsJsonArray(k)
            }
        }
        return JsonArray()
    }

    private fun parseItem(el: JsonElement): MyFeedbackItem? {
        if (!el.isJsonObject) return null
        val obj = el.asJsonObject

        // Each field takes the first key with a non-blank string value and falls back to an empty
        // string.
        val reportedName = str(obj, "reportedName")
            ?: str(obj, "reportedUserName")
            ?: str(obj, "reportedNickname")
            ?: str(obj, "nickname")
            ?: ""

        val reason = str(obj, "reason")
            ?: str(obj, "optionsTitle")
            ?: str(obj, "optionTitle")
            ?: str(obj, "title")
            ?: ""

        val time = str(obj, "feedbackTime")
            ?: str(obj, "createTime")
            ?: ""

        val no = str(obj, "feedbackNo")
            ?: str(obj, "feedbackNumber")
            ?: str(obj, "feedbackCode")
            ?: str(obj, "no")
            ?: ""

        // 状态文本兼容：优先取文本字段，否则按 status 数字映射
        val status = str(obj, "statusText")
            ?: str(obj, "statusName")
            ?: str(obj, "processStatusName")
            ?: str(obj, "processStatus")
            ?: run {
                // A missing, non-numeric or unknown status gets the same label as 1.
                val v = intVal(obj, "status")
                when (v) {
                    1 -> "处理中"
                    2 -> "已处理"
                    3 -> "已驳回"
                    else -> "处理中"
                }
            }

        val type = str(obj, "typeText")
            ?: run {
                // Same fallback as status: a missing or unknown type gets the label for 1.
                val v = intVal(obj, "type")
                when (v) {
                    1 -> "用户投诉"
                    2 -> "动态投诉"
                    3 -> "组局投诉"
                    else -> "用户投诉"
                }
            }

        return MyFeedbackItem(
            typeText = type,
            reportedName = reportedName,
            reason = reason,
            feedbackTime = time,
            feedbackNo = no,
            statusText = status
        )
    }

    /**
     * Only primitives count. Values are trimmed, and blank ones become null so the caller's
     * fallback chain moves on. A number comes back as text, e.g. 12 gives "12".
     */
    private fun str(obj: JsonObject, key: String): String? {
        if (!obj.has(key)) return null
        val el = obj.get(key) ?: return null
        if (!el.isJsonPrimitive) return null
        return try { el.asString?.trim()?.takeIf { it.isNotEmpty() } } catch (_: Exception) { null }
    }

    /**
     * Numbers go through asInt. Strings are parsed strictly, so "2" gives 2 and "2.0" gives null.
     * Objects, arrays and JSON null give null.
     */
    private fun intVal(obj: JsonObject, key: String): Int? {
        if (!obj.has(key)) return null
        val el = obj.get(key) ?: return null
        if (!el.isJsonPrimitive) return null
        return try {
            if (el.asJsonPrimitive.isNumber) el.asInt else el.asString.toIntOrNull()
        } catch (_: Exception) { null }
    }
}
