/*
 * Logs the chosen IDs, sends the start-group request on the IO dispatcher, then passes decrypted
 * data to the activity or shows a failure toast and warning.
 */
package com.syrotro.app

import android.widget.Toast

import com.syrotro.app.utils.LogCollector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OnDoneClickedTask(
    private val userIdList: List<Int>,
    private val activity: SelectFriendsForGroupActivity
) {
    suspend operator fun invoke() {
        LogCollector.addLog("SelectFriendsGroup", "发起群聊 type=1, userIdList=$userIdList", LogCollector.LogLevel.INFO)

        val result = withContext(Dispatchers.IO) {
            OnDoneClickedResult(userIdList, activity).invoke()
        }

        // Re-enabled before branching, so it works again after success or failure.
        activity.binding.btnDone.isEnabled = true

        // Code 0 with empty data still counts as failure.
        if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
            activity.handleInitiateGroupSuccess(result.decryptedData)
        } else {
            Toast.makeText(activity, "发起群聊失败: ${result.message}", Toast.LENGTH_SHORT).show()
            LogCollector.addLog("SelectFriendsGroup", "initiateGroup 失败 code=${result.code}, msg=${result.message}", LogCollector.LogLevel.WARN)
        }
    }
}
