/*
 * Suspends while requesting the friend list from the server with the activity's access token.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService

class FetchFriendListResult(private val activity: SelectFriendsForGroupActivity) {
    suspend operator fun invoke(): ApiService.ApiResult {
        return ApiService.requestFriendList(activity.accessToken)
    }
}
