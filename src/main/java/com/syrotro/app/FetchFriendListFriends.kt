/*
 * Turns an already fetched friend-list result into selectable friends by passing its decrypted
 * data to the activity's parser.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService

class FetchFriendListFriends(
    private val activity: SelectFriendsForGroupActivity,
    private val result: ApiService.ApiResult
) {
    suspend operator fun invoke(): List<SelectFriendsForGroupActivity.SelectableFriend> {
        return activity.parseFriends(result.decryptedData)
    }
}
