/*
 * Requests removal of the given user IDs from the group named by the activity's inviteGroupId,
 * using its access token.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService

class OnKickDoneResult(
    private val activity: SelectFriendsForGroupActivity,
    private val userIdList: List<Int>
) {
    suspend operator fun invoke(): ApiService.ApiResult {
        return ApiService.requestKickGroupMember(
            activity.inviteGroupId,
            userIdList,
            activity.accessToken
        )
    }
}
