package com.syrotro.app.network

import com.syrotro.app.utils.LogCollector
import com.google.gson.JsonObject
import okhttp3.Interceptor
import okhttp3.Response

object ApiService {
    
    // API端点
    enum class ApiEndpoint(val path: String) {

        /**
         * Each constant carries a fixed path. Editing the string changes which server route the
         * constant calls, and renaming the constant leaves the path unchanged.
         */
        CONFIG("/half-turn/common/config"),
        LOGIN("/half-turn/login/mobileLogin"),
        REFRESH_TOKEN("/half-turn/login/refreshToken"),
        ONE_CLICK_LOGIN("/half-turn/login/oneClickLogin"),
        SMS_SEND_CODE("/half-turn/sms/send/code"),
        LOG_OFF("/half-turn/users/logOff"),
        IMPROVE_PERSONAL_INFORMATION("/half-turn/users/improvePersonalInformation"),
        GET_USER_INFO("/half-turn/users/getUserInfo"),
        OPEN_MINOR_MODE("/half-turn/users/openMinorMode"),
        CLOSE_MINOR_MODE("/half-turn/users/closeMinorMode"),
        ENTER_APP("/half-turn/users/enterApp"),
        EXIT_APP("/half-turn/users/exitApp"),
        UPDATE_USER("/half-turn/users/updateUser"),
        FRIEND_LIST("/half-turn/friend/friendList"),
        STAR_EXCHANGE("/half-turn/star/exchange"),
        STAR_RECORD("/half-turn/star/starRecord"),
        EXCHANGE_RECORDS("/half-turn/star/exchangeRecords"),
        EXCHANGE_RULES("/half-turn/star/exchangeRules"),
        CIRCLE_LIST("/half-turn/turnCircle/circleList"),
        CIRCLE_INFO("/half-turn/turnCircle/circleInfo"),
        COMMENT("/half-turn/turnCircle/comment"),
        DEL_COMMENT("/half-turn/turnCircle/delComment"),
        DEL_HALF_TURN("/half-turn/turnCircle/delHalfTurn"),
        THUMBS_UP("/half-turn/turnCircle/thumbsUp"),
        CANCEL_THUMBS_UP("/half-turn/turnCircle/cancelThumbsUp"),
        REMAINING_COMMENT("/half-turn/turnCircle/remainingComment"),
        TURN_CIRCLE_UNREAD_SUM("/half-turn/turnCircle/unreadSum"),
        RELEASE_CIRCLE("/half-turn/turnCircle/release"),
        FILE_UPLOAD("/half-turn/file/common/upload"),
        UPDATE_INVITATION_CODE("/half-turn/users/updateInvitationCode"),
        COMMON_REGION_LIST("/half-turn/common/regionList"),
        FRIEND_INFO("/half-turn/friend/friendInfo"),
        DEL_FRIEND("/half-turn/friend/delFriend"),
        MUTUAL_FRIENDS("/half-turn/friend/mutualFriend"),
        UPDATE_FRIEND("/half-turn/friend/updateFriend"),
        UPDATE_FRIENDS_OF_FRIENDS("/half-turn/friend/updateFriendsOfFriends"),
        SEARCH_RADIUS_FRIEND("/half-turn/applicaRecord/search"),
        APPLICA_ADD("/half-turn/applicaRecord/applicaAdd"),
        APPLICA_RECORD_LIST("/half-turn/applicaRecord/list"),
        APPLICA_CONFIRM("/half-turn/applicaRecord/confirm"),
        APPLICA_JOIN_PLANET("/half-turn/applicaRecord/joinPlanet"),
        APPLICA_PLANET_NO_SEE("/half-turn/applicaRecord/planetNoSee"),
        APPLICA_PERSONALITY_SHOW("/half-turn/applicaRecord/personalityShow"),
        APPLICA_QUIT_PLANET("/half-turn/applicaRecord/quitPlanet"),
        POPUP_LIST("/half-turn/popup/list"),
        POPUP_SHOW("/half-turn/popup/show"),
        ACTIVITY_LIST("/half-turn/activity/activityList"),
        ACTIVITY_INFO("/half-turn/activity/activityInfo"),
        ACTIVITY_RELEASE("/half-turn/activity/release"),
        ACTIVITY_REPLY("/half-turn/activity/reply"),
        ACTIVITY_DEL_REPLY("/half-turn/activity/delReply"),
        ACTIVITY_REMAINING_REPLY("/half-turn/activity/remainingReply"),
        ACTIVITY_CANCEL("/half-turn/activity/cancel"),
        REGISTRA("/half-turn/registra/activity"),
        REGISTRA_CANCEL("/half-turn/registra/cancelRegistra"),
        REMIND_CIRCLE_LIST_MSG("/half-turn/remind/circleListMsg"),
        REMIND_CIRCLE_LIST_READ_MSG("/half-turn/remind/circleListReadMsg"),
        REMIND_ACTIVITY_UNREAD_LIST_MSG("/half-turn/remind/activityUnReadListMsg"),
        REMIND_ACTIVITY_READ_LIST_MSG("/half-turn/remind/activityReadListMsg"),
        REMIND_ACTIVITY_MSG("/half-turn/remind/activityMsg"),
        REMIND_ACTIVITY_READ_MSG("/half-turn/remind/activityReadMsg"),
        CHAT_CONVERSA_LIST("/half-turn/chat/conversaList"),
        CHAT_CONVERSA_CHAT_RECORD("/half-turn/chat/conversaChatRecord"),
        CHAT_GROUP_CHAT_RECORD("/half-turn/chat/groupChatRecord"),
        CHAT_DELETE_CONVERSA("/half-turn/chat/deleteConversa"),
        CHAT_CREATE_CONVERSA("/half-turn/chat/createConversa"),
        GROUP_INITIATE_GROUP("/half-turn/group/initiateGroup"),
        GROUP_GET_GROUP_DETAIL("/half-turn/group/getGroupDetail"),
        GROUP_UPDATE_GROUP_NOTICE("/half-turn/group/updateGroupNotice"),
        GROUP_UPDATE_GROUP_NAME("/half-turn/group/updateGroupName"),
        GROUP_QUIT_GROUP("/half-turn/group/quitGroup"),
        GROUP_DISMISS_GROUP("/half-turn/group/dismissGroup"),
        GROUP_INVITE_GROUP_MEMBER("/half-turn/group/inviteGroupMember"),
        GROUP_KICK_GROUP_MEMBER("/half-turn/group/kickGroupMember"),
        GROUP_REMOVE_ADMIN("/half-turn/group/removeAdmin"),
        GROUP_APPOINT_ADMIN("/half-turn/group/appointAdmin"),
        DEVICE_LIST("/half-turn/device/deviceList"),
        FEEDBACK_COMPLAINT_OPTIONS_LIST("/half-turn/feedback/complaintOptionsList"),
        FEEDBACK_SUBMIT_FEEDBACK("/half-turn/feedback/submitFeedback"),
        FEEDBACK_MY_FEEDBACK("/half-turn/feedback/myFeedback"),
        BLACKLIST_PULL_BLACK("/half-turn/blacklist/pullBlack"),
        BLACKLIST_REMOVE("/half-turn/blacklist/removeFromBlacklist"),
        BLACKLIST_LIST("/half-turn/blacklist/blackList"),
        PAY_PRE_SIGNING("/half-turn/pay/preSigning"),
        PAY_PLACE_ORDER("/half-turn/pay/placeOrder"),
        GOODS_LIST("/half-turn/goods/list"),
        MY_PLANET("/half-turn/answer/myPlanet"),

    }
    
    /**
     * API响应结果
     */
    data class ApiResult(
        val code: Int,
        val message: String,
        val requestId: String,
        val result: String,
        val data: JsonObject?,
        val rawResponse: String = "",
        val decryptedData: String = ""
    ) {
        /**
         * This is true only for code -1 together with result "error", the pair that Error() sets.
         * A server reply carrying those same two values would also match.
         */
        val isTransportError: Boolean
            get() = code == -1 && result == "error"

        companion object {
            /**
             * This passes its arguments straight to the constructor. Leaving out rawResponse and
             * decryptedData gives them empty strings.
             */
            fun Success(
                code: Int,
                message: String,
                requestId: String,
                result: String,
                data: JsonObject?,
                rawResponse: String = "",
                decryptedData: String = ""
            ) = ApiResult(code, message, requestId, result, data, rawResponse, decryptedData)

            /**
             * A transport error has no requestId, no data, and empty raw and decrypted text. The
             * -1 code and the "error" result must stay in step with isTransportError.
             */
            fun Error(message: String) = ApiResult(-1, message, "", "error", null)
        }
    }
    
    /**
     * HTTP日志拦截器（自定义日志记录到LogCollector）
     */
    private class HttpLoggingInterceptor : Interceptor {
        
        /**
         * Each call logs the URL, method and request body first, then runs the rest of the chain.
         * After that it logs the status, the elapsed time and the response body.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            
            // nanoTime is monotonic, so the measured duration is not affected by changes to the
            // wall clock.
            val startTime = System.nanoTime()
            LogCollector.addLog("Network", "发送请求: ${request.url}", LogCollector.LogLevel.DEBUG)
            LogCollector.addLog("Network", "请求方法: ${request.method}", LogCollector.LogLevel.DEBUG)
            
            // 记录请求体
            val requestBody = request.body
            // Writing the body into a separate buffer lets it be logged as UTF-8 text before it is
            // sent on by proceed().
            if (requestBody != null) {
                val buffer = okio.Buffer()
                requestBody.writeTo(buffer)
                val bodyString = buffer.readUtf8()
                LogCollector.addLog(
                    "Network",
                    "请求体: ${summarizeForLog(bodyString)}",
                    LogCollector.LogLevel.DEBUG
                )
            }
            
            val response = chain.proceed(request)
            val endTime = System.nanoTime()
            // The timing covers sending the request and receiving the headers. The body is read
            // after endTime, so its download time is not included. For example, 12_345_678 ns
            // becomes 12.345678 ms.
            val duration = (endTime - startTime) / 1_000_000.0 // 转换为毫秒
            
            // isSuccessful covers codes 200 to 299. Any other code, including redirects, is logged
            // at WARN.
            LogCollector.addLog(
                "Network",
                "收到响应: ${response.code} (${duration}ms)",
                if (response.isSuccessful) LogCollector.LogLevel.SUCCESS else LogCollector.LogLevel.WARN
            )
            
            // 记录响应体
            val responseBody = response.body
            // string() consumes the body, which can be read only once, so the whole body is held
            // in memory here and passed on as a new body below. A missing body yields an empty
            // string, and the rebuilt body then has a null content type.
            val responseBodyString = responseBody?.string() ?: ""
            LogCollector.addLog(
                "Network",
                "响应体: ${summarizeForLog(responseBodyString)}",
                LogCollector.LogLevel.DEBUG
            )
            
            // 重新构建响应（因为responseBody已经被读取）
            return response.newBuilder()
                .body(okhttp3.ResponseBody.create(responseBody?.contentType(), responseBodyString))
                .build()
        }
    }
}
