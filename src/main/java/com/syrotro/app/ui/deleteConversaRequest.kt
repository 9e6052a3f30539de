/*
 * Suspending pass-through that hands msgNo and token to ApiService.requestChatDeleteConversa and
 * returns its result.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

suspend fun deleteConversaRequest(msgNo: String, token: String) = ApiService.requestChatDeleteConversa(msgNo, token)
