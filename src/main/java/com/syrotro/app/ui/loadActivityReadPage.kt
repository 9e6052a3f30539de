/*
 * Suspending wrapper for ApiService.requestRemindActivityReadListMsg that fixes the first argument
 * at 20 and forwards page and token.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

suspend fun loadActivityReadPage(page: Int, token: String) = ApiService.requestRemindActivityReadListMsg(20, page, token)
