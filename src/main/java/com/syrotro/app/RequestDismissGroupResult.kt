/*
 * Sends a dismiss-group request for groupId with the activity's access token.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService

internal suspend fun requestDismissGroupResult(groupId: Int, activity: GroupDetailActivity): ApiService.ApiResult {
    return ApiService.requestDismissGroup(groupId, activity.accessToken)
}
