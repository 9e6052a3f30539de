/*
 * Toggles the like on a profile dynamic item on an IO thread, cancelling or adding it from the
 * item's current status, and returns the API result unchanged.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PersonalHomeActivity.toggleProfileDynamicLike(item: PersonalHomeActivity.ProfileDynamicItem): ApiService.ApiResult =
    withContext(Dispatchers.IO) {
        // thumbsupStatus == 1 means the item is already liked
        if (item.thumbsupStatus == 1) {
            ApiService.requestCancelThumbsUp(item.id, accessToken)
        } else {
            // Any status other than 1 sends a new like.
            ApiService.requestThumbsUp(item.id, accessToken)
        }
    }
