/*
 * Shows the devices that have logged in to the account. onCreate wires the back button and the
 * RecyclerView to the adapter, then starts fetchDeviceList. That method checks for a token and
 * calls ApiService.requestDeviceList on the IO dispatcher. Back on the main thread it parses the
 * decrypted JSON into DeviceRecord rows and hands them to the adapter. parseDeviceList accepts
 * several response shapes and alternate field names, read through textOf, and turns any parse
 * failure into an empty list.
 */
package com.syrotro.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginDeviceHistoryActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_ACCESS_TOKEN = "access_token"
    }

    /**
     * Created with the activity so onCreate can attach it before any data arrives; setItems later
     * swaps in the fetched rows.
     */
    private val adapter = DeviceRecordAdapter()

    private fun getAccessToken(): String? = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_device_history)

        findViewById<View>(R.id.btnBack).setOnClickListener {
            finish()
        }

        val rv = findViewById<RecyclerView>(R.id.rvDeviceRecords)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        // Runs once per onCreate, so a recreated activity requests the list again.
        fetchDeviceList()
    }

    private fun fetchDeviceList() {
        val token = getAccessToken()
        // A null or empty token shows a toast and sends no request, leaving the list empty.
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        // lifecycleScope cancels this coroutine when the activity is destroyed, so the toast and
        // adapter are not touched after that.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiService.requestDeviceList(20, 1, getAccessToken())
            }
            LogCollector.addLog("LoginDeviceHistory", "deviceList 返回 code=${result.code}, decryptedData长度=${result.decryptedData.length}", LogCollector.LogLevel.INFO)
            // Any negative code is a failure, and a blank message falls back to the default text;
            // zero or positive codes go on to parsing.
            if (result.code < 0) {
                val msg = result.message
                Toast.makeText(this@LoginDeviceHistoryActivity, msg.ifBlank { "获取登录设备列表失败" }, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // An empty payload yields an empty list, which clears any rows already shown.
            val items = if (result.decryptedData.isNotEmpty()) parseDeviceList(result.decryptedData) else emptyList()
            adapter.setItems(items)
        }
    }

    private fun parseDeviceList(decryptedJson: String): List<DeviceRecord> {
        return try {
            // A JSON object read as JsonArray throws, and the inner catch turns that into null so
            // the object branch below runs.
            val root = try {
                Gson().fromJson(decryptedJson, JsonArray::class.java)
            } catch (e: Exception) { null }

            // The records may be a bare array or nested under one of several keys
            val arr = if (root != null) root
            else {
                // Keys are tried in order and the first array wins; for {"data":{"records":[...]}}
                // only the last alternative matches. If none match, arr is null and the result is
                // empty.
                val obj = Gson().fromJson(decryptedJson, JsonObject::class.java)
                obj.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: obj.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: obj.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: obj.get("rows")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: obj.get("data")?.takeIf { it.isJsonObject }?.asJsonObject?.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
            }

            if (arr != null) {
                // Elements that are not objects, or that have no usable device name, are dropped.
                arr.mapNotNull { elem ->
                    if (!elem.isJsonObject) return@mapNotNull null
                    val obj = elem.asJsonObject
                    val deviceName = obj.textOf("deviceName", "model", "deviceModel", "phoneModel", "equipmentName")
                    if (deviceName.isBlank()) return@mapNotNull null
                    // Every "T" in the value is replaced by a space, not only the date-time
                    // separator.
                    val loginTime = obj.textOf("createTime", "loginTime", "lastLoginTime", "time").replace("T", " ")
                    val location = obj.textOf("ipAddressOnline", "location", "area", "province", "city", "address", "ip")
                    val type = obj.textOf("type")
                    val deviceCode = obj.textOf("deviceCode")
                    DeviceRecord(deviceName, loginTime, location, type, deviceCode)
                }
            } else emptyList()
        } catch (e: Exception) {
            // Malformed JSON or a non-object root ends up here and yields an empty list instead of
            // crashing the screen.
            LogCollector.addLog("LoginDeviceHistory", "解析设备列表异常: ${e.message}", LogCollector.LogLevel.ERROR)
            emptyList()
        }
    }

    /**
     * Returns the first key whose value is a JSON primitive that is not blank and not the text
     * "null", else "". For {"deviceName":"","model":"X"} it skips the blank name and returns "X";
     * numbers come back as their string form.
     */
    private fun JsonObject.textOf(vararg keys: String): String {
        for (k in keys) {
            val v = get(k)
            if (v != null && v.isJsonPrimitive) {
                val s = v.asString
                if (s.isNotBlank() && s != "null") return s
            }
        }
        return ""
    }

    data class DeviceRecord(
        val deviceName: String,
        val loginTime: String,
        val location: String,
        val type: String = "",
        val deviceCode: String = ""
    )

    inner class DeviceRecordAdapter :
        RecyclerView.Adapter<DeviceRecordAdapter.VH>() {

        private val items = mutableListOf<DeviceRecord>()

        /**
         * Replaces the whole list and redraws every row, because no per-item change is computed.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun setItems(newItems: List<DeviceRecord>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_login_device_record, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        inner class VH(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            private val tvDeviceName: TextView =
                itemView.findViewById(R.id.tvDeviceName)
            private val tvMeta: TextView =
                itemView.findViewById(R.id.tvMeta)
            fun bind(item: DeviceRecord) {
                tvDeviceName.text = item.deviceName
                // Blank parts are filtered out so no stray separator appears; when both exist they
                // are joined with three spaces.
                tvMeta.text = listOf(item.loginTime, item.location)
                    .filter { it.isNotBlank() }
                    .joinToString("   ")
            }
        }
    }
}
