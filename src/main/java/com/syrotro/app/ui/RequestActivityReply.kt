/*
 * Posts a reply to an activity, forwarding the optional reply and target ids with the access
 * token.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

suspend fun HomeFragment.requestActivityReply(activityId: Long, text: String, replyId: Long?, targetId: Int?): ApiService.ApiResult {
    return ApiService.requestActivityReply(activityId, text, replyId, targetId, getAccessToken())
}
