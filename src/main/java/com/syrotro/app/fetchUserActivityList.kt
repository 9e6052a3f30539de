/*
 * Requests a user's activity list off the main thread and logs the outcome. It then either passes
 * the data to PersonalHomeActivity for parsing, or warns, shows a toast and clears the adapter.
 */
package com.syrotro.app

import android.widget.Toast

import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchUserActivityList(userId: String, activity: PersonalHomeActivity) {
    val activityResult = withContext(Dispatchers.IO) {
        ApiService.requestActivityList(20, 1, null, null, userId, activity.accessToken)
    }
    LogCollector.addLog("PersonalHome", "activityList(userId=${userId}) 返回 code=${activityResult.code}, 数据长度=${activityResult.decryptedData.length}", LogCollector.LogLevel.INFO)
    // Success needs a non-negative code and a non-empty payload, so a code of 0 with empty data
    // still counts as failure.
    if (activityResult.code >= 0 && activityResult.decryptedData.isNotEmpty()) {
        activity.parseAndDisplayActivities(activityResult.decryptedData)
    } else {
        LogCollector.addLog("PersonalHome", "activityList 失败: ${activityResult.message}", LogCollector.LogLevel.WARN)
        Toast.makeText(activity, "加载组局失败: ${activityResult.message}", Toast.LENGTH_SHORT).show()
        activity.gatheringsAdapter.setActivities(emptyList())
    }
}
