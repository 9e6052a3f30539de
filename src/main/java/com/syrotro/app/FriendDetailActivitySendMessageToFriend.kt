/*
 * Opens a one-to-one chat with a friend: it asks the server for a conversation on Dispatchers.IO
 * and takes the conversation number from the decrypted reply using the page's parser. It then
 * starts ChatRecordActivity with that number, a display title, the target id, the token and, when
 * known, the peer's unumber.
 */
package com.syrotro.app

import android.content.Intent
import android.widget.Toast

import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.FriendDisplayName
import com.syrotro.app.utils.LogCollector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 「发消息」：先 createConversa（isGroup=0）取会话号，再打开单聊页。
 * 取不到会话号时只提示，不打开聊天页。
 */
internal suspend fun sendMessageToFriend(targetId: Int, activity: FriendDetailActivity) {
    val result = withContext(Dispatchers.IO) {
        ApiService.requestChatCreateConversa(targetId, 0, activity.accessToken)
    }
    // A negative code skips parsing and leaves msgNo null, so it fails the same blank check as a
    // reply that holds no number. In that case the toast shows the server message even when the
    // code itself was a success.
    val msgNo = if (result.code >= 0) activity.parseMsgNoFromCreateConversa(result.decryptedData) else null
    if (msgNo.isNullOrBlank()) {
        Toast.makeText(activity, "创建会话失败: ${result.message}", Toast.LENGTH_SHORT).show()
        LogCollector.addLog("FriendDetail", "createConversa 失败 code=${result.code}, msg=${result.message}", LogCollector.LogLevel.WARN)
        return
    }
    LogCollector.addLog("FriendDetail", "createConversa 成功 msgNo=$msgNo, targetId=$targetId", LogCollector.LogLevel.SUCCESS)

    val intent = Intent(activity, ChatRecordActivity::class.java).apply {
        putExtra(ChatRecordActivity.EXTRA_MSG_NO, msgNo)
        putExtra(ChatRecordActivity.EXTRA_TITLE, FriendDisplayName.resolve(activity.currentRemark, activity.friendNickname))
        putExtra(ChatRecordActivity.EXTRA_TARGET_ID, targetId.toString())
        putExtra(ChatRecordActivity.EXTRA_ACCESS_TOKEN, activity.accessToken)
        activity.friendUnumber?.let { putExtra(ChatRecordActivity.EXTRA_PEER_UNUMBER, it) }
    }
    activity.startActivity(intent)
}
