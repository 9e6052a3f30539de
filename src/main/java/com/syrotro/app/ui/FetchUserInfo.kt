/*
 * Requests user info from the API using the fragment's access token.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

suspend fun HomeFragment.fetchUserInfo(): ApiService.ApiResult {
    return ApiService.requestGetUserInfo(getAccessToken())
}
