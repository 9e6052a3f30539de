package com.syrotro.app

import com.syrotro.app.network.ApiService

/**
 * 拉取好友详情：userId 与 token 都在调用时从页面读取。
 * Switches no dispatcher itself, so the caller picks the thread.
 */
internal suspend fun fetchFriendInfoResult(activity: FriendDetailActivity): ApiService.ApiResult {
    return ApiService.requestFriendInfo(activity.userId, activity.accessToken)
}
