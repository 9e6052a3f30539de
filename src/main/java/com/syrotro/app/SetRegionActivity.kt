/*
 * Lets the user pick a region and returns the choice to the caller. It shows a country list loaded
 * through ApiService, with a fallback list when nothing comes back. Tapping 中国 opens a bottom
 * sheet of provinces, and picking a province opens a second sheet of its cities or areas. The
 * dialog callbacks write the chosen codes and names into the selected* fields. buildRegionText and
 * onConfirm read those fields, and onConfirm returns them under the same extra keys that onCreate
 * reads. parseRegionList turns each response's decrypted JSON into RegionItem lists.
 */
package com.syrotro.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.databinding.ActivitySetRegionBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SetRegionActivity : AppCompatActivity() {

    /**
     * These keys are used both for the launch Intent read in onCreate and for the result Intent
     * built in onConfirm, so a caller can pass a returned result straight back in as the next
     * launch's input.
     */
    companion object {
        const val EXTRA_CURRENT_REGION = "current_region"
        const val EXTRA_REGION_TEXT = "region_text"
        const val EXTRA_COUNTRY = "country"
        const val EXTRA_COUNTRY_CODE = "country_code"
        const val EXTRA_PROVINCE = "province"
        const val EXTRA_PROVINCE_NAME = "province_name"
        const val EXTRA_AREA = "area"
        const val EXTRA_AREA_NAME = "area_name"
        const val EXTRA_ACCESS_TOKEN = "access_token"
    }

    private lateinit var binding: ActivitySetRegionBinding

    /**
     * Every country row routes here, but onCountryClicked only reacts to the row named 中国.
     */
    private val countryAdapter = RegionAdapter { item ->
        onCountryClicked(item)
    }

    /**
     * Selection state. It starts from these defaults, is overwritten from the launch extras in
     * onCreate and then by the picker callbacks. Each province or area code is updated together
     * with its name.
     */
    private var selectedCountry = 1
    private var selectedCountryCode = "156"
    private var selectedProvinceCode = ""
    private var selectedProvinceName = ""
    private var selectedAreaCode = ""
    private var selectedAreaName = ""

    /**
     * The token is resolved again for every request rather than stored in a field.
     */
    private fun getAccessToken(): String =
        SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetRegionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing country extra gives 1, and a missing or blank country code gives "156".
        // Missing strings become empty, so the later isNotBlank checks treat them as unselected.
        selectedCountry = intent.getIntExtra(EXTRA_COUNTRY, 1)
        selectedCountryCode = intent.getStringExtra(EXTRA_COUNTRY_CODE)?.takeIf { it.isNotBlank() } ?: "156"
        selectedProvinceCode = intent.getStringExtra(EXTRA_PROVINCE) ?: ""
        selectedProvinceName = intent.getStringExtra(EXTRA_PROVINCE_NAME) ?: ""
        selectedAreaCode = intent.getStringExtra(EXTRA_AREA) ?: ""
        selectedAreaName = intent.getStringExtra(EXTRA_AREA_NAME) ?: ""

        val currentRegion = intent.getStringExtra(EXTRA_CURRENT_REGION).orEmpty()
        // An absent or blank current region shows the placeholder 未设置. The label is only refreshed
        // again after an area is picked.
        binding.tvCurrentRegionValue.text = currentRegion.ifBlank { "未设置" }

        binding.btnBack.setOnClickListener { finish() }
        binding.btnConfirm.setOnClickListener { onConfirm() }

        binding.rvCountries.layoutManager = LinearLayoutManager(this)
        binding.rvCountries.adapter = countryAdapter

        // Only the country list loads on start; province and city requests wait for user taps.
        fetchCountryList()
    }

    private fun onConfirm() {
        val text = buildRegionText()
        // If both the province name and the area name are blank, a toast is shown and the screen
        // stays open. Otherwise every field is returned, including blank codes.
        if (text.isBlank()) {
            Toast.makeText(this, "请选择地区", Toast.LENGTH_SHORT).show()
            return
        }
        val data = Intent()
            .putExtra(EXTRA_REGION_TEXT, text)
            .putExtra(EXTRA_COUNTRY, selectedCountry)
            .putExtra(EXTRA_COUNTRY_CODE, selectedCountryCode)
            .putExtra(EXTRA_PROVINCE, selectedProvinceCode)
            .putExtra(EXTRA_PROVINCE_NAME, selectedProvinceName)
            .putExtra(EXTRA_AREA, selectedAreaCode)
            .putExtra(EXTRA_AREA_NAME, selectedAreaName)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * For example, province "A" with area "B" gives "A B", province "A" alone gives "A", and both
     * blank give "", which onConfirm rejects.
     */
    private fun buildRegionText(): String =
        listOf(selectedProvinceName, selectedAreaName)
            .filter { it.isNotBlank() }
            .joinToString(" ")

    private fun onCountryClicked(item: RegionItem) {
        // 点击“中国”进入省市区选择
        if (item.name == "中国") {
            // A blank code on the tapped item keeps the previously held country code.
            selectedCountry = 1
            if (item.code.isNotBlank()) selectedCountryCode = item.code
            fetchProvinceList()
        }
    }

    // ─── 国家列表（接口无数据时 fallback 硬编码）─────────────────────────────
    private fun fetchCountryList() {
        // The request runs on IO, while parsing and the adapter update run back on the main
        // thread. Because the coroutine uses lifecycleScope, it is cancelled if the activity is
        // destroyed.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { ApiService.requestRegionList(2, 1, accessToken = getAccessToken()) }
            // A negative result code or an empty payload is treated the same as an empty parsed
            // list.
            val parsed: List<RegionItem> = if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                parseRegionList(result.decryptedData)
            } else {
                emptyList()
            }
            // Of the four fallback entries, only 中国 has a code. If a non-empty response lacks 中国,
            // it is prepended so that the province path stays reachable.
            val list = if (parsed.isEmpty()) {
                // fallback
                listOf(
                    RegionItem(code = "156", name = "中国"),
                    RegionItem(code = "", name = "安道尔"),
                    RegionItem(code = "", name = "阿联酋"),
                    RegionItem(code = "", name = "阿富汗"),
                )
            } else {
                // 确保有中国
                if (parsed.any { it.name == "中国" }) parsed
                else listOf(RegionItem(code = "156", name = "中国")) + parsed
            }
            countryAdapter.submit(list)
        }
    }

    // ─── 省份列表（parentCode 不传）─────────────────────────────
    private fun fetchProvinceList() {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { ApiService.requestRegionList(1, 1, accessToken = getAccessToken()) }
            val list = if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                parseRegionList(result.decryptedData)
            } else {
                emptyList()
            }
            // When the list is empty, only a toast appears and no sheet opens.
            if (list.isEmpty()) {
                Toast.makeText(this@SetRegionActivity, "省份列表为空", Toast.LENGTH_SHORT).show()
                return@launch
            }
            showRegionPickerDialog(title = "选择省/市", list = list, showArrow = true) { item ->
                if (item.code != selectedProvinceCode || item.name != selectedProvinceName) {
                    selectedAreaCode = ""
                    selectedAreaName = ""
                }
                selectedProvinceCode = item.code
                selectedProvinceName = item.name
                // The province fields are already set here, so if the city request fails,
                // onConfirm can still return the province alone.
                fetchCityListForProvince(item)
            }
        }
    }

    // ─── 城市列表（parentCode = 省份 code）────────────────────────
    private fun fetchCityListForProvince(province: RegionItem) {
        lifecycleScope.launch {
            LogCollector.addLog(
                "SetRegion",
                "请求市/区列表：province=${province.name}, code=${province.code}",
                LogCollector.LogLevel.INFO
            )
            val result = withContext(Dispatchers.IO) {
                // The province code is passed as the parent even when it is blank.
                ApiService.requestRegionList(1, 2, province.code, getAccessToken())
            }
            // Unlike the province fetch, a failure here shows the server message, or a default
            // text when the message is blank. An empty payload is reported separately as an empty
            // list.
            if (result.code < 0) {
                Toast.makeText(this@SetRegionActivity, result.message.ifBlank { "获取城市失败" }, Toast.LENGTH_SHORT).show()
                return@launch
            }
            val list = if (result.decryptedData.isNotEmpty()) parseRegionList(result.decryptedData) else emptyList()
            if (list.isEmpty()) {
                Toast.makeText(this@SetRegionActivity, "城市列表为空", Toast.LENGTH_SHORT).show()
                return@launch
            }
            showRegionPickerDialog(title = "选择市/区", list = list, showArrow = false) { item ->
                selectedAreaCode = item.code
                selectedAreaName = item.name
                // Only an area pick refreshes the label, so a chosen province alone is not shown
                // even though onConfirm would return it.
                binding.tvCurrentRegionValue.text = buildRegionText()
            }
        }
    }

    // ─── 通用 BottomSheet 选择对话框 ─────────────────────────────────────────
    private fun showRegionPickerDialog(
        title: String,
        list: List<RegionItem>,
        showArrow: Boolean,
        onClick: (RegionItem) -> Unit
    ) {
        // A new sheet is built on every call. The sheet is dismissed before the callback runs, so
        // the province sheet is already closing when the city request starts.
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_region_picker, null)
        dialog.setContentView(view)

        view.findViewById<TextView>(R.id.tvPickerTitle).text = title

        val rv = view.findViewById<RecyclerView>(R.id.rvPicker)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = RegionPickerAdapter(list, showArrow) { item ->
            dialog.dismiss()
            onClick(item)
        }

        dialog.show()
    }

    // ─── 解析 regionList（兼容多种字段名）────────────────────────────────────
    // 顶层可为数组，或数组位于 records/data/list/data.records 中
    private fun parseRegionList(decryptedJson: String): List<RegionItem> {
        return try {
            // Both parse attempts are made, and each failure is swallowed by runCatching. A
            // top-level array takes precedence over an object.
            val root = runCatching { Gson().fromJson(decryptedJson, JsonObject::class.java) }.getOrNull()
            val rootArray = runCatching { Gson().fromJson(decryptedJson, JsonArray::class.java) }.getOrNull()

            val arr: JsonArray? = when {
                rootArray != null -> rootArray
                // The keys are tried in order: records, then data as an array, then list, then
                // data.records. For example, {"data":{"records":[…]}} skips the first three
                // branches because data is an object, and ends at the last one.
                root != null -> root.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: root.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: root.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                        ?.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                else -> null
            }

            val out = mutableListOf<RegionItem>()
            // Non-object elements are skipped. Elements with a blank name are dropped, but a blank
            // code is kept.
            arr?.forEach { el ->
                if (el.isJsonObject) {
                    val o = el.asJsonObject
                    // The earliest key with a usable value wins. provinceCode appears in both this
                    // list and the parentCode list, so an element that has only provinceCode gets
                    // it as both code and parentCode.
                    val code = o.firstValue("code", "regionCode", "regionId", "areaCode", "cityCode", "provinceCode", "id")
                    val name = o.firstValue("name", "regionName", "label", "areaName", "cityName", "provinceName", "countryName")
                    if (name.isNotBlank()) {
                        val parentCode = o.firstValue("parentCode", "pCode", "provinceCode")
                        out.add(RegionItem(code = code, name = name, parentCode = parentCode))
                    }
                }
            }
            // Entries are de-duplicated on code plus name, and the first occurrence is kept. The
            // same name with different codes stays as separate entries.
            out.distinctBy { "${it.code}|${it.name}" }
        } catch (e: Exception) {
            // Exceptions raised while walking the elements end here. They are logged and turned
            // into an empty list, which callers treat as no data.
            LogCollector.addLog("SetRegion", "解析 regionList 异常: ${e.message}", LogCollector.LogLevel.ERROR)
            emptyList()
        }
    }

    /**
     * Only primitive values count; objects, arrays and JSON null are skipped, as are blank strings
     * and the literal text "null". A number such as 110000 comes back as "110000".
     */
    private fun JsonObject.firstValue(vararg keys: String): String {
        keys.forEach { k ->
            val v = get(k)
            if (v != null && v.isJsonPrimitive) {
                val s = v.asString
                if (s.isNotBlank() && s != "null") return s
            }
        }
        return ""
    }

    /**
     * As a data class, it gets the equality that distinctBy relies on through the code|name key.
     * parentCode defaults to an empty string.
     */
    data class RegionItem(
        val code: String,
        val name: String,
        val parentCode: String = ""
    )

    inner class RegionAdapter(
        private val onClick: (RegionItem) -> Unit
    ) : RecyclerView.Adapter<RegionAdapter.VH>() {

        /**
         * submit replaces the whole contents, and notifyDataSetChanged then redraws every row.
         */
        private val items = mutableListOf<RegionItem>()

        fun submit(data: List<RegionItem>) {
            items.clear()
            items.addAll(data)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_region_row, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])
        override fun getItemCount(): Int = items.size

        inner class VH(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
            private val tvName: TextView = itemView.findViewById(R.id.tvRegionName)
            private val tvArrow: TextView = itemView.findViewById(R.id.tvArrow)

            fun bind(item: RegionItem) {
                tvName.text = item.name
                // The arrow appears only on the row named 中国, which is the only row whose tap does
                // anything.
                tvArrow.visibility = if (item.name == "中国") android.view.View.VISIBLE else android.view.View.GONE
                // The listener is rebound on each bind, so a recycled row reports the item it
                // currently shows.
                itemView.setOnClickListener { onClick(item) }
            }
        }
    }

    // ─── 通用列表 Adapter（dialog 用）───────────────────────────────────────
    class RegionPickerAdapter(
        private val items: List<RegionItem>,
        private val showArrow: Boolean,
        private val onClick: (RegionItem) -> Unit
    ) : RecyclerView.Adapter<RegionPickerAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_region_row, parent, false)
            // VH is a nested class, not an inner one, so it receives the callback and the arrow
            // flag through its constructor.
            return VH(v, onClick, showArrow)
        }

        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])
        override fun getItemCount(): Int = items.size

        class VH(
            itemView: android.view.View,
            private val onClick: (RegionItem) -> Unit,
            private val showArrow: Boolean
        ) : RecyclerView.ViewHolder(itemView) {
            private val tvName: TextView = itemView.findViewById(R.id.tvRegionName)
            private val tvArrow: TextView = itemView.findViewById(R.id.tvArrow)

            fun bind(item: RegionItem) {
                tvName.text = item.name
                // The flag applies to the whole list: the province sheet shows arrows on every
                // row, and the city sheet shows none.
                tvArrow.visibility = if (showArrow) android.view.View.VISIBLE else android.view.View.GONE
                itemView.setOnClickListener { onClick(item) }
            }
        }
    }
}
