/*
 * Suspending wrapper for ApiService.requestRemindCircleListReadMsg that fixes the first argument
 * at 20 and forwards page and token.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

suspend fun loadCircleReadPage(page: Int, token: String) = ApiService.requestRemindCircleListReadMsg(20, page, token)
