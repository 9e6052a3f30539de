package com.syrotro.app

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.syrotro.app.databinding.ActivityPersonalHomeBinding
import com.syrotro.app.utils.LikerUiHelper
import com.syrotro.app.utils.LogCollector
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class PersonalHomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPersonalHomeBinding

    // ==================== Parsing ====================

    private val dynamicsAdapter = ProfileDynamicsAdapter()
    private fun parseRecordsIntoList(recordsArray: JsonArray) {
        val dynamics = mutableListOf<ProfileDynamicItem>()

        for (element in recordsArray) {
            if (element.isJsonObject) {
                val d = element.asJsonObject

                // A JSON null is not a primitive, so an explicit null under the first key falls
                // through to the second key, the same as a missing one.
                val apiNickname = d.get("nickname")?.let { if(it.isJsonPrimitive) it.asString else null } 
                    ?: d.get("userName")?.let { if(it.isJsonPrimitive) it.asString else null }
                val profilePicture = d.get("profilePicture")?.let { if(it.isJsonPrimitive) it.asString else null }
                    ?: d.get("avatar")?.let { if(it.isJsonPrimitive) it.asString else null }
                val context = d.get("context")?.let { if(it.isJsonPrimitive) it.asString else null }
                    ?: d.get("content")?.let { if(it.isJsonPrimitive) it.asString else null } ?: ""
                val createTime = d.get("createTime")?.let { if(it.isJsonPrimitive) it.asString else null }
                    ?: d.get("postTime")?.let { if(it.isJsonPrimitive) it.asString else null } ?: ""
                val pictures = parsePictureList(d)
                // The first key wins whenever it holds a primitive; "sum" is read only if
                // "commentCount" is missing or null.
                val commentCount = d.get("commentCount")?.let { if(it.isJsonPrimitive) it.asInt else null }
                    ?: d.get("sum")?.let { if(it.isJsonPrimitive) it.asInt else null } ?: 0
                val thumbsupCount = d.get("thumbsupSum")?.let { if(it.isJsonPrimitive) it.asInt else null }
                    ?: d.get("likeCount")?.let { if(it.isJsonPrimitive) it.asInt else null } ?: 0
                val thumbsupStatus = d.get("thumbsupStatus")?.let { if(it.isJsonPrimitive) it.asInt else null } ?: 0
                
                
                val likers = LikerUiHelper.parseLikers(d)
                
                // An empty API nickname counts as missing, so the item takes the nickname passed
                // in the intent, or "" if there is none.
                val nickname = apiNickname?.takeIf { it.isNotEmpty() } ?: getIntentNickname() ?: ""
                
                // Accepts a numeric id or a numeric string such as "123". Anything else becomes
                // 0L, so several items can share id 0.
                val itemId = d.get("id")?.let { 
                    if (it.isJsonPrimitive && it.asJsonPrimitive.isNumber) it.asJsonPrimitive.asLong 
                    else if (it.isJsonPrimitive && it.asJsonPrimitive.isString) it.asJsonPrimitive.asString?.toLongOrNull() 
                    else null 
                } ?: 0L
                
                // A record is dropped only when text, nickname, time and pictures are all empty.
                // An intent nickname alone is enough to keep it.
                if (context.isNotEmpty() || nickname.isNotEmpty() || createTime.isNotEmpty() || pictures.isNotEmpty()) {
                    dynamics.add(ProfileDynamicItem(itemId, nickname, profilePicture, context, createTime, pictures, commentCount, thumbsupCount, likers, thumbsupStatus))
                }
            }
        }

        dynamicsAdapter.setDynamics(dynamics)
        
        // The header is filled from the first record only when the intent gave no nickname, so an
        // intent nickname is never overwritten.
        if (getIntentNickname() == null && dynamics.isNotEmpty()) {
            val firstDynamic = dynamics[0]
            if (firstDynamic.nickname.isNotEmpty()) { binding.tvNickname.text = firstDynamic.nickname }
            val avatarUrl = firstDynamic.avatar
            if (!avatarUrl.isNullOrEmpty()) { loadHeaderAvatar(avatarUrl) }
        }

        LogCollector.addLog("PersonalHome", "解析到 ${dynamics.size} 条动态", LogCollector.LogLevel.SUCCESS)
    }

    /**
     * Keeps source order and does not remove duplicates. The result is empty when no source yields
     * a non-empty URL.
     */
    private fun parsePictureList(d: JsonObject): List<String> {
        val pictures = mutableListOf<String>()

        // 1. pictureList 为数组：元素为字符串，或带 url / imageUrl 的对象
        val pictureList = d.get("pictureList")
        if (pictureList != null && pictureList.isJsonArray) {
            for (item in pictureList.asJsonArray) {
                if (item.isJsonPrimitive) {
                    val url = item.asString
                    if (!url.isNullOrEmpty()) {
                        pictures.add(url)
                    }
                } else if (item.isJsonObject) {
                    val objUrl = item.asJsonObject.get("url")?.let { if(it.isJsonPrimitive) it.asString else null }
                        ?: item.asJsonObject.get("imageUrl")?.let { if(it.isJsonPrimitive) it.asString else null }
                    if (!objUrl.isNullOrEmpty()) {
                        pictures.add(objUrl)
                    }
                }
            }
        } else if (pictureList != null && pictureList.isJsonPrimitive) {
            // 2. pictureList 为字符串：先按 JSON 数组解析，否则按逗号拆分
            val str = pictureList.asString
            // The literal string "null" is treated as no pictures.
            if (!str.isNullOrEmpty() && str != "null") {
                try {
                    // Gson returns null for whitespace-only input. Text that is not a JSON array,
                    // such as "a.jpg, b.jpg", throws and is split on commas into ["a.jpg",
                    // "b.jpg"].
                    val parsed = Gson().fromJson(str, JsonArray::class.java)
                    if (parsed != null) {
                        for (item in parsed) {
                            if (item.isJsonPrimitive) {
                                val url = item.asString
                                if (!url.isNullOrEmpty()) pictures.add(url)
                            }
                        }
                    } else {
                        val urls = str.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                        pictures.addAll(urls)
                    }
                } catch (e: Exception) {
                    val urls = str.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    pictures.addAll(urls)
                }
            }
        }

        // 3. 仍无图片时，回退到 images / pictures 数组中的字符串元素
        if (pictures.isEmpty()) {
            val fallbackArray = d.get("images")?.let { if(it.isJsonArray) it.asJsonArray else null }
                ?: d.get("pictures")?.let { if(it.isJsonArray) it.asJsonArray else null }
            if (fallbackArray != null) {
                for (item in fallbackArray) {
                    if (item.isJsonPrimitive) {
                        val url = item.asString
                        if (!url.isNullOrEmpty()) pictures.add(url)
                    }
                }
            }
        }
        return pictures
    }

    // ==================== 组局卡片 ====================

    private val gatheringsAdapter = ProfileActivitiesAdapter()

    fun parseAndDisplayActivities(decryptedJson: String) {
        try {
            val activities = parseActivityListFromJson(decryptedJson)
            gatheringsAdapter.setActivities(activities)
            LogCollector.addLog("PersonalHome", "组局列表解析 ${activities.size} 条", LogCollector.LogLevel.INFO)
        } catch (e: Exception) {
            LogCollector.addLog("PersonalHome", "解析组局列表异常: ${e.message}", LogCollector.LogLevel.ERROR)
            e.printStackTrace()
            Toast.makeText(this, "解析组局失败", Toast.LENGTH_SHORT).show()
            // Clears the list on failure so items from an earlier parse are not left on screen.
            gatheringsAdapter.setActivities(emptyList())
        }
    }

}
