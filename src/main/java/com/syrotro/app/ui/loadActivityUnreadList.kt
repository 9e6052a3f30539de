/*
 * Suspending pass-through that returns ApiService.requestRemindActivityUnReadListMsg's result,
 * forwarding only the token.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

suspend fun loadActivityUnreadList(token: String) = ApiService.requestRemindActivityUnReadListMsg(token)
