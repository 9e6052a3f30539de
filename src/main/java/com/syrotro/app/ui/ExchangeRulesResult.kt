/*
 * Fetches the exchange rules with the access token, returning the raw result.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService

internal suspend fun HomeFragment.exchangeRulesResult(): ApiService.ApiResult {
    return ApiService.requestExchangeRules(getAccessToken())
}
