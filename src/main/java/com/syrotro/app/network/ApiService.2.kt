package com.syrotro.app.network

import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.LogCollector.LogLevel

/**
 * Every request wraps its business fields in a single "params" map and delegates to
 * performEncryptedRequest. The accessToken is always passed alongside that map as its own
 * argument.
 */
object ApiService {
    /**
     * TAG prefixes every log line from this object.
     */
    private const val TAG = "ApiService"

    /**
     * 更新邀请码
     * 
     * 参数: params字段为空对象 {}
     * 
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestUpdateInvitationCode(accessToken: String? = null): ApiResult {
        // The log records only whether a non-empty token was given, never the token itself.
        LogCollector.addLog(TAG, "updateInvitationCode 请求，带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）- 使用空Map
        val params = emptyMap<String, Any>()
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.UPDATE_INVITATION_CODE,
            businessParams = mapOf("params" to params),  // 使用mapOf确保params字段存在（即使为空Map）
            accessToken = accessToken
        )
    }

    /**
     * 获取好友详情
     * 
     * 参数: params字段包含{ "userId": 用户ID }（userId为null时不发送）
     * 
     * @param userId 好友用户ID（可选）
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestFriendInfo(
        userId: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "friendInfo 请求 userId=$userId, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        val params = mutableMapOf<String, Any>()
        // Any non-null userId is sent, including 0 or a negative value. A null userId leaves
        // params as {}, which is still wrapped under "params".
        userId?.let { params["userId"] = it }
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.FRIEND_INFO,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 获取地区列表
     * 
     * 参数: params字段包含 { "country": 国家ID, "level": 层级 }，code 非空白时一并发送
     * 
     * @param country 国家ID
     * @param level 层级
     * @param regionCode 层级对应的地区code（可选，空白时不发送）
     * @param accessToken 用户的 accessToken（可选，但如果提供会一起发送）
     * @return ApiResult
     */
    suspend fun requestRegionList(
        country: Int,
        level: Int,
        regionCode: String = "",
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "regionList 请求 country=$country, level=$level, code=$regionCode, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        val params = mutableMapOf<String, Any>(
            "country" to country,
            "level" to level
        )
        
        // code字段仅在有值时添加
        if (regionCode.isNotBlank()) {
            // isNotBlank drops both "" and whitespace-only codes such as "  ". Any other value is
            // sent exactly as given, without trimming.
            params["code"] = regionCode
        }
        
        // 如果提供了accessToken，添加到params中
        if (!accessToken.isNullOrEmpty()) {
            // The token goes into params here and is also handed to performEncryptedRequest, so it
            // travels twice. An empty string is left out of params but is still passed on as
            // accessToken.
            params["accessToken"] = accessToken
        }
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.COMMON_REGION_LIST,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 删除好友
     * 
     * 参数: params字段包含 { "userId": 好友用户ID }
     * 
     * @param userId 好友用户ID
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestDelFriend(
        userId: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "delFriend 请求 userId=$userId, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        val params = mapOf("userId" to userId)
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.DEL_FRIEND,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 拉黑好友
     * 
     * 参数: params字段包含 { "unumber": "用户数字ID" }
     * 
     * @param unumber 用户数字ID
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestPullBlack(
        unumber: String,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "pullBlack 请求 unumber=$unumber, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        val params = mapOf("unumber" to unumber)
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.BLACKLIST_PULL_BLACK,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 从黑名单中 移除/解除拉黑关系
     * 
     * 参数: params字段包含 { "unumber": "用户数字ID" }
     * 
     * @param unumber 用户数字ID
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestRemoveFromBlacklist(
        unumber: String,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "removeFromBlacklist 请求 unumber=$unumber, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        val params = mapOf("unumber" to unumber)
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.BLACKLIST_REMOVE,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 查询 拉黑名单 列表
     * 
     * 参数: params字段包含 { "pageSize": 每页大小, "pageNum": 页码 }，
     *   userId 大于0时、accessToken 非空时一并发送
     * 
     * @param pageSize 每页大小（可选，默认20）
     * @param pageNum 页码（可选，默认1）
     * @param userId 用户ID（可选，仅大于0时发送）
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestBlacklist(
        pageSize: Int = 20,
        pageNum: Int = 1,
        userId: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "blackList 请求 pageSize=$pageSize, pageNum=$pageNum, userId=$userId, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        val params = mutableMapOf<String, Any>(
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        // 如果提供了userId（非null且大于0），添加到params中
        if (userId != null && userId > 0) {
            // Only a positive userId is sent. For example, userId=0 or -1 is dropped, and the
            // request carries only paging and the token.
            params["userId"] = userId
        }
        // 如果提供了accessToken，也添加到params中
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.BLACKLIST_LIST,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 查询共同好友
     *
     * 参数: params字段包含 { "userId": 查看用户的ID }
     */
    suspend fun requestMutualFriends(
        userId: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "mutualFriend 请求 userId=$userId, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)

        // 业务参数（params字段）
        val params = mapOf("userId" to userId)

        return performEncryptedRequest(
            endpoint = ApiEndpoint.MUTUAL_FRIENDS,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 好友关系操作（设置备注、屏蔽、免打扰、关心等）
     *
     * 说明：
     * - remark/noSee/notSee/careStatus 可以按需传入其中一个或多个
     * - 为 null 的参数不发送
     */
    suspend fun requestUpdateFriend(
        userId: Int,
        remark: String? = null,
        noSee: Int? = null,
        notSee: Int? = null,
        careStatus: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            TAG,
            "updateFriend 请求 userId=$userId, remark=$remark, noSee=$noSee, notSee=$notSee, careStatus=$careStatus, 带Token=${!accessToken.isNullOrEmpty()}",
            LogLevel.INFO
        )

        // userId is always sent. Each optional field is added only when non-null, so remark="" is
        // still sent and can clear a remark. Fields left null are omitted rather than sent as
        // null.
        val params = mutableMapOf<String, Any>("userId" to userId)
        remark?.let { params["remark"] = it }
        noSee?.let { params["noSee"] = it }
        notSee?.let { params["notSee"] = it }
        careStatus?.let { params["careStatus"] = it }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.UPDATE_FRIEND,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 更新好友的好友绑定关系
     *
     * 参数：
     *   - userId: 好友用户 ID
     *   - remark / noSee / notSee / careStatus：与 updateFriend 保持一致，按需传入
     */
    suspend fun requestUpdateFriendsOfFriends(
        userId: Int,
        remark: String? = null,
        noSee: Int? = null,
        notSee: Int? = null,
        careStatus: Int? = null,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(
            TAG,
            "updateFriendsOfFriends 请求 userId=$userId, remark=$remark, noSee=$noSee, notSee=$notSee, careStatus=$careStatus, 带Token=${!accessToken.isNullOrEmpty()}",
            LogLevel.INFO
        )

        // This builds the same field set as requestUpdateFriend. A field added to one of them
        // needs adding to the other to keep the two requests aligned.
        val params = mutableMapOf<String, Any>("userId" to userId)
        remark?.let { params["remark"] = it }
        noSee?.let { params["noSee"] = it }
        notSee?.let { params["notSee"] = it }
        careStatus?.let { params["careStatus"] = it }

        return performEncryptedRequest(
            endpoint = ApiEndpoint.UPDATE_FRIENDS_OF_FRIENDS,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 搜索区域内的好友
     * 
     * 参数: params字段包含 { "unumber": "用户数字ID" }
     * 
     * @param unumber 用户数字ID
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestSearchRadiusFriend(
        unumber: String,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "searchRadiusFriend 请求 unumber=$unumber, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        val params = mutableMapOf<String, Any>("unumber" to unumber)
        
        // 如果提供了accessToken，也添加到params中
        if (!accessToken.isNullOrEmpty()) {
            // Here a non-empty token is also copied into params, which is not done by
            // requestFriendInfo, requestDelFriend, requestPullBlack, requestRemoveFromBlacklist or
            // requestMutualFriends.
            params["accessToken"] = accessToken
        }
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.SEARCH_RADIUS_FRIEND,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 查询别人发给我的好友请求列表
     * 
     * 参数: params字段包含 { "pageSize": 每页大小, "pageNum": 页码 }
     * 
     * @param pageSize 每页大小（可选，默认20）
     * @param pageNum 页码（可选，默认1）
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestApplicaRecordList(
        pageSize: Int = 20,
        pageNum: Int = 1,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "applicaRecordList 请求，pageSize=$pageSize, pageNum=$pageNum, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        // 如果提供了accessToken，也添加到params中
        val params = mutableMapOf<String, Any>(
            "pageSize" to pageSize,
            "pageNum" to pageNum
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.APPLICA_RECORD_LIST,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 确认别人发给我的好友请求
     * 
     * 参数: params字段包含 { "recordId": 请求记录ID, "status": 状态值 }
     * 
     * @param recordId 请求记录ID
     * @param status 状态值
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestApplicaConfirm(
        recordId: Int,
        status: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "applicaConfirm 请求，recordId=$recordId, status=$status, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        // 如果提供了accessToken，也添加到params中
        val params = mutableMapOf<String, Any>(
            "recordId" to recordId,
            "status" to status
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.APPLICA_CONFIRM,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 发送好友请求
     * 
     * 参数: params字段包含 { "userId": 好友用户ID, "invitationCode": "邀请码", "content": "申请内容" }
     * 
     * @param userId 好友用户ID
     * @param invitationCode 用户邀请码
     * @param content 申请内容
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestApplicaAdd(
        userId: Int,
        invitationCode: String,
        content: String,
        accessToken: String? = null
    ): ApiResult {
        // Only the length of invitationCode is logged, never its value. For example, "ABC123"
        // appears as 6.
        LogCollector.addLog(TAG, "applicaAdd 请求 userId=$userId, invitationCode长度=${invitationCode.length}, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        // 如果提供了accessToken，也添加到params中
        val params = mutableMapOf<String, Any>(
            "userId" to userId,
            "invitationCode" to invitationCode,
            "content" to content
        )
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.APPLICA_ADD,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 加入星球
     * 
     * 参数: params字段包含 { "invitationCode": "邀请码" }
     * 
     * @param invitationCode 邀请码
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestJoinPlanet(
        invitationCode: String,
        accessToken: String? = null
    ): ApiResult {
        // As in requestApplicaAdd, only the length of invitationCode goes to the log.
        LogCollector.addLog(TAG, "joinPlanet 请求 invitationCode长度=${invitationCode.length}, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        // 如果提供了accessToken，也添加到params中
        val params = mutableMapOf<String, Any>("invitationCode" to invitationCode)
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.APPLICA_JOIN_PLANET,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }

    /**
     * 设置申请记录忽略
     * 
     * 参数: params字段包含 { "noSee": 忽略标志 }
     * 
     * @param noSee 忽略标志
     * @param accessToken 用户的 accessToken
     * @return ApiResult
     */
    suspend fun requestPlanetNoSee(
        noSee: Int,
        accessToken: String? = null
    ): ApiResult {
        LogCollector.addLog(TAG, "planetNoSee 请求 noSee=$noSee, 带Token=${!accessToken.isNullOrEmpty()}", LogLevel.INFO)
        
        // 业务参数（params字段）
        // 如果提供了accessToken，也添加到params中
        val params = mutableMapOf<String, Any>("noSee" to noSee)
        if (!accessToken.isNullOrEmpty()) {
            params["accessToken"] = accessToken
        }
        
        return performEncryptedRequest(
            endpoint = ApiEndpoint.APPLICA_PLANET_NO_SEE,
            businessParams = mapOf("params" to params),
            accessToken = accessToken
        )
    }
}
