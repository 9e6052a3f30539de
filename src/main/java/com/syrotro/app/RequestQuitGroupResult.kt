/*
 * Sends a quit-group request for groupId with the activity's access token.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService

internal suspend fun requestQuitGroupResult(groupId: Int, activity: GroupDetailActivity): ApiService.ApiResult {
    return ApiService.requestQuitGroup(groupId, activity.accessToken)
}
