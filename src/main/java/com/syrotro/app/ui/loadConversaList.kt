/*
 * Only accessToken is named here, so every other parameter of requestChatConversaList keeps its
 * declared default value.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

suspend fun loadConversaList(token: String) = ApiService.requestChatConversaList(accessToken = token)
