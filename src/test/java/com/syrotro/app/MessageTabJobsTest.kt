/*
 * Drives the message tab and its badges against TestServer. Users are built through Feed, and the
 * block given to Feed.user runs with that user as the session, so API calls inside it act as that
 * user. Feed.again and Steps.use switch the session between users partway through a test. The hub
 * is then opened on a tab, and rows and badges are polled for because lists load asynchronously.
 * State is checked both in the UI and in the server's event and conversation records.
 * BadgeSuppressState baselines are reset first wherever a test depends on them.
 */
package com.syrotro.app

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.SessionStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageTabJobsTest {
    private fun hub(me: Feed.User, tab: Int = MainHubActivity.TAB_MESSAGE) = Steps.hub(me.loginData, tab)
    private fun rv(page: android.app.Activity, id: Int) = page.findViewById<RecyclerView>(id)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun click(page: android.app.Activity, id: Int) = page.findViewById<View>(id).performClick()

    /** Waits until the badge shows this count ("" = hidden). */
    private fun badge(page: android.app.Activity, id: Int, shown: String) = TestServer.waitUntil {
        val b = page.findViewById<TextView>(id)
        // An empty string requires GONE. Otherwise the badge must be VISIBLE with exactly that
        // text, so a stale count keeps the wait going.
        if (shown.isEmpty()) b.visibility == View.GONE else b.visibility == View.VISIBLE && b.text.toString() == shown
    }

    /** Leaves the message tab and comes back, as the user does; the tab then refreshes. */
    private fun reshow(hub: MainHubActivity) {
        click(hub, R.id.tabHome)
        click(hub, R.id.tabMessage)
    }

    /**
     * Read at call time, so it follows whichever user the session currently holds.
     */
    private fun token() = SessionStore.getAccessToken(Steps.app)
    private fun remindersTo(u: Feed.User) = Feed.state.events.filter { it.toUserId == u.id }

    /** Bob, a friend of [friend], signed in as the session, does what [acts] says. */
    private fun bobWith(friend: Feed.User, acts: (Feed.User) -> Unit = {}) =
        Feed.user("Bob") { Feed.state.befriend(it.id, friend.id); acts(it) }

    /** A left swipe across the row, as a finger does it. */
    private fun swipeLeft(rv: RecyclerView, row: View) {
        // Events go to the RecyclerView at the row's vertical center, so its touch handling sees a
        // swipe on that row.
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, dt: Long) = rv.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, x, y, 0))
        // The finger lands at x 1000, moves 90 px left every 10 ms for ten steps to x 100, and
        // lifts there at 110 ms: a 900 px swipe over about a tenth of a second.
        send(MotionEvent.ACTION_DOWN, 1000f, 0)
        (1..10).forEach { send(MotionEvent.ACTION_MOVE, 1000f - it * 90f, it * 10L) }
        send(MotionEvent.ACTION_UP, 100f, 110)
    }

    /** A friend's message shows in the conversation list with its unread count; a tap opens the chat; a swipe deletes it; the history brings it back. */
    @Test
    fun conversationListOpensDeletesAndKeepsHistory() {
        val amy = Feed.user("Amy")
        val bob = bobWith(amy)
        val socket = Steps.peerSocket(bob.loginData)
        socket.send(JSONObject().put("type", 1).put("receiveId", amy.id.toString()).put("message", "在吗").put("msgType", 1).toString())
        // The socket is closed only after the server counts one unread message for Amy.
        TestServer.waitUntil { Steps.stub.chat.unreadCount(amy.id) == 1 }
        socket.close(1000, null)

        val hub = hub(amy)
        val list = rv(hub, R.id.rvConversaList)
        val row = Steps.waitRow(list, "在吗")
        assertEquals(listOf("Bob", "1"), listOf(text(row, R.id.tvName), text(row, R.id.tvUnreadBadge)))
        badge(hub, R.id.badgeMsg, "1")
        // The tap goes to the foreground view inside the row, not to the row itself.
        row.findViewById<View>(R.id.conversaForeground).performClick()
        val chat = shadowOf(hub).nextStartedActivity
        assertEquals(ChatRecordActivity::class.java.name, chat.component?.className)
        // The conversation number from the chat intent later keys the server's conversation map to
        // confirm the deletion.
        val msgNo = chat.getStringExtra(ChatRecordActivity.EXTRA_MSG_NO)!!
        assertEquals("Bob", chat.getStringExtra(ChatRecordActivity.EXTRA_TITLE))

        swipeLeft(list, row)
        Steps.waitToast("已删除")
        // Deletion is recorded per user in deletedAt while the conversation stays in the map,
        // which is why history can still show it.
        assertTrue(Steps.stub.chat.conversations[msgNo]!!.deletedAt.containsKey(amy.id))
        assertEquals(View.VISIBLE, hub.findViewById<View>(R.id.tvConversaEmpty).visibility)
        // The history row reloads deleted conversations until the end marker appears.
        Steps.waitRow(list, "查看更多会话历史").performClick()
        Steps.waitRow(list, "在吗")
        Steps.waitRow(list, "没有更多了")
    }

    /** A deletion the server refuses (the group was dismissed meanwhile) puts the row back. */
    @Test
    fun refusedDeletionPutsTheConversationBack() {
        val amy = Feed.user("Amy")
        var groupId = 0
        val bob = bobWith(amy) {
            // Bob creates a group with Amy while he is signed in, and the new group's id is kept
            // so it can be dismissed later.
            groupId = JSONObject(runBlocking { ApiService.requestInitiateGroup(1, listOf(amy.id), null, token()) }.decryptedData).getInt("groupId")
        }
        val hub = hub(amy)
        val list = rv(hub, R.id.rvConversaList)
        val row = Steps.waitRow(list, "Bob、Amy")
        // Dismissing needs Bob's session, and Amy's is restored before the swipe so the delete is
        // sent as her.
        Feed.again(bob)
        assertEquals(1, runBlocking { ApiService.requestDismissGroup(groupId, token()) }.code)
        Steps.use(amy.loginData)
        swipeLeft(list, row)
        // The server refuses because the conversation is gone, and the list must show the row
        // again.
        Steps.waitToast("删除失败: 会话不存在")
        Steps.waitRow(list, "Bob、Amy")
    }

    /** A like and a comment by a friend show as reminders and raise the badge; reading them clears it, and they move to the history. */
    @Test
    fun likeBySomeoneElseShowsAsAReminderUntilRead() {
        val amy = Feed.user("Amy")
        val circle = Feed.post("湖边看日落")
        bobWith(amy) {
            assertEquals(1, runBlocking { ApiService.requestThumbsUp(circle, token()) }.code)
            Feed.comment(circle, "真好看")
        }
        val hub = hub(amy)
        badge(hub, R.id.badgeLike, "2")
        // Both events already read as read on the server while the badge still shows 2.
        assertTrue(remindersTo(amy).all { it.read })
        click(hub, R.id.tabLike)
        badge(hub, R.id.badgeLike, "")
        val list = rv(hub, R.id.rvCircleRemind)
        val like = Steps.waitRow(list, "赞了你的动态")
        assertEquals(listOf("Bob", "湖边看日落"), listOf(text(like, R.id.tvName), text(like, R.id.tvContent)))
        assertEquals("真好看", text(Steps.row(list, "评论了你的动态")!!, R.id.tvContent))
        like.performClick()
        // Tapping a like row opens the liked post's detail by its circle id.
        assertEquals(circle, shadowOf(hub).nextStartedActivity.getLongExtra(DynamicDetailActivity.EXTRA_CIRCLE_ID, 0))

        reshow(hub)
        TestServer.waitUntil { Steps.row(list, "赞了你的动态") == null }
        badge(hub, R.id.badgeLike, "")
        Steps.waitRow(list, "查看更多历史消息").performClick()
        Steps.waitRow(list, "赞了你的动态")
        assertTrue(Steps.row(list, "评论了你的动态") != null)
    }

    /** Sign-ups and comments on my activity show as one row; it opens the detail, which reads them; they then show in the history. */
    @Test
    fun activityRemindersOpenTheirDetailAndMoveToHistory() {
        // The baseline is global state; setting -1 clears any value left by an earlier test.
        BadgeSuppressState.activitySeenBaseline = -1
        val amy = Feed.user("Amy")
        val id = Feed.activity("周末爬山")
        bobWith(amy) { Feed.signUp(id); Feed.reply(id, "我带水") }
        val hub = hub(amy)
        click(hub, R.id.tabGroup)
        badge(hub, R.id.badgeGroup, "2")
        val list = rv(hub, R.id.rvActivityUnread)
        val row = Steps.waitRow(list, "2条新消息")
        assertEquals("周末爬山", text(row, R.id.tvName))
        row.findViewById<View>(R.id.btnDetail).performClick()
        val intent = shadowOf(hub).nextStartedActivity
        // The detail is asked for the activity id, unread mode and an expected sum of 2 reminders:
        // one sign-up and one comment.
        assertEquals(listOf(id, true, 2), listOf(intent.getLongExtra("activity_id", 0), intent.getBooleanExtra("is_unread", false), intent.getIntExtra("expected_sum", 0)))
        val detail = Steps.build(ActivityMsgDetailActivity::class.java, intent)
        val rows = rv(detail, R.id.rvList)
        val comment = Steps.waitRow(rows, "我带水")
        assertEquals("Bob", text(comment, R.id.tvName))
        assertTrue(text(comment, R.id.tvActionTime).startsWith("留言了组局"))
        assertTrue(text(Steps.waitRow(rows, "发起报名"), R.id.tvActionTime).startsWith("报名了组局"))
        assertEquals("以下是新消息", text(detail.window.decorView, R.id.tvHint))
        // Opening the detail moves the baseline from -1 to 0.
        TestServer.waitUntil { BadgeSuppressState.activitySeenBaseline == 0 }
        assertTrue(remindersTo(amy).all { it.read })

        reshow(hub)
        TestServer.waitUntil { Steps.row(list, "2条新消息") == null }
        badge(hub, R.id.badgeGroup, "")
        Steps.waitRow(list, "查看更多历史消息").performClick()
        Steps.waitRow(list, "已读").performClick()
        val history = Steps.build(ActivityMsgDetailActivity::class.java, shadowOf(hub).nextStartedActivity)
        Steps.waitRow(rv(history, R.id.rvList), "我带水")
        assertEquals("以下是历史消息", text(history.window.decorView, R.id.tvHint))
    }

    /** Friend requests raise the contacts badges, activity reminders the message badge; what was seen stays hidden until more arrive. */
    @Test
    fun badgesCountRequestsAndRemindersUntilSeen() {
        BadgeSuppressState.friendSeenBaseline = -1
        BadgeSuppressState.activitySeenBaseline = -1
        val amy = Feed.user("Amy")
        val hike = Feed.activity("周末爬山")
        val books = Feed.activity("读书会")
        val bob = bobWith(amy) { Feed.signUp(hike); Feed.signUp(books) }
        val invitation = Feed.state.users[amy.id]!!.info.get("invitationCode").asString
        // Cat applies to Amy with her invitation code, which gives the one friend request the
        // contacts badges count.
        Feed.user("Cat") { runBlocking { ApiService.requestApplicaAdd(amy.id, invitation, "加个好友", token()) } }
        val hub = hub(amy, MainHubActivity.TAB_CONTACTS)
        badge(hub, R.id.badgeBottomContacts, "1")
        badge(hub, R.id.badgeBottomMessage, "2")
        TestServer.waitUntil { text(Steps.waitRow(rv(hub, R.id.rvContacts), "新的朋友"), R.id.tvBadge) == "1" }

        // Reading one activity's reminders sets what was seen: the other one's no longer shows.
        click(hub, R.id.tabMessage)
        TestServer.waitUntil { hub.findViewById<View>(R.id.tabGroup) != null }
        click(hub, R.id.tabGroup)
        Steps.waitRow(rv(hub, R.id.rvActivityUnread), "读书会").performClick()
        Steps.build(ActivityMsgDetailActivity::class.java, shadowOf(hub).nextStartedActivity)
        // The baseline becomes 1 after one of the two activities' reminders is read.
        TestServer.waitUntil { BadgeSuppressState.activitySeenBaseline == 1 }
        reshow(hub)
        badge(hub, R.id.badgeBottomMessage, "")
        badge(hub, R.id.badgeGroup, "")
        Feed.again(bob)
        // A new reply from Bob on the hike goes past the baseline, so both badges come back
        // showing 2.
        Feed.reply(hike, "几点出发")
        // Amy's session is restored before reshowing so that the hub counts her reminders.
        Steps.use(amy.loginData)
        reshow(hub)
        badge(hub, R.id.badgeBottomMessage, "2")
        badge(hub, R.id.badgeGroup, "2")
    }
}
