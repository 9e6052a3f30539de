/*
 * Drives one full pass through the main hub. Two befriended users are created through Feed, and
 * the second sends a chat message over a peer socket. The test waits until the server counts that
 * message as unread, then opens the hub as the first user. Each tab is clicked in turn, and the
 * test polls with TestServer.waitUntil for the expected row or text before asserting, because
 * lists and fragments fill asynchronously.
 */
package com.syrotro.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HubJobsTest {

    /** The hub, opened as login opens it, shows each tab with what the stand-in holds for the user. */
    @Test
    fun theFourTabsShowTheSignedInUsersData() {
        val amy = Feed.user("Amy") { TestServer.giveExperience(it.id) }
        val bob = Feed.user("Bob") { Feed.state.befriend(it.id, amy.id); Feed.post("今天的晚霞") }
        val socket = Steps.peerSocket(bob.loginData)
        socket.send(JSONObject().put("type", 1).put("receiveId", amy.id.toString()).put("message", "晚上好").put("msgType", 1).toString())
        // The socket is closed only after the server has counted the message, so the hub later
        // loads one unread conversation.
        TestServer.waitUntil { Steps.stub.chat.unreadCount(amy.id) == 1 }
        socket.close(1000, null)

        val hub = Steps.hub(amy.loginData)
        Steps.waitRow(Feed.rv(hub), "今天的晚霞")

        // Tab fragments inflate their lists after the click, so the lookup polls until the view
        // exists instead of returning null.
        fun list(id: Int): RecyclerView {
            TestServer.waitUntil { hub.findViewById<RecyclerView?>(id) != null }
            return hub.findViewById(id)
        }
        hub.findViewById<View>(R.id.tabMessage).performClick()
        Steps.waitRow(list(R.id.rvConversaList), "晚上好")

        hub.findViewById<View>(R.id.tabContacts).performClick()
        Steps.waitRow(list(R.id.rvContacts), "Bob")

        hub.findViewById<View>(R.id.tabMine).performClick()
        TestServer.waitUntil { hub.supportFragmentManager.findFragmentByTag("tab_mine")?.view != null }
        val mine = hub.supportFragmentManager.findFragmentByTag("tab_mine")!!.requireView()
        val uNumber = Feed.state.users[amy.id]!!.info.get("uNumber").asString
        TestServer.waitUntil { mine.findViewById<TextView>(R.id.tvNickname).text.toString() == "Amy" }
        assertEquals("半径号：$uNumber", mine.findViewById<TextView>(R.id.tvRadiusId).text.toString())
        assertEquals(MainHubActivity.TAB_MINE, hub.currentTab)
        assertTrue(hub.findViewById<View>(R.id.fragmentContainer).isShown)
    }
}
