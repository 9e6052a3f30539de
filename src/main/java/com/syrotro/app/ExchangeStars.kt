/*
 * Exchanges the given number of stars through the API and shows a short toast while the request
 * runs. A non-negative result code means success: the sheet closes and user info reloads. A
 * negative code keeps the sheet open and shows the server's message.
 */
package com.syrotro.app

import android.widget.Toast
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.LogCollector
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 兑换星星
 */
internal suspend fun MembershipActivity.exchangeStars(starCount: Int, dialog: BottomSheetDialog) {
    LogCollector.addLog("Membership", "开始兑换星星: $starCount 颗", LogCollector.LogLevel.INFO)
    
    val loadingToast = Toast.makeText(this@exchangeStars, "兑换中...", Toast.LENGTH_SHORT)
    loadingToast.show()

    // The request runs on the IO dispatcher, then resumes in the calling coroutine's context, so
    // the toast and dialog calls below run there too.
    val result = withContext(Dispatchers.IO) {
        ApiService.requestStarExchange(starCount, accessToken)
    }

    loadingToast.cancel()

    // Zero counts as success. For example, code 0 dismisses the dialog, while code -1 leaves it
    // open for another try.
    if (result.code >= 0) {
        LogCollector.addLog("Membership", "兑换成功: $starCount 颗星", LogCollector.LogLevel.SUCCESS)
        Toast.makeText(this@exchangeStars, "兑换成功！", Toast.LENGTH_SHORT).show()
        dialog.dismiss()
        fetchUserInfo() // 刷新用户信息
    } else {
        LogCollector.addLog("Membership", "兑换失败: ${result.message}", LogCollector.LogLevel.ERROR)
        Toast.makeText(this@exchangeStars, "兑换失败：${result.message}", Toast.LENGTH_LONG).show()
    }
}
