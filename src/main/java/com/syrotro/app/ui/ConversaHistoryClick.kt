/*
 * Click handler, usable as a () -> Unit, that logs an INFO entry and then has the fragment run
 * fetchConversaHistoryList.
 */
package com.syrotro.app.ui

import com.syrotro.app.utils.LogCollector

internal class ConversaHistoryClick(private val fragment: MessageFragment) : () -> Unit {
    override fun invoke() {
        LogCollector.addLog("Message", "点击查看更多会话历史，开始请求 conversaList", LogCollector.LogLevel.INFO)
        fragment.fetchConversaHistoryList()
    }
}
