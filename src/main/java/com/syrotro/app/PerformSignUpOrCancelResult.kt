/*
 * Sends a sign-up request for the given activity with the screen's token.
 */
package com.syrotro.app

import com.syrotro.app.network.ApiService

internal suspend fun ActivityDetailActivity.performSignUpOrCancelResult(
    aid: Long
): ApiService.ApiResult =
    ApiService.requestActivitySignUp(aid, accessToken)
