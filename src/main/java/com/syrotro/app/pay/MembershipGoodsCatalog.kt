/*
 * Turns a goods/list response into GoodsListItem records and keeps those whose type and period
 * match a MembershipProduct in one in-memory map. loadFromResult must run first; until then every
 * lookup returns null or an empty list. Each load that parses at least one item replaces the whole
 * map, so lookups see the items from a single response. pricePairFor formats the stored fen price
 * as yuan strings for display.
 */
package com.syrotro.app.pay

import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * 从 [goods/list] 解析商品，建立与 [MembershipProduct] 的映射。
 */
object MembershipGoodsCatalog {

    /**
     * Written only by loadFromResult; a later item with the same type and period overwrites an
     * earlier one.
     */
    private var goodsByProduct: Map<MembershipProduct, GoodsListItem> = emptyMap()

    val isLoaded: Boolean get() = goodsByProduct.isNotEmpty()

    fun goodsIdFor(product: MembershipProduct): Int? = goodsByProduct[product]?.id

    fun itemFor(product: MembershipProduct): GoodsListItem? = goodsByProduct[product]

    fun itemsForMemberType(memberType: Int): List<GoodsListItem> =
        goodsByProduct.values.filter { it.type == memberType }

    /**
     * An empty parse returns false and keeps the previous map, while items that parse but match no
     * product clear the map and also return false.
     */
    fun loadFromResult(result: ApiService.ApiResult): Boolean {
        val list = parseGoodsList(result)
        if (list.isEmpty()) {
            LogCollector.addLog("Membership", "goods/list 解析结果为空", LogCollector.LogLevel.WARN)
            return false
        }
        val map = mutableMapOf<MembershipProduct, GoodsListItem>()
        for (item in list) {
            // Pairs with no plan, such as type 3 with period 1, are skipped.
            val product = MembershipProduct.fromTypeAndPeriod(item.type, item.period) ?: continue
            map[product] = item
            LogCollector.addLog(
                "Membership",
                "商品映射 ${product.displayName} -> id=${item.id}, name=${item.goodsName}, price=${item.goodsPriceFen}分",
                LogCollector.LogLevel.DEBUG
            )
        }
        goodsByProduct = map
        LogCollector.addLog(
            "Membership",
            "goods/list 已加载 ${list.size} 条，匹配套餐 ${map.size} 个",
            LogCollector.LogLevel.SUCCESS
        )
        return map.isNotEmpty()
    }

    fun pricePairFor(product: MembershipProduct): Pair<String, String>? {
        val item = goodsByProduct[product] ?: return null
        val total = formatYuan(item.goodsPriceFen)
        val monthly = formatMonthlyYuan(item.goodsPriceFen, item.period)
        return total to monthly
    }

    /**
     * Prefers the list array in result.data, then falls back to the decrypted text as a bare array
     * or as an object holding list or records.
     */
    private fun parseGoodsList(result: ApiService.ApiResult): List<GoodsListItem> {
        val data = result.data
        if (data != null) {
            val arr = data.getAsJsonArray("list")
            if (arr != null) return parseArray(arr)
        }
        val decrypted = result.decryptedData
        if (decrypted.isBlank()) return emptyList()
        return try {
            val element = JsonParser.parseString(decrypted)
            when {
                element.isJsonArray -> parseArray(element.asJsonArray)
                element.isJsonObject -> {
                    // The return inside let exits parseGoodsList, so records is read only when
                    // list is absent.
                    element.asJsonObject.getAsJsonArray("list")?.let { return parseArray(it) }
                    element.asJsonObject.getAsJsonArray("records")?.let { return parseArray(it) }
                    emptyList()
                }
                else -> emptyList()
            }
        } catch (e: Exception) {
            // Malformed text is logged and treated as an empty list.
            LogCollector.addLog("Membership", "goods/list 解析异常: ${e.message}", LogCollector.LogLevel.ERROR)
            emptyList()
        }
    }

    private fun parseArray(array: JsonArray): List<GoodsListItem> =
        array.mapNotNull { parseItem(it) }

    /**
     * Objects missing id, type or period are dropped, while a missing price becomes 0 and a
     * missing name an empty string.
     */
    private fun parseItem(element: JsonElement): GoodsListItem? {
        if (!element.isJsonObject) return null
        val obj = element.asJsonObject
        val id = intValue(obj, "id") ?: return null
        val type = intValue(obj, "type") ?: return null
        val period = intValue(obj, "period") ?: return null
        val price = intValue(obj, "goodsPrice") ?: 0
        val name = stringValue(obj, "goodsName") ?: ""
        return GoodsListItem(
            id = id,
            goodsName = name,
            goodsPriceFen = price,
            type = type,
            period = period,
            iosCode = stringValue(obj, "iosCode"),
            sceneCode = stringValue(obj, "sceneCode")
        )
    }

    /**
     * Accepts numbers or numeric strings, so "12" gives 12 while "abc", objects and arrays give
     * null.
     */
    private fun intValue(obj: JsonObject, key: String): Int? =
        obj.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { prim ->
            when {
                prim.isNumber -> prim.asInt
                prim.isString -> prim.asString.toIntOrNull()
                else -> null
            }
        }

    private fun stringValue(obj: JsonObject, key: String): String? =
        obj.get(key)?.let { if (it.isJsonPrimitive && it.asJsonPrimitive.isString) it.asString else null }

    private fun formatYuan(fen: Int): String =
        String.format("%.2f", fen / 100.0)

    /** 季卡按 3 个月、年卡按 12 个月折算月均价，其余按原价 */
    private fun formatMonthlyYuan(fen: Int, period: Int): String {
        val yuan = fen / 100.0
        // For 29900 fen with period 2 this yields 299.00 / 3, formatted as "99.67"; period 1 and
        // auto-renew keep the full price.
        val monthly = when (period) {
            2 -> yuan / 3.0
            3 -> yuan / 12.0
            else -> yuan
        }
        return String.format("%.2f", monthly)
    }
}
