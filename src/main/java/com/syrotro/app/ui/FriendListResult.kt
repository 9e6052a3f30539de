/*
 * Requests the friend list with the access token, returning the raw result.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

internal suspend fun HomeFragment.friendListResult(): ApiService.ApiResult {
    return ApiService.requestFriendList(getAccessToken())
}
