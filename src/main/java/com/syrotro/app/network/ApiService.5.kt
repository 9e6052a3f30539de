package com.syrotro.app.network

import com.syrotro.app.utils.LogCollector

// Request builders for exchange records and rules, circles, activities, replies, sign-ups,
// cancellations and comments. Each one logs its inputs and sends its parameters through the
// encrypted request path.
class ApiService {
    
    /**
     * 请求交易记录（exchangeRecords 接口）
     */
    suspend fun requestExchangeRecords(
        pageSize: Int,
        page: Int,
        accessToken: String?
    ): ApiResult {
        // Only the presence of a token is logged, never its value. Keep it that way in new log
        // lines.
        LogCollector.addLog("ApiService", "exchangeRecords 请求，pageSize=$pageSize, page=$page, 带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        // Paging values go out as given, with no range check. Bounds are left to the server.
        val params = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "page" to page
        )
        // The token goes into the body only when it is non-empty, and it is also handed to
        // performEncryptedRequest as a separate argument. Every method in this class follows this
        // same pattern.
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        // Every request nests its fields under a single "params" key rather than sending them at
        // the top level.
        return performEncryptedRequest(ApiEndpoint.EXCHANGE_RECORDS, mapOf("params" to params), accessToken)
    }

    
    /**
     * 请求交易规则（exchangeRules 接口）
     */
    suspend fun requestExchangeRules(accessToken: String?=null): ApiResult {
        LogCollector.addLog("ApiService", "exchangeRules 请求，带Token=${!accessToken.isNullOrEmpty()}", LogCollector.LogLevel.INFO)
        // This body is a fixed placeholder shape with "empty" set to true and empty nested maps.
        // The only variable part is the optional accessToken added below.
        val params= mutableMapOf<String, Any?>(
            "empty" to true,
            "innerMap" to mapOf(
                "additionalProp1" to mapOf<String, Any>(),
                "additionalProp2" to mapOf<String, Any>(),
                "additionalProp3" to mapOf<String, Any>()
            ),
            "additionalProp1" to mapOf<String, Any>(),
            "additionalProp2" to mapOf<String, Any>(),
            "additionalProp3" to mapOf<String, Any>()
        )

        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }

        return performEncryptedRequest(ApiEndpoint.EXCHANGE_RULES, mapOf("params" to params), accessToken)
    }
    
    /**
     * 请求圈子列表（circleList 接口）
     *
     * 必填：pageSize（每页长度）、pageNum（页码，默认1）
     * 非必填：range、userId，为空时不传
     */
    suspend fun requestCircleList(
        pageSize: Int = 10,
        pageNum: Int = 1,
        range: Int? = null,
        userId: String? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "circleList 请求，pageSize=$pageSize, pageNum=$pageNum, " +
                "range=${range ?: "(不传)"}, userId=${userId ?: "(不传)"}, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        // pageSize and pageNum are always sent, defaulting to 10 and 1. range and userId are added
        // only when non-null.
        val params = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        range?.let { params["range"] = it }
        userId?.let { params["userId"] = it }
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.CIRCLE_LIST, mapOf("params" to params), accessToken)
    }


    /**
     * 请求活动列表（activityList 接口）
     *
     * 必填：pageSize（每页长度）、pageNum（页码，默认1）
     * 非必填：range、type、userId，为空时不传
     */
    suspend fun requestActivityList(
        pageSize: Int = 10,
        pageNum: Int = 1,
        range: Int? = null,
        type: Int? = null,
        userId: String? = null,
        accessToken: String? = null
    ): ApiResult {
        // In this log, type prints as "null" when absent, whereas range and userId show the "(不传)"
        // marker.
        LogCollector.addLog(
            "ApiService",
            "activityList 请求，pageSize=$pageSize, pageNum=$pageNum, " +
                "range=${range ?: "(不传)"}, type=$type, userId=${userId ?: "(不传)"}, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>(
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        range?.let { params["range"] = it }
        type?.let { params["type"] = it }
        userId?.let { params["userId"] = it }
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.ACTIVITY_LIST, mapOf("params" to params), accessToken)
    }

    /**
     * 请求活动详情（activityInfo 接口）
     *
     * @param activityId 活动 ID，必填
     */
    suspend fun requestActivityInfo(
        activityId: Long,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "activityInfo 请求 activityId=$activityId, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>("activityId" to activityId)
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.ACTIVITY_INFO, mapOf("params" to params), accessToken)
    }

    /**
     * 发布活动（activity/release 接口）
     *
     * @param title      标题
     * @param context    描述
     * @param activityImg 图片
     * @param statrTime  开始时间
     * @param endTime    结束时间
     * @param address    地址
     * @param lng        经度，默认空串
     * @param lat        纬度，默认空串
     * @param perCapita  人均
     * @param peopleNum  名额上限
     * @param upToTime   报名截止时间
     * @param range      可见范围，默认2
     */
    suspend fun requestReleaseActivity(
        title: String,
        context: String,
        activityImg: String,
        statrTime: String,
        endTime: String,
        address: String,
        lng: String = "",
        lat: String = "",
        perCapita: String,
        peopleNum: Int,
        upToTime: String,
        range: Int = 2,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "activity/release 请求，title=$title, peopleNum=$peopleNum, range=$range, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        // lng and lat are always sent. When no coordinates are given they go out as empty strings
        // rather than being omitted. range is also always sent, defaulting to 2.
        val params = mutableMapOf<String, Any?>(
            "title" to title,
            "context" to context,
            "activityImg" to activityImg,
            "statrTime" to statrTime,
            "endTime" to endTime,
            "address" to address,
            "lng" to lng,
            "lat" to lat,
            "perCapita" to perCapita,
            "peopleNum" to peopleNum,
            "upToTime" to upToTime,
            "range" to range
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.ACTIVITY_RELEASE, mapOf("params" to params), accessToken)
    }

    suspend fun requestActivityReply(
        activityId: Long,
        context: String,
        replyId: Long? = null,
        targetId: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        // Only the length of the reply text is logged, not the text itself.
        LogCollector.addLog(
            "ApiService",
            "activity/reply 请求 activityId=$activityId, context长度=${context.length}, " +
                "replyId=$replyId, targetId=$targetId, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>(
            "activityId" to activityId,
            "context" to context
        )
        // A replyId of zero or below is dropped just like null, so the request then goes out as a
        // top-level reply to the activity rather than a reply to a comment.
        replyId?.takeIf { it > 0 }?.let { params["replyId"] = it }
        // Unlike replyId, targetId is only filtered for zero. A negative targetId is still sent.
        targetId?.takeIf { it != 0 }?.let { params["targetId"] = it }
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.ACTIVITY_REPLY, mapOf("params" to params), accessToken)
    }

    suspend fun requestActivityDelReply(
        commentId: Long,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "delReply 请求 commentId=$commentId, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>("commentId" to commentId)
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.ACTIVITY_DEL_REPLY, mapOf("params" to params), accessToken)
    }

    suspend fun requestActivitySignUp(
        activityId: Long,
        accessToken: String?
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "registra/activity 请求 activityId=$activityId, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>("activityId" to activityId)
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.REGISTRA, mapOf("params" to params), accessToken)
    }

    /**
     * 查询活动剩余回复（activity/remainingReply 接口）
     * 参数: activityId, replyId, userId, accessToken
     */
    suspend fun requestActivityRemainingReply(
        activityId: Long,
        replyId: Long,
        userId: String = "",
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "remainingReply 请求 activityId=$activityId, replyId=$replyId, userId=$userId",
            LogCollector.LogLevel.INFO
        )
        // userId is always included, so the default "" is sent as an empty value rather than left
        // out. This log line does not record whether a token is present.
        val params = mutableMapOf<String, Any?>(
            "activityId" to activityId,
            "replyId" to replyId,
            "userId" to userId
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.ACTIVITY_REMAINING_REPLY, mapOf("params" to params), accessToken)
    }

    suspend fun requestActivityCancel(
        activityId: Long,
        cancelMsg: String,
        accessToken: String? = null
    ): ApiResult {
        // Unlike the reply and comment logs, this line records the full cancelMsg text.
        LogCollector.addLog(
            "ApiService",
            "activity/cancel 请求 activityId=$activityId, cancelMsg=$cancelMsg, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>(
            "activityId" to activityId,
            "cancelMsg" to cancelMsg
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.ACTIVITY_CANCEL, mapOf("params" to params), accessToken)
    }

    suspend fun requestActivityCancelSignUp(
        activityId: Long,
        reason: String,
        accessToken: String?
    ): ApiResult {
        // The full reason text is written to the log here.
        LogCollector.addLog(
            "ApiService",
            "registra/cancelRegistra 请求 activityId=$activityId, reason=$reason, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>(
            "activityId" to activityId,
            "reason" to reason
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.REGISTRA_CANCEL, mapOf("params" to params), accessToken)
    }

    /**
     * 请求圈子详情（circleInfo 接口）
     *
     * accessToken 为空时不传。
     *
     * @param circleId 圈子 ID，必填
     */
    suspend fun requestCircleInfo(
        circleId: Long,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            "ApiService",
            "circleInfo 请求 circleId=$circleId, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>(
            "circleId" to circleId
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.CIRCLE_INFO, mapOf("params" to params), accessToken)
    }

    suspend fun requestComment(
        context: String,
        circleId: Int,
        activityImg: String? = null,
        commentId: Int? = null,
        targetId: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        // As with replies, only the comment length is logged.
        LogCollector.addLog(
            "ApiService",
            "comment 请求 circleId=$circleId, context长度=${context.length}, " +
                "commentId=$commentId, targetId=$targetId, 带Token=${!accessToken.isNullOrEmpty()}",
            LogCollector.LogLevel.INFO
        )
        val params = mutableMapOf<String, Any?>(
            "context" to context,
            "circleId" to circleId
        )
        // An empty image string is treated like null and left out, so callers may pass "" when
        // there is no image.
        activityImg?.takeIf { it.isNotEmpty() }?.let { params["activityImg"] = it }
        // Here commentId and targetId are sent whenever they are non-null, zero included. This
        // differs from requestActivityReply, which drops zero values. Keep the two rules apart
        // when changing either one.
        commentId?.let { params["commentId"] = it }
        targetId?.let { params["targetId"] = it }
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        return performEncryptedRequest(ApiEndpoint.COMMENT, mapOf("params" to params), accessToken)
    }

}
