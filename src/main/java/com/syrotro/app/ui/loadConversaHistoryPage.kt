/*
 * Suspending wrapper for ApiService.requestChatConversaList that fixes the first argument at 20
 * and forwards the caller's page and token.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

suspend fun loadConversaHistoryPage(page: Int, token: String) = ApiService.requestChatConversaList(20, page, token)
