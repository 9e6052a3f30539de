package com.syrotro.app

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivityPersonalHomeBinding
import com.syrotro.app.utils.LogCollector
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows one part of the PersonalHomeActivity class: the parsing of profile
// data into the header and the record list, and the launching of the header, avatar,
// circle and activity loads.
// Members used here that are declared in other parts of the class:
//   fun getIntentNickname(): String?
//   private fun applyProfileSignature(signature: String?)
//   private fun parseRecordsIntoList(recordsArray: JsonArray)
//   class ProfileDynamicsAdapter : RecyclerView.Adapter<ProfileDynamicsAdapter.VH>
class PersonalHomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPersonalHomeBinding
    private val dynamicsAdapter: ProfileDynamicsAdapter

    companion object {
        private const val TAG = "PersonalHome"
    }

    // ── 从接口返回的 JSON 中解析个性签名，兼容多键名 ──
    private fun parseSignatureFromJson(root: JsonObject): String? {
        // The first key holding a primitive value wins, in this order. Keys holding an object,
        // array or JSON null are skipped, and null is returned when none match.
        return root.get("personalitySign")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            ?: root.get("signature")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            ?: root.get("personalSignature")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            ?: root.get("intro")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
    }

    /**
     * 调用资料接口解析资料头部：个性签名、昵称、用户头像
     */
    private fun fetchProfileHeaderInfo(userId: String) {
        lifecycleScope.launch {
            // A null result ends the coroutine without any log. Parsing runs back on the main
            // thread because it writes to the views.
            val profileResult = withContext(Dispatchers.IO) { fetchProfileResult(userId, this@PersonalHomeActivity) } ?: return@launch
            // A code of zero counts as success. An empty payload is treated as a failure even when
            // the code is non-negative.
            if (profileResult.code >= 0 && profileResult.decryptedData.isNotEmpty()) {
                parseAndApplyProfileHeader(profileResult.decryptedData)
            } else {
                LogCollector.addLog(TAG, "资料接口未成功: code=${profileResult.code}, message=${profileResult.message}", LogCollector.LogLevel.WARN)
            }
        }
    }

    /**
     * 解析资料接口返回的 JSON，提取签名名、昵称、头像
     */
    private fun parseAndApplyProfileHeader(decryptedJson: String) {
        try {
            val gson = Gson()
            // Input that is not a JSON object throws here and ends in the catch below, so nothing
            // in the header changes.
            var root = gson.fromJson(decryptedJson, JsonObject::class.java)
            // Only one "data" level is unwrapped, and only when it holds an object.
            if (root.has("data") && root.get("data").isJsonObject) {
                root = root.getAsJsonObject("data")
            }

            // 签名名
            val signature = parseSignatureFromJson(root)
            // This runs even when the signature is null, and whether or not the intent supplied a
            // nickname.
            applyProfileSignature(signature)
            LogCollector.addLog(TAG, "资料头部解析完成 nickname=${root.get("nickname")}, signature=$signature", LogCollector.LogLevel.DEBUG)

            // 昵称 & 头像
            if (getIntentNickname() == null) {
                val nickname = root.get("nickname")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                val avatar = root.get("profilePicture")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                    ?: root.get("avatar")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString

                // Null or empty values keep the text that is already shown.
                if (!nickname.isNullOrEmpty()) {
                    binding.tvNickname.text = nickname
                }
                if (!avatar.isNullOrEmpty()) {
                    loadHeaderAvatar(avatar)
                }
            }
        } catch (e: Exception) {
            // Header failures are only logged. Unlike parseAndDisplay, no toast is shown.
            LogCollector.addLog(TAG, "解析资料头部异常: ${e.message}", LogCollector.LogLevel.ERROR)
        }
    }

    /** 加载头部头像 */
    private fun loadHeaderAvatar(avatarUrl: String) {
        lifecycleScope.launch {
            loadHeaderAvatarTask(avatarUrl, this@PersonalHomeActivity)
        }
    }

    /** 获取用户发布的圈子列表 */
    private fun fetchUserCircleList(userId: String) {
        lifecycleScope.launch {
            fetchUserCircleListTask(userId, this@PersonalHomeActivity)
        }
    }

    /** 获取用户发布的活动列表 */
    private fun fetchUserActivityList(userId: String) {
        lifecycleScope.launch {
            fetchUserActivityListTask(userId, this@PersonalHomeActivity)
        }
    }

    /**
     * 解析解密后的数据并显示
     */
    fun parseAndDisplay(decryptedJson: String) {
        try {
            val gson = Gson()
            val parsedRoot = gson.fromJson(decryptedJson, JsonElement::class.java)

            if (parsedRoot == null) {
                LogCollector.addLog(TAG, "解密结果为空", LogCollector.LogLevel.WARN)
                dynamicsAdapter.setDynamics(emptyList())
                return
            }

            // 兼容两种返回格式：纯数组 或 { data: { ... } }
            val recordsArray: JsonArray?
            if (parsedRoot.isJsonArray) {
                // A bare array carries no nickname or avatar, so the header is left unchanged.
                recordsArray = parsedRoot.asJsonArray
                LogCollector.addLog(TAG, "解密结果为数组，长度=${recordsArray.size()}", LogCollector.LogLevel.DEBUG)
                parseRecordsIntoList(recordsArray)
                return
            } else {
                // A primitive at the top level throws here and is reported through the catch
                // block.
                val root = parsedRoot.asJsonObject
                // 先剥离 data 层（接口返回可能为 { data: { nickname, records } }）
                val data = if (root.has("data") && root.get("data").isJsonObject) {
                    root.getAsJsonObject("data")
                } else {
                    root
                }

                // 昵称 & 头像（仅在无外部提供时更新）
                if (getIntentNickname() == null) {
                    val nickname = data.get("nickname")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                    val avatar = data.get("profilePicture")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                        ?: data.get("avatar")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString

                    if (!nickname.isNullOrEmpty()) {
                        binding.tvNickname.text = nickname
                    }
                    if (!avatar.isNullOrEmpty()) {
                        loadHeaderAvatar(avatar)
                    }
                }

                // 提取动态数据（兼容多种键名）
                recordsArray = data.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: data.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: data.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: data.get("circleList")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: data.get("circleList")?.takeIf { it.isJsonObject }?.asJsonObject
                        ?.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: root.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: root.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                    // 兜底：根对象自身是单条动态（含 context 字段）→ 包装为单元素数组
                    ?: if (data.has("context") || (data.has("id") && data.has("createTime"))) {
                        val arr = JsonArray()
                        arr.add(data)
                        LogCollector.addLog(TAG, "按单条动态解析 root", LogCollector.LogLevel.DEBUG)
                        arr
                    } else null

                if (recordsArray == null) {
                    LogCollector.addLog(TAG, "未找到动态列表，root 键: ${data.keySet()}, 顶层键: ${root.keySet()}", LogCollector.LogLevel.WARN)
                    LogCollector.addLog(TAG, "解密数据前 500 字符: ${decryptedJson.take(500)}", LogCollector.LogLevel.DEBUG)
                    // The list is cleared rather than left showing records from an earlier load.
                    dynamicsAdapter.setDynamics(emptyList())
                    return
                }

                parseRecordsIntoList(recordsArray)
                LogCollector.addLog(TAG, "解析完成，recordsArray.size=${recordsArray.size()}", LogCollector.LogLevel.SUCCESS)
                return
            }
        } catch (e: Exception) {
            // Exceptions raised in parseRecordsIntoList also land here. The adapter is not cleared
            // in that case.
            LogCollector.addLog(TAG, "解析异常: ${e.message}", LogCollector.LogLevel.ERROR)
            e.printStackTrace()
            Toast.makeText(this, "解析失败", Toast.LENGTH_SHORT).show()
        }
    }
}
