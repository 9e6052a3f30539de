/*
 * Runs the delete request for a dynamic on the IO dispatcher, then shows a toast and either closes
 * the hosting detail activity or logs a warning. The toast and finish calls run after withContext
 * returns, on the caller's dispatcher.
 */
package com.syrotro.app

import android.widget.Toast

import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteDynamicTask(private val activity: DynamicDetailActivity) {
    suspend fun execute() {
        val name = "已删除"
        val result = withContext(Dispatchers.IO) { deleteDynamicRequest() }
        // Any non-negative code counts as success, including zero.
        if (result.code >= 0) {
            Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
            activity.finish()
        } else {
            Toast.makeText(activity, "删除失败: ${result.message}", Toast.LENGTH_SHORT).show()
            LogCollector.addLog("DynamicDetail", "delHalfTurn 失败 code=${result.code}, message=${result.message}", LogCollector.LogLevel.WARN)
        }
    }

    private suspend fun deleteDynamicRequest(): ApiService.ApiResult {
        return DynamicDetailActivityShowDeleteDynamicConfirmResult(activity).run()
    }
}
