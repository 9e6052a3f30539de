/*
 * Loads one page of circle posts, ten per request, on the IO dispatcher and renders non-empty
 * decrypted data with a non-negative code through parseAndDisplayDynamics. isLoadingMore is set
 * only around appended page loads. A first-page load also reports the parsed page size to
 * onDynamicsLoaded and clears the swipe-refresh spinner. On failure, a refresh empties the list
 * and shows the failure UI, while an append keeps the loaded items.
 */
package com.syrotro.app.ui

import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HomeFragment.fetchCircleList(append: Boolean, pageNum: Int) {
    if (append) isLoadingMore = true

    LogCollector.addLog("Home", "请求动态列表 page=$pageNum append=$append, range=不传(好友圈+半径圈), 带Token=${!getAccessToken().isNullOrEmpty()}", LogCollector.LogLevel.INFO)

    // 不传 range 参数：返回「好友圈 + 半径圈」合并内容
    val res = withContext(Dispatchers.IO) {
        ApiService.requestCircleList(10, pageNum, null, "", getAccessToken())
    }

    if (append) isLoadingMore = false

    LogCollector.addLog("Home", "circleList 返回 code=${res.code}, decryptedData 长度=${res.decryptedData.length}", LogCollector.LogLevel.INFO)

    if (res.code >= 0 && res.decryptedData.isNotEmpty()) {
        // Logs at most 200 characters of the decrypted payload and adds an ellipsis when it cuts
        // the text.
        LogCollector.addLog("Home", "解密内容: ${res.decryptedData.take(200)}${if (res.decryptedData.length > 200) "..." else ""}", LogCollector.LogLevel.DEBUG)
        val pageSize = parseAndDisplayDynamics(res.decryptedData, append)
        if (!append) {
            onDynamicsLoaded(false, pageSize)
        }
    } else {
        LogCollector.addLog("Home", "circleList 未成功: code=${res.code}, message=${res.message}", LogCollector.LogLevel.WARN)
        if (!append) {
            dynamicsAdapter.setDynamics(emptyList())
            showDynamicLoadFailureUi(res.message)
        } else {
            // 上拉加载更多遇到「体验期禁止访问」时提示
            if (isExperienceDurationBlockedMessage(res.message)) {
                showDynamicLoadFailureUi(res.message)
            }
        }
    }

    if (!append) binding.swipeRefresh.isRefreshing = false
}
