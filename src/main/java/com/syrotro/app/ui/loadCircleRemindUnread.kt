/*
 * Suspending wrapper for ApiService.requestRemindCircleListMsg with fixed 20 and 1, a nullable uid
 * passed through, and null in the fourth slot.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

suspend fun loadCircleRemindUnread(uid: Int?, token: String) = ApiService.requestRemindCircleListMsg(20, 1, uid, null, token)
