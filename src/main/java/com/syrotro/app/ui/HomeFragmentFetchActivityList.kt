/*
 * Loads one page of activity listings, twenty per request, on the IO dispatcher and passes
 * non-empty decrypted data with a non-negative code to parseAndDisplayActivities. The
 * activityLoadingMore flag is set only around appended page loads. A first-page load ends by
 * stopping the swipe-refresh spinner.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HomeFragment.fetchActivityList(append: Boolean, pageNum: Int) {
    if (append) activityLoadingMore = true

    LogCollector.addLog("Home", "请求组局列表 page=$pageNum append=$append, range=不传(好友圈+半径圈)", LogCollector.LogLevel.INFO)

    // 不传 range：返回「好友圈 + 半径圈」合并结果。
    val res = withContext(Dispatchers.IO) {
        ApiService.requestActivityList(
            20, pageNum, null, null, null, getAccessToken()
        )
    }

    if (append) activityLoadingMore = false

    // A failure is only logged, so the current list stays as it is.
    if (res.code >= 0 && res.decryptedData.isNotEmpty()) {
        parseAndDisplayActivities(res.decryptedData, append)
    } else {
        LogCollector.addLog("Home", "activityList 未成功: code=${res.code}, message=${res.message}", LogCollector.LogLevel.WARN)
    }

    if (!append) binding.swipeRefresh.isRefreshing = false
}
