/*
 * Click handler, usable as a () -> Unit, that logs an INFO entry and then delegates to the
 * fragment's fetchCircleReadList.
 */
package com.syrotro.app.ui

import com.syrotro.app.utils.LogCollector

internal class CircleRemindHistoryClick(private val fragment: MessageFragment) : () -> Unit {
    override fun invoke() {
        LogCollector.addLog("Message", "点击查看更多历史消息，开始请求已读列表", LogCollector.LogLevel.INFO)
        fragment.fetchCircleReadList()
    }
}
