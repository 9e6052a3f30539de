/*
 * Posts a comment on a circle, converting ids to Int and taking the reply target from the
 * fragment's state.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

suspend fun HomeFragment.requestComment(text: String, circleId: Long): ApiService.ApiResult {
    return ApiService.requestComment(text, circleId.toInt(), null, replyTargetCommentId?.toInt(), replyTargetIdForApi, getAccessToken())
}
