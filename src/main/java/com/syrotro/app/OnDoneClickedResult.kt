/*
 * Requests a new group with the selected user IDs, type 1 and a null third argument, authenticated
 * by the activity's access token.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService

class OnDoneClickedResult(
    private val userIdList: List<Int>,
    private val activity: SelectFriendsForGroupActivity
) {
    suspend operator fun invoke(): ApiService.ApiResult {
        return ApiService.requestInitiateGroup(
            1,
            userIdList,
            null,
            activity.accessToken
        )
    }
}
