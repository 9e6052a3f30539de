package com.syrotro.app.ui

import androidx.fragment.app.Fragment
import com.syrotro.app.utils.LikerUiHelper
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.OfficialAccountUi
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class HomeFragment : Fragment() {
    
    /**
     * This is set up before parsing. It is touched only when a list array is found, and reading it
     * earlier throws.
     */
    private lateinit var dynamicsAdapter: DynamicsAdapter
    /**
     * Both counters stay at 1 until a response carries numeric current/pages fields.
     */
    private var currentPage = 1
    private var totalPages = 1
    
    data class DynamicItem(
        val id: Long?,
        val userName: String,
        val remark: String?,
        val avatarUrl: String?,
        val contentText: String,
        val createTime: String,
        val imageUrls: List<String>,
        val userId: Int?,
        val commentList: List<CommentItem>,
        /** 服务端总评论条数（commentCount，缺省时取 sum） */
        val serverCommentCount: Int,
        /** 接口返回的 sum 字段 */
        val loadedCommentCount: Int,
        val thumbsUpCount: Int,
        val thumbsUpStatus: Int,
        val likers: List<LikerUiHelper.LikerInfo> = emptyList(),
        /** @see OfficialAccountUi.parseIsSysUser */
        val isSysUser: Int = 0,
        /** @see OfficialAccountUi.parsePersonality */
        val personality: String? = null,
    )

    /**
     * Replies are stored flat beside their top comment. parentCommentId points to the comment they
     * sit under.
     */
    data class CommentItem(
        val id: Long?,
        val userName: String,
        val remark: String?,
        val userId: Int?,
        val avatarUrl: String?,
        val contentText: String,
        val createTime: String,
        val replyUserName: String?,
        val replyTargetId: Long?,
        val likeCount: Int,
        val likeStatus: Int = 0,
        val nestingLevel: Int = 0,
        val parentCommentId: Long? = null,
    )

    /**
     * Returns null when the comment has no nickname/userName, or has no content, time and id. For
     * each field, the first key present wins.
     */
    private fun parseCommentVo(obj: JsonObject, parentId: Long?): CommentItem? {
        val userName = (obj.get("nickname")?.asJsonPrimitive?.asString ?: obj.get("userName")?.asJsonPrimitive?.asString)
            ?: return null
        val remark = obj.get("remark")?.asJsonPrimitive?.asString
            ?: obj.get("friendRemark")?.asJsonPrimitive?.asString
        /**
         * A string userId is converted through asInt when it is numeric.
         */
        val uid = (obj.get("userId")?.asJsonPrimitive?.asInt ?: obj.get("userId")?.asJsonPrimitive?.asString?.toIntOrNull())
        val avatar = (obj.get("profilePicture")?.asJsonPrimitive?.asString ?: obj.get("avatar")?.asJsonPrimitive?.asString)
        val contextText = (obj.get("context")?.asJsonPrimitive?.asString
            ?: obj.get("content")?.asJsonPrimitive?.asString
            ?: obj.get("text")?.asJsonPrimitive?.asString
            ?: obj.get("description")?.asJsonPrimitive?.asString)?.trim().orEmpty()
        val createTime = (obj.get("createTime")?.asJsonPrimitive?.asString ?: obj.get("postTime")?.asJsonPrimitive?.asString
            ?: obj.get("time")?.asJsonPrimitive?.asString)?.trim().orEmpty()
        /**
         * thumbsupSum takes precedence over likeCount, and 0 is used when both are absent.
         */
        val likeCount = obj.get("thumbsupSum")?.asJsonPrimitive?.asInt
            ?: obj.get("likeCount")?.asJsonPrimitive?.asInt
            ?: 0
        val likeStatus = (obj.get("thumbsupStatus")?.asJsonPrimitive?.asInt ?: 0)
        val id: Long? = obj.get("id")?.asJsonPrimitive?.asLong
            ?: obj.get("id")?.asJsonPrimitive?.asString?.toLongOrNull()
        /**
         * A comment with no text, no time and no id is discarded. A comment with no
         * nickname/userName was already discarded above.
         */
        if (contextText.isEmpty() && createTime.isEmpty() && id == null) return null
        val replyUserName = obj.get("replyUserName")?.asJsonPrimitive?.asString
            ?: obj.get("targetUserName")?.asJsonPrimitive?.asString
            ?: obj.get("replyName")?.asJsonPrimitive?.asString
        /**
         * An explicit parentId always wins over commentId/parentId/parentCommentId in the object.
         * Only top-level comments, called with null, read those fields.
         */
        val parentCommentId = parentId
            ?: obj.get("commentId")?.asJsonPrimitive?.asLong
            ?: obj.get("parentId")?.asJsonPrimitive?.asLong
            ?: obj.get("parentCommentId")?.asJsonPrimitive?.asLong
        /**
         * Every comment gets replyTargetId = null and nestingLevel = 0. The hierarchy survives
         * only through parentCommentId and list order.
         */
        return CommentItem(
            id = id,
            userName = userName,
            remark = remark,
            userId = uid,
            avatarUrl = avatar,
            contentText = contextText,
            createTime = createTime,
            replyUserName = replyUserName,
            replyTargetId = null,
            likeCount = likeCount,
            likeStatus = likeStatus,
            nestingLevel = 0,
            parentCommentId = parentCommentId
        )
    }

    /**
     * 解析并显示动态列表
     * @param decryptedJson 解密后的 JSON 字符串
     * @return 解析到的动态总数
     */
    private fun parseAndDisplayDynamics(decryptedJson: String, append: Boolean = false): Int {
        try {
            val jsonObj = Gson().fromJson(decryptedJson, JsonObject::class.java)
            
            // 尝试获取分页信息
            val current = jsonObj.get("current")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
            // The page counters are updated before the list is located. They change even when no
            // list array is found or parsing later throws.
            if (current != null) currentPage = current
            
            val pages = jsonObj.get("pages")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
            if (pages != null) totalPages = pages
            
            // 尝试获取动态列表 - 后端可能使用不同的 key
            val dynamics = jsonObj.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: jsonObj.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: jsonObj.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
            
            // The first array among records, data and list is used. A key holding a non-array
            // value is skipped.
            if (dynamics != null) {
                val dynamicItems = mutableListOf<DynamicItem>()
                
                dynamics.forEach { dynamicElement ->
                    if (dynamicElement.isJsonObject) {
                        val dynamic = dynamicElement.asJsonObject
                        
                        // 解析用户信息 - 优先 nickname，兼容 userName
                        val userName = dynamic.get("nickname")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: dynamic.get("userName")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                        val remark = dynamic.get("remark")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: dynamic.get("friendRemark")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                        val userId = dynamic.get("userId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                            ?: dynamic.get("userId")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.toIntOrNull()
                        // 优先 profilePicture，也兼容 avatar
                        val avatarUrl = dynamic.get("profilePicture")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: dynamic.get("avatar")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                        
                        // 解析内容 - 优先 context
                        val contentText = dynamic.get("context")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: dynamic.get("content")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: dynamic.get("text")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: dynamic.get("description")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: ""
                        
                        // 解析时间：createTime / postTime / time
                        val createTime = dynamic.get("createTime")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: dynamic.get("postTime")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: dynamic.get("time")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                            ?: ""

                        // commentCount wins and sum is the fallback, while loadedCommentCount
                        // reads only sum. With commentCount=12 and sum=5 the values are 12 and 5.
                        // With commentCount absent and sum=5, both are 5.
                        val serverCommentCount = dynamic.get("commentCount")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                            ?: dynamic.get("sum")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                            ?: 0
                        // When sum is absent this is 0 even if commentCount is present.
                        val commentSum = dynamic.get("sum")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt ?: 0
                        val thumbsUpCount = dynamic.get("thumbsupSum")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                            ?: dynamic.get("likeCount")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                            ?: 0
                        val thumbsUpStatus = dynamic.get("thumbsupStatus")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt ?: 0
                        // The id is parsed as Int and widened to Long only when the item is built.
                        val dynamicId = dynamic.get("id")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                            ?: dynamic.get("id")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.toIntOrNull()
                        
                        // 解析图片列表：支持 pictureList / images / pictures / photoList，支持 JSON 数组或 JSON 字符串
                        val imageUrls = mutableListOf<String>()
                        // A pictureList array takes priority. A string value is first tried as a
                        // JSON array and otherwise split on commas, so "a.jpg, b.jpg" yields two
                        // URLs. The literal string "null" and the empty string give no images.
                        var pictureElement = dynamic.get("pictureList")
                        if (pictureElement != null && pictureElement.isJsonArray) {
                            pictureElement.asJsonArray.forEach { elem ->
                                when {
                                    elem.isJsonPrimitive -> elem.asJsonPrimitive.asString?.takeIf { it.isNotEmpty() }?.let { imageUrls.add(it) }
                                    elem.isJsonObject -> {
                                        val urlObj = elem.asJsonObject
                                        (urlObj.get("url")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                                            ?: urlObj.get("imageUrl")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString)
                                            ?.takeIf { it.isNotEmpty() }?.let { imageUrls.add(it) }
                                    }
                                }
                            }
                        } else if (pictureElement != null && pictureElement.isJsonPrimitive) {
                            val pictureListStr = pictureElement.asJsonPrimitive.asString
                            if (pictureListStr.isNotEmpty() && pictureListStr != "null") {
                                try {
                                    // Only primitive elements are taken here. Objects with
                                    // url/imageUrl are ignored, unlike the direct-array branch.
                                    val pictureArray = Gson().fromJson(pictureListStr, JsonArray::class.java)
                                    pictureArray.forEach { elem ->
                                        if (elem.isJsonPrimitive) {
                                            elem.asJsonPrimitive.asString?.takeIf { it.isNotEmpty() }?.let { imageUrls.add(it) }
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Any parse failure, including a value that parses to
                                    // something other than an array, falls back to comma
                                    // splitting.
                                    pictureListStr.split(",").forEach { url ->
                                        url.trim().takeIf { it.isNotEmpty() }?.let { imageUrls.add(it) }
                                    }
                                }
                            }
                        }
                        // images/pictures/photoList are consulted only when pictureList produced
                        // no URL. The first of them that is an array is used, even if it is empty.
                        if (imageUrls.isEmpty()) {
                            val images = dynamic.get("images")?.takeIf { it.isJsonArray }?.asJsonArray
                                ?: dynamic.get("pictures")?.takeIf { it.isJsonArray }?.asJsonArray
                                ?: dynamic.get("photoList")?.takeIf { it.isJsonArray }?.asJsonArray
                            images?.forEach { imgElement ->
                                when {
                                    imgElement.isJsonPrimitive -> imgElement.asJsonPrimitive.asString?.takeIf { it.isNotEmpty() }?.let { imageUrls.add(it) }
                                    imgElement.isJsonObject -> {
                                        val imgObj = imgElement.asJsonObject
                                        (imgObj.get("url")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                                            ?: imgObj.get("imageUrl")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString)
                                            ?.takeIf { it.isNotEmpty() }?.let { imageUrls.add(it) }
                                    }
                                }
                            }
                        }
                        
                        val commentList = mutableListOf<CommentItem>()
                        val commentVoList = dynamic.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray

                        // 解析评论：一级评论及其下最多两层 commentVoList
                        commentVoList?.forEach { commentElement ->
                            if (commentElement.isJsonObject) {
                                val topObj = commentElement.asJsonObject
                                val topComment = parseCommentVo(topObj, null)
                                if (topComment != null) {
                                    commentList.add(topComment)
                                    val replies = topObj.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray
                                    val replyCount = replies?.count { it.isJsonObject } ?: 0
                                    if (replyCount > 0) {
                                        // A replyCount above zero implies replies is non-null. It
                                        // counts only object elements, so a reply array holding
                                        // only primitives is treated like no replies.
                                        replies!!.forEach { replyElement ->
                                            if (replyElement.isJsonObject) {
                                                val replyObj = replyElement.asJsonObject
                                                val reply = parseCommentVo(replyObj, topComment.id)
                                                if (reply != null) {
                                                    commentList.add(reply)
                                                    replyObj.get("commentVoList")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { nestedElement ->
                                                        if (nestedElement.isJsonObject) {
                                                            parseCommentVo(nestedElement.asJsonObject, reply.id)?.let { commentList.add(it) }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // replyCount is the number of object entries, not how many
                                        // parsed successfully.
                                        LogCollector.addLog("Home", "动态 id=$dynamicId 一级评论 id=${topComment.id} 下解析到 $replyCount 条二级评论", LogCollector.LogLevel.DEBUG)
                                    } else if (serverCommentCount > commentVoList.size() && dynamicId != null) {
                                        LogCollector.addLog("Home", "动态 id=$dynamicId 一级评论 id=${topComment.id}: 对象内无 commentVoList 或为空 (接口 commentCount=$serverCommentCount，需后端在该条下返回 commentVoList 才能显示二级)", LogCollector.LogLevel.WARN)
                                    }
                                }
                            }
                        }

                        // This is read again only for logging. It is null when absent, unlike
                        // serverCommentCount.
                        val recordCommentCount = dynamic.get("commentCount")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                        if (commentVoList != null && dynamicId != null) {
                            LogCollector.addLog("Home", "动态 id=$dynamicId 评论: 一级 ${commentVoList.size()} 条, 共解析 ${commentList.size} 条 (record.commentCount=${recordCommentCount ?: "无"})", LogCollector.LogLevel.DEBUG)
                        }

                        // Likers and official-account fields are read from the raw record object.
                        val likers = LikerUiHelper.parseLikers(dynamic)
                        val isSysUser = OfficialAccountUi.parseIsSysUser(dynamic)
                        val personality = OfficialAccountUi.parsePersonality(dynamic)

                        // 如果至少有用户名或内容，就添加到列表
                        if (!userName.isNullOrEmpty() || contentText.isNotEmpty()) {
                            dynamicItems.add(
                                DynamicItem(
                                    id = dynamicId?.toLong(),
                                    userName = userName ?: "未知用户",
                                    remark = remark,
                                    avatarUrl = avatarUrl,
                                    contentText = contentText,
                                    createTime = createTime,
                                    imageUrls = imageUrls,
                                    userId = userId,
                                    commentList = commentList,
                                    serverCommentCount = serverCommentCount,
                                    loadedCommentCount = commentSum,
                                    thumbsUpCount = thumbsUpCount,
                                    thumbsUpStatus = thumbsUpStatus,
                                    likers = likers,
                                    isSysUser = isSysUser,
                                    personality = personality
                                )
                            )
                        }
                    }
                }
                
                // 根据是否为加载更多更新列表
                if (append) {
                    // Append adds to the existing list and replace discards it. The returned count
                    // covers only kept items, so it can be smaller than the array size.
                    dynamicsAdapter.appendDynamics(dynamicItems)
                    LogCollector.addLog("Home", "加载更多 ${dynamicItems.size} 条，当前页 $currentPage/$totalPages", LogCollector.LogLevel.SUCCESS)
                } else {
                    dynamicsAdapter.setDynamics(dynamicItems)
                    LogCollector.addLog("Home", "解析到 ${dynamicItems.size} 条动态，共 $totalPages 页", LogCollector.LogLevel.SUCCESS)
                }
                return dynamicItems.size
            } else {
                // No list array means the adapter is left untouched and 0 is returned.
                LogCollector.addLog("Home", "未找到动态列表数组，可用键: ${jsonObj.keySet()}", LogCollector.LogLevel.WARN)
            }
        } catch (e: Exception) {
            // Malformed JSON or any exception while reading fields aborts the whole page. Nothing
            // reaches the adapter, and the method returns 0.
            LogCollector.addLog("Home", "解析动态列表异常: ${e.message}", LogCollector.LogLevel.ERROR)
            e.printStackTrace()
        }
        return 0
    }
    
}
