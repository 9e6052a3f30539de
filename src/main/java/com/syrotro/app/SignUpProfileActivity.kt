/*
 * Sends the sign-up request for an activity on an IO thread and returns the result unchecked.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PersonalHomeActivity.signUpProfileActivity(activityId: Long): ApiService.ApiResult =
    withContext(Dispatchers.IO) {
        ApiService.requestActivitySignUp(activityId, accessToken)
    }
