package com.syrotro.app.network

import com.syrotro.app.utils.LogCollector

/**
 * Stateless singleton. Every request method follows the same steps: log the call, build a params
 * map, add the token only when it is non-empty, then delegate to performEncryptedRequest with the
 * map nested under the single key "params".
 */
object ApiService {
    /**
     * Tag under which every request made by this object is recorded in LogCollector.
     */
    private const val TAG = "ApiService"

    /**
     * 发起群聊
     */
    suspend fun requestInitiateGroup(
        type: Int,
        userIdList: List<Int>,
        activityId: Long? = null,
        accessToken: String? = null
    ): ApiResult {
        // The log records only whether a token is present, never its value. An activityId of 0 or
        // below is still printed here even though the check below leaves it out of the request.
        LogCollector.addLog(TAG, "initiateGroup 请求 type=$type, activityId=${activityId ?: "(不传)"}, userIdList=$userIdList, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        // mutableMapOf keeps insertion order, so when the token is added it always comes after the
        // business fields.
        val businessParams = mutableMapOf<String, Any?>(
            "type" to type,
            "userIdList" to userIdList
        )
        // activityId 仅在大于 0 时传
        if (activityId != null && activityId > 0) {
            // Null, zero and negative IDs are all omitted from the request rather than sent.
            businessParams["activityId"] = activityId
        }
        // An empty token counts as absent inside params, but the unchanged value, empty or not, is
        // still passed as the separate accessToken argument.
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        // The request body becomes {"params": {...}}. The token travels both inside that map and
        // as its own argument.
        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_INITIATE_GROUP,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 获取群详情
     */
    suspend fun requestGetGroupDetail(
        groupId: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "getGroupDetail 请求 groupId=$groupId, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_GET_GROUP_DETAIL,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 更新群公告
     */
    suspend fun requestUpdateGroupNotice(
        groupId: Int,
        groupNotice: String,
        accessToken: String? = null
    ): ApiResult {
        // The notice is logged by its length only, not by its text.
        LogCollector.addLog(TAG, "updateGroupNotice 请求 groupId=$groupId, noticeLen=${groupNotice.length}, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId,
            "groupNotice" to groupNotice
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_UPDATE_GROUP_NOTICE,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 更新群名称
     */
    suspend fun requestUpdateGroupName(
        groupId: Int,
        groupName: String,
        accessToken: String? = null
    ): ApiResult {
        // The name is logged by its length only, not by its text.
        LogCollector.addLog(TAG, "updateGroupName 请求 groupId=$groupId, nameLen=${groupName.length}, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId,
            "groupName" to groupName
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_UPDATE_GROUP_NAME,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 退出群聊
     */
    suspend fun requestQuitGroup(
        groupId: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "quitGroup 请求 groupId=$groupId, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_QUIT_GROUP,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 解散群聊
     */
    suspend fun requestDismissGroup(
        groupId: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "dismissGroup 请求 groupId=$groupId, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_DISMISS_GROUP,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 拉人入群
     */
    suspend fun requestInviteGroupMember(
        groupId: Int,
        userIdList: List<Int>,
        accessToken: String? = null
    ): ApiResult {
        // userIdList is logged in full and sent exactly as given. An empty list or repeated IDs
        // are not checked here.
        LogCollector.addLog(TAG, "inviteGroupMember 请求 groupId=$groupId, userIdList=$userIdList, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId,
            "userIdList" to userIdList
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_INVITE_GROUP_MEMBER,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 踢人出群
     */
    suspend fun requestKickGroupMember(
        groupId: Int,
        userIdList: List<Int>,
        accessToken: String? = null
    ): ApiResult {
        // Same shape as the invite call. The list is forwarded unchecked.
        LogCollector.addLog(TAG, "kickGroupMember 请求 groupId=$groupId, userIdList=$userIdList, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId,
            "userIdList" to userIdList
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_KICK_GROUP_MEMBER,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 取消管理员
     */
    suspend fun requestRemoveAdmin(
        groupId: Int,
        userId: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "removeAdmin 请求 groupId=$groupId, userId=$userId, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId,
            "userId" to userId
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_REMOVE_ADMIN,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 任命管理员
     */
    suspend fun requestAppointAdmin(
        groupId: Int,
        userId: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "appointAdmin 请求 groupId=$groupId, userId=$userId, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        val businessParams = mutableMapOf<String, Any?>(
            "groupId" to groupId,
            "userId" to userId
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.GROUP_APPOINT_ADMIN,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 设备列表
     */
    suspend fun requestDeviceList(
        pageSize: Int = 20,
        pageNum: Int = 1,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "deviceList 请求 pageSize=$pageSize, pageNum=$pageNum, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        // This call uses the key "pageNum", while the feedback and star record calls use "page".
        // The names are not interchangeable across these calls.
        val businessParams = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.DEVICE_LIST,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 举报选项列表
     */
    suspend fun requestComplaintOptionsList(
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "complaintOptionsList 请求（空参数），带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        // Without a token this still sends {"params": {}}. The wrapper key is always present even
        // when there are no fields.
        val businessParams = if (!accessToken.isNullOrEmpty()) {
            mapOf("accessToken" to accessToken)
        } else {
            emptyMap<String, Any?>()
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.FEEDBACK_COMPLAINT_OPTIONS_LIST,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 提交反馈/举报
     */
    suspend fun requestSubmitFeedback(
        optionsId: Int,
        reportedUserId: Int,
        type: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "submitFeedback 请求 optionsId=$optionsId, reportedUserId=$reportedUserId, type=$type, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        // optionsId, reportedUserId and type are forwarded without any range check.
        val businessParams = mutableMapOf<String, Any?>(
            "optionsId" to optionsId,
            "reportedUserId" to reportedUserId,
            "type" to type
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.FEEDBACK_SUBMIT_FEEDBACK,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 我的反馈记录
     */
    suspend fun requestMyFeedback(
        pageSize: Int = 20,
        page: Int = 1,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "myFeedback 请求 pageSize=$pageSize, page=$page, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        // The key here is "page", not "pageNum" as in the device list.
        val businessParams = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "page" to page
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.FEEDBACK_MY_FEEDBACK,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 兑换星星
     */
    suspend fun requestStarExchange(
        star: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "starExchange 请求，star=$star, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        // star is sent as given, so zero or negative counts reach the request unchanged.
        val businessParams = mutableMapOf<String, Any?>(
            "star" to star
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.STAR_EXCHANGE,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }

    /**
     * 星星流水/记录
     */
    suspend fun requestStarRecord(
        pageSize: Int = 0,
        page: Int = 0,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "starRecord 请求，pageSize=$pageSize, page=$page, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)

        // Unlike the other paged calls, which default to 20 and 1, this one defaults both values
        // to 0 and sends them unchanged.
        val businessParams = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "page" to page
        )
        if (!accessToken.isNullOrEmpty()) {
            businessParams["accessToken"] = accessToken
        }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.STAR_RECORD,
            businessParams = mapOf("params" to businessParams),
            accessToken = accessToken
        )
    }
}
