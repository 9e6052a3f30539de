package com.syrotro.app.network

import com.syrotro.app.utils.LogCollector

private const val TAG = "ApiService"

/**
 * Builds the parameter map for each endpoint and hands it to performEncryptedRequest. Each method
 * puts accessToken into params only when it is non-empty, and always passes it separately as well.
 */
class ApiService {

    /**
     * accessToken has no default here, unlike every other method, so callers must supply it even
     * when it is null. isShow is forwarded as given, with no range check.
     */
    suspend fun requestPersonalityShow(isShow: Int, accessToken: String?): ApiResult {
        // The log records only whether a token is present, never its value, so the token stays out
        // of collected logs.
        LogCollector.addLog(TAG, "personalityShow 请求 isShow=$isShow, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>("isShow" to isShow)
        // An empty token counts as absent and is left out of params. The same empty string is
        // still passed unchanged as the accessToken argument to performEncryptedRequest.
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        // Business fields are nested under a single "params" key. Every method in this class
        // builds the same shape.
        return performEncryptedRequest(
            endpoint = ApiEndpoint.APPLICA_PERSONALITY_SHOW,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestQuitPlanet(accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "quitPlanet 请求（空参数），带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        // With no token the map is empty but is still wrapped. So "params" is always sent, as an
        // empty map for this endpoint.
        val params = if (!accessToken.isNullOrEmpty()) mapOf("accessToken" to accessToken) else emptyMap<String, Any?>()
        return performEncryptedRequest(
            endpoint = ApiEndpoint.APPLICA_QUIT_PLANET,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestFriendList(accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "friendList 请求，带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = if (!accessToken.isNullOrEmpty()) mapOf("accessToken" to accessToken) else emptyMap<String, Any?>()
        return performEncryptedRequest(
            endpoint = ApiEndpoint.FRIEND_LIST,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestUnreadSum(accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "unreadSum 请求（空参数），带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = if (!accessToken.isNullOrEmpty()) mapOf("accessToken" to accessToken) else emptyMap<String, Any?>()
        return performEncryptedRequest(
            endpoint = ApiEndpoint.TURN_CIRCLE_UNREAD_SUM,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * When the caller passes nothing, the defaults send pageNum 1 with pageSize 20.
     */
    suspend fun requestRemindCircleListMsg(
        pageSize: Int = 20,
        pageNum: Int = 1,
        userId: Int? = null,
        readStatus: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "circleListMsg 请求 pageSize=$pageSize, pageNum=$pageNum, userId=${userId ?: "(不传)"}, readStatus=${readStatus ?: "(不传)"}, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        // userId is sent only when positive, so null, 0 and negative values all leave the key out.
        // readStatus below has no such floor and is sent even when it is 0.
        if (userId != null && userId > 0) params["userId"] = userId
        if (readStatus != null) params["readStatus"] = readStatus
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.REMIND_CIRCLE_LIST_MSG,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestRemindCircleListReadMsg(
        pageSize: Int = 20,
        pageNum: Int = 1,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "circleListReadMsg 请求 pageSize=$pageSize, pageNum=$pageNum, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.REMIND_CIRCLE_LIST_READ_MSG,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestRemindActivityUnReadListMsg(accessToken: String? = null): ApiResult {
        LogCollector.addLog(TAG, "activityUnReadListMsg 请求（空参数），带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = if (!accessToken.isNullOrEmpty()) mapOf("accessToken" to accessToken) else emptyMap<String, Any?>()
        return performEncryptedRequest(
            endpoint = ApiEndpoint.REMIND_ACTIVITY_UNREAD_LIST_MSG,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestRemindActivityReadListMsg(
        pageSize: Int = 20,
        pageNum: Int = 1,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "activityReadListMsg 请求 pageSize=$pageSize, pageNum=$pageNum, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.REMIND_ACTIVITY_READ_LIST_MSG,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestRemindActivityMsg(
        activityId: Long,
        pageSize: Int? = null,
        pageNum: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "activityMsg 请求 activityId=$activityId, pageSize=${pageSize ?: "(不传)"}, pageNum=${pageNum ?: "(不传)"}, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>("activityId" to activityId)
        // Page values below 1 are dropped here. requestChatConversaList differs: it forwards any
        // non-null value, including 0 or negatives.
        if (pageSize != null && pageSize > 0) params["pageSize"] = pageSize
        if (pageNum != null && pageNum > 0) params["pageNum"] = pageNum
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.REMIND_ACTIVITY_MSG,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestRemindActivityReadMsg(
        activityId: Long,
        pageSize: Int? = null,
        pageNum: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "activityReadMsg 请求 activityId=$activityId, pageSize=${pageSize ?: "(不传)"}, pageNum=${pageNum ?: "(不传)"}, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>("activityId" to activityId)
        // Uses the same rule as requestRemindActivityMsg, where page values below 1 are left out.
        // activityId is always sent, with no range check.
        if (pageSize != null && pageSize > 0) params["pageSize"] = pageSize
        if (pageNum != null && pageNum > 0) params["pageNum"] = pageNum
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.REMIND_ACTIVITY_READ_MSG,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestChatConversaList(
        pageSize: Int? = null,
        pageNum: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "conversaList 请求 pageSize=${pageSize ?: "(空)"}, pageNum=${pageNum ?: "(空)"}，带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>()
        // Any non-null value is forwarded, including 0 or negatives. With both arguments null and
        // no token, the params map sent is empty.
        if (pageSize != null) params["pageSize"] = pageSize
        if (pageNum != null) params["pageNum"] = pageNum
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.CHAT_CONVERSA_LIST,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestChatConversaChatRecord(
        msgNo: String?,
        pageSize: Int = 20,
        pageNum: Int = 1,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "conversaChatRecord 请求 msgNo=$msgNo, pageSize=$pageSize, pageNum=$pageNum, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        // msgNo is put in even when it is null, so the key is always present and holds null in
        // that case.
        val params = mutableMapOf<String, Any?>(
            "msgNo" to msgNo,
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.CHAT_CONVERSA_CHAT_RECORD,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestChatGroupChatRecord(
        msgNo: String?,
        pageSize: Int = 20,
        pageNum: Int = 1,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "groupChatRecord 请求 msgNo=$msgNo, pageSize=$pageSize, pageNum=$pageNum, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>(
            "msgNo" to msgNo,
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.CHAT_GROUP_CHAT_RECORD,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestChatDeleteConversa(
        msgNo: String?,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "deleteConversa 请求 msgNo=$msgNo, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>("msgNo" to msgNo)
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.CHAT_DELETE_CONVERSA,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    suspend fun requestChatCreateConversa(
        targetId: Int,
        isGroup: Int = 0,
        accessToken: String? = null
    ): ApiResult {
        // isGroup defaults to 0. targetId is sent exactly as given, with no check on its value.
        LogCollector.addLog(TAG, "createConversa 请求 targetId=$targetId, isGroup=$isGroup, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        val params = mutableMapOf<String, Any?>(
            "targetId" to targetId,
            "isGroup" to isGroup
        )
        if (!accessToken.isNullOrEmpty()) params["accessToken"] = accessToken
        return performEncryptedRequest(
            endpoint = ApiEndpoint.CHAT_CREATE_CONVERSA,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

}
