/*
 * Sends the request to invite the given user IDs into the group whose ID the activity holds, using
 * the activity's access token.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService

class OnInviteDoneResult(
    private val activity: SelectFriendsForGroupActivity,
    private val userIdList: List<Int>
) {
    suspend operator fun invoke(): ApiService.ApiResult {
        return ApiService.requestInviteGroupMember(
            activity.inviteGroupId,
            userIdList,
            activity.accessToken
        )
    }
}
