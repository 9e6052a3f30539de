/*
 * Suspending pass-through that returns ApiService.requestUnreadSum's result for the given token.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

suspend fun loadUnreadSum(token: String) = ApiService.requestUnreadSum(token)
