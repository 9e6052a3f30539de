/*
 * Loads the first page of up to 20 circles for one user on an IO thread, logs the code and data
 * length, then displays or reports the result.
 */
package com.syrotro.app

import android.widget.Toast
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PersonalHomeActivity.fetchUserCircleListTask(userId: String) {
    val result = withContext(Dispatchers.IO) {
        ApiService.requestCircleList(
            pageSize = 20,
            pageNum = 1,
            range = null,
            userId = userId,
            accessToken = accessToken
        )
    }

    // Logs before branching, so both outcomes leave an entry.
    LogCollector.addLog("PersonalHome", "circleList(userId=$userId) 返回 code=${result.code}, 数据长度=${result.decryptedData.length}", LogCollector.LogLevel.INFO)

    // A non-negative code with empty data still takes the failure branch.
    if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
        parseAndDisplay(result.decryptedData)
    } else {
        LogCollector.addLog("PersonalHome", "circleList 失败: ${result.message}", LogCollector.LogLevel.WARN)
        Toast.makeText(this, "加载失败: ${result.message}", Toast.LENGTH_SHORT).show()
    }
}
