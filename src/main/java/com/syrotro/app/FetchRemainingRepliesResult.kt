/*
 * Requests an activity's remaining replies after the given reply, using the screen's token.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService

internal suspend fun ActivityDetailActivity.fetchRemainingRepliesResult(
    aid: Long,
    replyId: Long
): ApiService.ApiResult =
    ApiService.requestActivityRemainingReply(aid, replyId, "", accessToken)
