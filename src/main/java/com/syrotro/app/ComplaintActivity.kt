/*
 * Lets a user report another user: it loads complaint reasons from ApiService, lists them through
 * ComplaintOptionAdapter and submits the chosen reason together with the target user id. onCreate
 * wires the views, ties the confirm button to the notice checkbox, then starts the reasons
 * request. Both requests run on Dispatchers.IO inside lifecycleScope, and their results are
 * handled back on the main thread. Responses arrive as decrypted JSON in varying shapes, so the
 * parsing helpers try several wrappers and key names and fall back to empty values instead of
 * throwing. On success it opens ComplaintSuccessActivity with the feedback number and finishes.
 */
package com.syrotro.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LegalDocuments
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 投诉举报
 */
class ComplaintActivity : AppCompatActivity() {

    /**
     * Callers building the Intent use these extra keys; the token key is passed to
     * SessionTokenResolver rather than read here directly.
     */
    companion object {
        const val EXTRA_TARGET_USER_ID = "target_user_id"
        const val EXTRA_ACCESS_TOKEN = "access_token"
        /** submitFeedback 接口 type 固定为 1（用户投诉） */
        private const val COMPLAINT_TYPE_USER = 1
    }

    /**
     * Read once on first access; it is -1 when the caller passed no id, which submitFeedback
     * rejects through its <= 0 check.
     */
    private val targetUserId: Int by lazy { intent.getIntExtra(EXTRA_TARGET_USER_ID, -1) }

    /**
     * This is a getter with no backing field, so the token is resolved again on every request
     * instead of being cached.
     */
    private val accessToken: String
        get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    private lateinit var rvOptions: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var cbNotice: CheckBox
    private lateinit var btnConfirm: Button

    /**
     * The adapter keeps the selection itself (read as optionAdapter.selected on confirm); this
     * callback only logs each pick.
     */
    private val optionAdapter = ComplaintOptionAdapter { selected ->
        LogCollector.addLog(
            "Complaint",
            "选择投诉原因 id=${selected.id}, text=${selected.text}",
            LogCollector.LogLevel.INFO
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<TextView>(R.id.tvComplaintNotice).setOnClickListener {
            LegalDocuments.openInBrowser(this, "https://app.example/docs/complaint.html")
        }

        cbNotice = findViewById(R.id.cbNotice)
        btnConfirm = findViewById(R.id.btnConfirmComplaint)
        rvOptions = findViewById(R.id.rvComplaintOptions)
        tvEmpty = findViewById(R.id.tvEmptyTip)

        rvOptions.layoutManager = LinearLayoutManager(this)
        rvOptions.adapter = optionAdapter

        // Any toggle of the notice checkbox re-evaluates the confirm button.
        cbNotice.setOnCheckedChangeListener { _, _ -> refreshConfirmButtonState() }

        btnConfirm.setOnClickListener {
            // Nothing is sent unless the notice is accepted; with no reason selected, a toast is
            // shown instead.
            if (!cbNotice.isChecked) return@setOnClickListener
            val selected = optionAdapter.selected ?: run {
                Toast.makeText(this, "请选择投诉原因", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            submitFeedback(selected)
        }

        // The listener fires only on changes, so the initial button state is applied once here.
        refreshConfirmButtonState()
        fetchComplaintOptions()
    }

    private fun refreshConfirmButtonState() {
        val on = cbNotice.isChecked
        btnConfirm.isEnabled = on
        // A disabled button is also dimmed to 55% opacity.
        btnConfirm.alpha = if (on) 1f else 0.55f
    }

    private fun fetchComplaintOptions() {
        lifecycleScope.launch {
            LogCollector.addLog("Complaint", "请求 complaintOptionsList，targetUserId=$targetUserId", LogCollector.LogLevel.INFO)
            val result = withContext(Dispatchers.IO) {
                ApiService.requestComplaintOptionsList(accessToken)
            }
            // A negative code or an empty body counts as failure: the empty tip is shown and the
            // adapter keeps whatever it already held.
            if (result.code < 0 || result.decryptedData.isEmpty()) {
                tvEmpty.visibility = View.VISIBLE
                Toast.makeText(this@ComplaintActivity, "加载投诉原因失败: ${result.message}", Toast.LENGTH_SHORT).show()
                LogCollector.addLog(
                    "Complaint",
                    "complaintOptionsList 失败 code=${result.code}, msg=${result.message}",
                    LogCollector.LogLevel.WARN
                )
                return@launch
            }
            // Parse errors give an empty list, so a malformed body shows the empty tip without a
            // failure toast.
            val list = parseComplaintOptions(result.decryptedData)
            optionAdapter.submit(list)
            tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            LogCollector.addLog(
                "Complaint",
                "complaintOptionsList 成功，数量=${list.size}",
                LogCollector.LogLevel.SUCCESS
            )
        }
    }

    private fun submitFeedback(selected: ComplaintOption) {
        // Option ids are kept as strings from JSON; "12" becomes 12, while "abc" stops here with a
        // toast before any network call.
        val optionsId = selected.id.toIntOrNull()
        if (optionsId == null) {
            Toast.makeText(this, "投诉选项ID无效", Toast.LENGTH_SHORT).show()
            LogCollector.addLog("Complaint", "提交失败：optionsId 非数字 id=${selected.id}", LogCollector.LogLevel.ERROR)
            return
        }
        // The target id must be positive; the missing-extra default of -1 and any 0 are rejected.
        if (targetUserId <= 0) {
            Toast.makeText(this, "被投诉用户ID无效", Toast.LENGTH_SHORT).show()
            LogCollector.addLog("Complaint", "提交失败：reportedUserId 无效 targetUserId=$targetUserId", LogCollector.LogLevel.ERROR)
            return
        }

        lifecycleScope.launch {
            // While the request runs, the list, checkbox and button are disabled, so the same
            // complaint cannot be submitted twice.
            setSubmitLoading(true)
            val result = withContext(Dispatchers.IO) {
                ApiService.requestSubmitFeedback(
                    optionsId,
                    targetUserId,
                    COMPLAINT_TYPE_USER,
                    accessToken
                )
            }
            // Loading is reset before branching, so the user can retry after a failure.
            setSubmitLoading(false)
            // Any non-negative code is success, the same threshold used for the options request.
            if (result.code >= 0) {
                // This can be an empty string when no number is found; it is still passed under
                // "feedback_no".
                val feedbackNo = parseFeedbackNo(result.decryptedData)
                LogCollector.addLog(
                    "Complaint",
                    "submitFeedback 成功 code=${result.code}, msg=${result.message}, feedbackNo=$feedbackNo, optionsId=$optionsId, reportedUserId=$targetUserId, type=$COMPLAINT_TYPE_USER",
                    LogCollector.LogLevel.SUCCESS
                )
                startActivity(
                    Intent(this@ComplaintActivity, ComplaintSuccessActivity::class.java).apply {
                        putExtra("feedback_no", feedbackNo)
                    }
                )
                finish()
            } else {
                LogCollector.addLog(
                    "Complaint",
                    "submitFeedback 失败 code=${result.code}, msg=${result.message}",
                    LogCollector.LogLevel.WARN
                )
                Toast.makeText(this@ComplaintActivity, "投诉提交失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setSubmitLoading(loading: Boolean) {
        // When loading ends, the button is re-enabled only if the notice is still checked; alpha
        // is not updated here.
        btnConfirm.isEnabled = !loading && cbNotice.isChecked
        btnConfirm.text = if (loading) "提交中..." else "确认投诉"
        rvOptions.isEnabled = !loading
        cbNotice.isEnabled = !loading
    }

    /** 从解密后响应体取出 feedbackNo（兼容多种 JSON 形态） */
    private fun parseFeedbackNo(decryptedJson: String): String {
        // Lookup order: a bare primitive, then the top-level keys feedbackNo, feedbackNumber,
        // feedbackCode and no, then data as a primitive, then the same keys inside a data object;
        // {"data":{"no":" A1 "}} gives "A1".
        if (decryptedJson.isBlank()) return ""
        return try {
            val root = Gson().fromJson(decryptedJson, JsonElement::class.java)
            when {
                root.isJsonPrimitive -> root.asString.trim()
                root.isJsonObject -> {
                    val o = root.asJsonObject
                    str(o, "feedbackNo")
                        ?: str(o, "feedbackNumber")
                        ?: str(o, "feedbackCode")
                        ?: str(o, "no")
                        ?: o.get("data")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
                        ?: o.get("data")?.takeIf { it.isJsonObject }?.asJsonObject?.let { d ->
                            str(d, "feedbackNo") ?: str(d, "feedbackNumber") ?: str(d, "feedbackCode") ?: str(d, "no")
                        }
                        ?: ""
                }
                else -> ""
            }
        } catch (_: Exception) {
            // If Gson throws, the raw body is returned with whitespace and surrounding double
            // quotes trimmed off.
            decryptedJson.trim().trim('"')
        }
    }

    private fun parseComplaintOptions(decryptedJson: String): List<ComplaintOption> {
        return try {
            val root = Gson().fromJson(decryptedJson, JsonElement::class.java)
            val arr = pickArray(root)
            // Elements missing an id or text are dropped by mapNotNull rather than failing the
            // whole list.
            arr.mapNotNull { el -> parseOption(el) }
        } catch (e: Exception) {
            LogCollector.addLog("Complaint", "解析投诉原因异常: ${e.message}", LogCollector.LogLevel.ERROR)
            emptyList()
        }
    }

    /**
     * Search order: the root as an array, data as an array, then records/list/rows/items inside a
     * data object, then the same keys on the root, and otherwise an empty array;
     * {"data":{"rows":[…]}} returns rows.
     */
    private fun pickArray(rootEl: JsonElement): JsonArray {
        if (rootEl.isJsonArray) return rootEl.asJsonArray
        if (!rootEl.isJsonObject) return JsonArray()
        val root = rootEl.asJsonObject
        if (root.has("data")) {
            val d = root.get("data")
            if (d.isJsonArray) return d.asJsonArray
            if (d.isJsonObject) {
                val o = d.asJsonObject
                for (k in listOf("records", "list", "rows", "items")) {
                    if (o.has(k) && o.get(k).isJsonArray) return o.getAsJsonArray(k)
                }
            }
        }
        for (k in listOf("records", "list", "rows", "items")) {
            if (root.has(k) && root.get(k).isJsonArray) return root.getAsJsonArray(k)
        }
        return JsonArray()
    }

    /**
     * The first non-empty id key and text key win; {"optionId":3,"name":"Spam"} gives id "3" and
     * text "Spam", since numbers are read through asString.
     */
    private fun parseOption(el: JsonElement): ComplaintOption? {
        if (!el.isJsonObject) return null
        val o = el.asJsonObject
        val id = str(o, "id")
            ?: str(o, "optionId")
            ?: str(o, "complaintId")
            ?: str(o, "reasonId")
            ?: return null
        val text = str(o, "content")
            ?: str(o, "name")
            ?: str(o, "title")
            ?: str(o, "reason")
            ?: str(o, "complaintReason")
            ?: return null
        return ComplaintOption(id = id, text = text)
    }

    /**
     * Returns null for a missing key, a JSON null, an object, an array or a blank string, so each
     * elvis chain moves on to the next key.
     */
    private fun str(obj: JsonObject, key: String): String? {
        if (!obj.has(key)) return null
        val e = obj.get(key) ?: return null
        if (!e.isJsonPrimitive) return null
        return try {
            e.asString?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }
}
