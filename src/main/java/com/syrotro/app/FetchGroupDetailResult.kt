/*
 * Requests group details using the activity's group id and access token.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService

internal suspend fun fetchGroupDetailResult(activity: GroupDetailActivity): ApiService.ApiResult {
    return ApiService.requestGetGroupDetail(activity.groupId, activity.accessToken)
}
