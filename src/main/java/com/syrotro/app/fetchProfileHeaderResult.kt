package com.syrotro.app

import com.syrotro.app.network.ApiService

// Without a nickname from the intent the own profile is shown, otherwise a friend's.
internal suspend fun fetchProfileHeaderResult(activity: PersonalHomeActivity, userId: String): ApiService.ApiResult? {
    return if (activity.intentNickname == null) {
        ApiService.requestGetUserInfo(activity.accessToken)
    } else {
        val friendIdInt = userId.toIntOrNull()
        // A friend id that isn't a positive integer yields null, and no request is made.
        if (friendIdInt != null && friendIdInt > 0) {
            ApiService.requestFriendInfo(friendIdInt, activity.accessToken)
        } else {
            null
        }
    }
}
