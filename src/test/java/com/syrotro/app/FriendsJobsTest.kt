/*
 * Robolectric tests for the friends feature: the contacts tab, adding a friend by radius id and
 * invitation code, accepting requests, the friend card with its remark and permissions, mutual
 * friends and the blacklist. Users sign in through TestServer.signIn. The session token
 * SessionStore holds belongs to the user signed in last, and direct ApiService calls use it.
 * Screens open through Steps, and the server records are checked through Steps.stub, which exposes
 * applications, relations and blocks.
 */
package com.syrotro.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FriendsJobsTest {

    /** The contacts tab lists a friend under its letter, and a tap opens the friend's card. */
    @Test
    fun contactsTabListsFriendsAndOpensTheirCard() {
        // Bob signs in first and Amy last; Steps.hub then opens the hub with Amy's login data.
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        Steps.befriend(amy, bob)
        val hub = Steps.hub(amy, MainHubActivity.TAB_CONTACTS)
        val rv = hub.findViewById<RecyclerView>(R.id.rvContacts)
        Steps.waitRow(rv, "Bob").performClick()
        // The letter B appears as its own header row that holds only that text.
        assertTrue(Steps.rows(rv).any { Steps.texts(it) == listOf("B") })
        val next = shadowOf(hub).nextStartedActivity
        assertEquals(FriendDetailActivity::class.java.name, next.component?.className)
        // The card is started with the friend's numeric id under user_id; -1 would mean the extra
        // is missing.
        assertEquals(Steps.user(bob).id, next.getIntExtra("user_id", -1))
    }

    /** Add friend from the contacts tab finds a user by radius id and sends a request with their invitation code. */
    @Test
    fun addFriendFindsByRadiusIdAndSendsARequest() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        val hub = Steps.hub(amy, MainHubActivity.TAB_CONTACTS)
        hub.findViewById<View>(R.id.btnAddFriend).performClick()
        val add = Steps.follow(hub, AddFriendActivity::class.java)
        val b = Steps.user(bob)
        // The search takes the user's uNumber, which the screens show as the radius id.
        add.findViewById<EditText>(R.id.etSearch).setText(b.info.get("uNumber").asString)
        add.findViewById<View>(R.id.btnSearch).performClick()
        TestServer.waitUntil { add.findViewById<View>(R.id.layoutSearchResult).isShown }
        assertEquals("Bob", add.findViewById<TextView>(R.id.tvNickname).text.toString())
        // btnAdd leads to the invitation code and remark fields filled in below.
        add.findViewById<View>(R.id.btnAdd).performClick()
        add.findViewById<EditText>(R.id.etInvitationCode).setText(b.info.get("invitationCode").asString)
        add.findViewById<EditText>(R.id.etRemark).setText("我是Amy")
        add.findViewById<View>(R.id.btnSend).performClick()
        Steps.waitToast("发送成功")
        // Exactly one application to Bob must exist, recording Amy as its sender and the remark as
        // its content.
        val sent = Steps.stub.friends.applications.single { it.toId == b.id }
        assertEquals(Steps.user(amy).id to "我是Amy", sent.fromId to sent.content)
    }

    /** The search and the request refuse what the code checks: an empty search, an unknown id, a missing or wrong code. */
    @Test
    fun addFriendRefusesEmptySearchUnknownIdAndBadCodes() {
        val bob = TestServer.signIn("Bob")
        TestServer.signIn("Amy")
        // Built directly, not through the hub; the session belongs to Amy, who signed in last.
        val add = Steps.build(AddFriendActivity::class.java, Intent(Steps.app, AddFriendActivity::class.java))
        val search = add.findViewById<EditText>(R.id.etSearch)
        add.findViewById<View>(R.id.btnSearch).performClick()
        // An empty search is refused locally with a toast.
        assertEquals("请输入半径号", ShadowToast.getTextOfLatestToast())
        // An id that matches no user must show the empty-result view.
        search.setText("999")
        add.findViewById<View>(R.id.btnSearch).performClick()
        TestServer.waitUntil { add.findViewById<View>(R.id.tvSearchEmpty).isShown }
        search.setText(Steps.user(bob).info.get("uNumber").asString)
        add.findViewById<View>(R.id.btnSearch).performClick()
        TestServer.waitUntil { add.findViewById<View>(R.id.layoutSearchResult).isShown }
        add.findViewById<View>(R.id.btnAdd).performClick()
        // Sending without a code is refused before any request. A wrong code, by contrast, reaches
        // the server and comes back as an error.
        add.findViewById<View>(R.id.btnSend).performClick()
        assertEquals("请输入TA的邀请码", ShadowToast.getTextOfLatestToast())
        add.findViewById<EditText>(R.id.etInvitationCode).setText("WRONG1")
        add.findViewById<View>(R.id.btnSend).performClick()
        Steps.waitToast("发送失败: 邀请码错误")
        // Neither refused attempt may have stored an application to Bob.
        assertTrue(Steps.stub.friends.applications.none { it.toId == Steps.user(bob).id })
    }

    /** New friends (contacts row) shows an incoming request; confirming makes the two friends. */
    @Test
    fun newFriendsAcceptsAnIncomingRequest() {
        val amy = TestServer.signIn("Amy")
        val bob = TestServer.signIn("Bob")
        val a = Steps.user(amy)
        // Bob, signed in last, sends Amy a request with Amy's own invitation code, using the token
        // SessionStore holds for him.
        runBlocking { ApiService.requestApplicaAdd(a.id, a.info.get("invitationCode").asString, "加个好友", SessionStore.getAccessToken(Steps.app)) }
        val hub = Steps.hub(amy, MainHubActivity.TAB_CONTACTS)
        Steps.waitRow(hub.findViewById(R.id.rvContacts), "新的朋友").performClick()
        val newFriends = Steps.follow(hub, NewFriendsActivity::class.java)
        val rv = newFriends.findViewById<RecyclerView>(R.id.rvNewFriends)
        // The incoming row is found by its 确认添加 status and must show the sender and the message.
        val request = Steps.waitRow(rv, "确认添加")
        assertTrue(Steps.texts(request).containsAll(listOf("Bob", "加个好友")))
        // Tapping the status adds the confirm dialog fragment later, so the test waits for its
        // tag.
        request.findViewById<View>(R.id.tvStatus).performClick()
        TestServer.waitUntil { newFriends.supportFragmentManager.findFragmentByTag("confirm_friend") != null }
        val dialog = newFriends.supportFragmentManager.findFragmentByTag("confirm_friend") as DialogFragment
        dialog.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        Steps.waitToast("已同意好友申请")
        // After accepting, the same row must read 已添加.
        Steps.waitRow(rv, "已添加")
        assertTrue(Steps.stub.state.areFriends(a.id, Steps.user(bob).id))
    }

    /** The card shows the friend's name and radius id; a friend's card hides mutual friends. */
    @Test
    fun friendCardShowsTheFriend() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        Steps.befriend(amy, bob)
        val card = Steps.card(amy, bob)
        assertEquals("Bob", card.findViewById<TextView>(R.id.tvNickname).text.toString())
        assertEquals("半径号：" + Steps.user(bob).info.get("uNumber").asString, card.findViewById<TextView>(R.id.tvRadiusId).text.toString())
        // A friend's card hides mutual friends; mutualFriendsListsTheFriendsBothHave covers a
        // non-friend's card.
        assertFalse(card.findViewById<View>(R.id.itemMutualFriends).isShown)
    }

    /** A remark set from the card is kept by the stand-in and shown as the friend's name. */
    @Test
    fun remarkIsSavedAndShownOnTheCard() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        Steps.befriend(amy, bob)
        val card = Steps.card(amy, bob)
        card.findViewById<View>(R.id.itemRemark).performClick()
        // peekNextStartedActivity reads the intent without taking it from the queue, so
        // Steps.follow can still use it.
        val started = shadowOf(card).peekNextStartedActivity()
        val edit = Steps.follow(card, EditRemarkActivity::class.java)
        edit.findViewById<EditText>(R.id.etRemark).setText("老鲍")
        edit.findViewById<View>(R.id.btnConfirm).performClick()
        Steps.waitToast("修改成功")
        assertTrue(edit.isFinishing)
        assertEquals("老鲍", Steps.stub.friends.relationOrNull(Steps.user(amy).id, Steps.user(bob).id)?.remark)
        // The edit screen's result intent is delivered to the card by hand, as the system would
        // deliver it on return.
        shadowOf(card).receiveResult(started, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        assertEquals("老鲍", card.findViewById<TextView>(R.id.tvNickname).text.toString())
        assertEquals("备注已更新", ShadowToast.getTextOfLatestToast())
    }

    /** The permission page shows the stand-in's settings; switches change feed permissions and the blacklist. */
    @Test
    fun permissionSwitchesChangeFeedPermissionsAndBlacklist() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        Steps.befriend(amy, bob)
        val (a, b) = Steps.user(amy).id to Steps.user(bob).id
        val card = Steps.card(amy, bob)
        card.findViewById<View>(R.id.itemPermission).performClick()
        val page = Steps.follow(card, SetPermissionActivity::class.java)
        val theirPosts = page.findViewById<CompoundButton>(R.id.switchHideTheirPosts)
        // The hide-their-posts switch starts checked for this pair, and clicking it must store
        // noSee as 1 on Amy's relation to Bob.
        TestServer.waitUntil { theirPosts.isChecked }
        theirPosts.performClick()
        TestServer.waitUntil { Steps.stub.friends.relationOrNull(a, b)?.noSee == 1 }
        val blacklist = page.findViewById<CompoundButton>(R.id.switchAddToBlacklist)
        // Blacklisting is checked in both directions through the block list, with a toast each
        // time.
        blacklist.performClick()
        Steps.waitToast("已加入黑名单")
        assertTrue(Steps.stub.friends.isBlocked(a, b))
        blacklist.performClick()
        Steps.waitToast("已移出黑名单")
        assertFalse(Steps.stub.friends.isBlocked(a, b))
        // Once Bob has ended the friendship the change is refused and the switch goes back.
        Steps.stub.state.unfriend(b, a)
        theirPosts.performClick()
        Steps.waitToast("更新权限失败: 对方不是你的好友")
        assertFalse(theirPosts.isChecked)
    }

    /** Deleting a friend ends the friendship; the page then offers adding them again, which opens a prefilled search. */
    @Test
    fun deleteFriendThenAddThemBackFromThePermissionPage() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        Steps.befriend(amy, bob)
        val card = Steps.card(amy, bob)
        card.findViewById<View>(R.id.itemPermission).performClick()
        val page = Steps.follow(card, SetPermissionActivity::class.java)
        val button = page.findViewById<TextView>(R.id.btnDeleteFriend)
        assertEquals("删除好友", button.text.toString())
        button.performClick()
        // Deletion asks for confirmation in an AlertDialog, and its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Steps.waitToast("删除成功")
        // The page must finish, and its result must carry friend_deleted set to true.
        assertTrue(page.isFinishing && shadowOf(page).resultIntent.getBooleanExtra("friend_deleted", false))
        assertFalse(Steps.stub.state.areFriends(Steps.user(amy).id, Steps.user(bob).id))

        // A fresh card and permission page opened after the deletion must turn the same button
        // into the add action.
        val again = Steps.follow(Steps.card(amy, bob).apply { findViewById<View>(R.id.itemPermission).performClick() }, SetPermissionActivity::class.java)
        val add = again.findViewById<TextView>(R.id.btnDeleteFriend)
        TestServer.waitUntil { add.text.toString() == "加为好友" }
        add.performClick()
        // The search opens prefilled, so Bob's result shows without typing.
        val search = Steps.follow(again, AddFriendActivity::class.java)
        TestServer.waitUntil { search.findViewById<View>(R.id.layoutSearchResult).isShown }
        assertEquals("Bob", search.findViewById<TextView>(R.id.tvNickname).text.toString())
    }

    /** A non-friend's card lists the friends both have; a row opens that friend's card. */
    @Test
    fun mutualFriendsListsTheFriendsBothHave() {
        val bob = TestServer.signIn("Bob")
        val cat = TestServer.signIn("Cat")
        val amy = TestServer.signIn("Amy")
        // Cat is a friend of both Amy and Bob, while Amy and Bob are not friends, so Bob's card is
        // a non-friend's.
        Steps.befriend(amy, cat)
        Steps.befriend(bob, cat)
        val card = Steps.card(amy, bob)
        card.findViewById<View>(R.id.itemMutualFriends).performClick()
        val mutual = Steps.follow(card, MutualFriendsActivity::class.java)
        Steps.waitRow(mutual.findViewById(R.id.rvMutualFriends), "Cat").performClick()
        // The row must start Cat's card with Cat's id under user_id.
        assertEquals(Steps.user(cat).id, shadowOf(mutual).nextStartedActivity.getIntExtra("user_id", -1))
    }

    /** The blacklist row of the contacts tab lists the users I blocked. */
    @Test
    fun blacklistRowListsBlockedUsers() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        // Amy, signed in last, blocks Bob by his uNumber through the API before the hub opens.
        runBlocking { ApiService.requestPullBlack(Steps.user(bob).info.get("uNumber").asString, SessionStore.getAccessToken(Steps.app)) }
        val hub = Steps.hub(amy, MainHubActivity.TAB_CONTACTS)
        Steps.waitRow(hub.findViewById(R.id.rvContacts), "拉黑名单").performClick()
        val blacklist = Steps.follow(hub, BlacklistActivity::class.java)
        Steps.waitRow(blacklist.findViewById(R.id.rvBlacklist), "Bob")
    }
}
