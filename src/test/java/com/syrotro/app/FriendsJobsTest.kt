package com.syrotro.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.SessionStore
import com.syrotro.stub.StubUser
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Steps the friend and chat tests share. */
internal object Social {
    val app get() = RuntimeEnvironment.getApplication()
    val stub get() = TestServer.stub

    fun user(loginData: String): StubUser = stub.state.users[JSONObject(loginData).getInt("userId")]!!

    /** Makes loginData's user the signed-in one again (as after signing in on this device). */
    fun use(loginData: String) = assertTrue(SessionStore.updateFromLoginJson(app, loginData))

    /** The hub as the program opens it after sign-in, on the given tab. */
    fun hub(loginData: String, tab: Int): MainHubActivity {
        use(loginData)
        val intent = Intent(app, MainHubActivity::class.java)
            .putExtra("login_code", 1).putExtra("login_message", "success")
            .putExtra("login_request_id", "r").putExtra("login_data", loginData)
        val hub = Robolectric.buildActivity(MainHubActivity::class.java, intent).setup().get()
        hub.findViewById<View>(arrayOf(R.id.tabHome, R.id.tabMessage, R.id.tabContacts, R.id.tabMine)[tab]).performClick()
        TestServer.waitUntil { true }
        return hub
    }

    fun <T : Activity> build(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** Builds the activity that [from] started last, checking its class. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, next?.component?.className)
        return build(cls, next)
    }

    /** Lays the list out tall enough for every row and returns the row views. */
    fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun row(rv: RecyclerView, text: String): View? = rows(rv).firstOrNull { text in texts(it) }

    /** Waits until a row shows the text, then returns it. */
    fun waitRow(rv: RecyclerView, text: String): View {
        TestServer.waitUntil { row(rv, text) != null }
        return row(rv, text)!!
    }

    fun waitToast(text: String) = TestServer.waitUntil { ShadowToast.getTextOfLatestToast()?.toString() == text }

    fun befriend(a: String, b: String) = stub.state.befriend(user(a).id, user(b).id)
    /** The friend card as the contacts list opens it, once loaded. */
    fun card(viewer: String, shown: String): FriendDetailActivity {
        use(viewer)
        val intent = Intent(app, FriendDetailActivity::class.java)
            .putExtra("user_id", user(shown).id).putExtra("access_token", SessionStore.getAccessToken(app))
        val card = build(FriendDetailActivity::class.java, intent)
        TestServer.waitUntil { card.findViewById<TextView>(R.id.tvRadiusId).text.length > 4 }
        return card
    }
}

@RunWith(RobolectricTestRunner::class)
class FriendsJobsTest {

    /** F1: the contacts tab lists a friend under its letter, and a tap opens the friend's card. */
    @Test
    fun contactsTabListsFriendsAndOpensTheirCard() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        Social.befriend(amy, bob)
        val hub = Social.hub(amy, MainHubActivity.TAB_CONTACTS)
        val rv = hub.findViewById<RecyclerView>(R.id.rvContacts)
        Social.waitRow(rv, "Bob").performClick()
        assertTrue(Social.rows(rv).any { Social.texts(it) == listOf("B") })
        val next = shadowOf(hub).nextStartedActivity
        assertEquals(FriendDetailActivity::class.java.name, next.component?.className)
        assertEquals(Social.user(bob).id, next.getIntExtra("user_id", -1))
    }

    /** F2: Add friend from the contacts tab finds a user by radius id and sends a request with their invitation code. */
    @Test
    fun addFriendFindsByRadiusIdAndSendsARequest() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        val hub = Social.hub(amy, MainHubActivity.TAB_CONTACTS)
        hub.findViewById<View>(R.id.btnAddFriend).performClick()
        val add = Social.follow(hub, AddFriendActivity::class.java)
        val b = Social.user(bob)
        add.findViewById<EditText>(R.id.etSearch).setText(b.info.get("uNumber").asString)
        add.findViewById<View>(R.id.btnSearch).performClick()
        TestServer.waitUntil { add.findViewById<View>(R.id.layoutSearchResult).isShown }
        assertEquals("Bob", add.findViewById<TextView>(R.id.tvNickname).text.toString())
        add.findViewById<View>(R.id.btnAdd).performClick()
        add.findViewById<EditText>(R.id.etInvitationCode).setText(b.info.get("invitationCode").asString)
        add.findViewById<EditText>(R.id.etRemark).setText("我是Amy")
        add.findViewById<View>(R.id.btnSend).performClick()
        Social.waitToast("发送成功")
        val sent = Social.stub.friends.applications.single { it.toId == b.id }
        assertEquals(Social.user(amy).id to "我是Amy", sent.fromId to sent.content)
    }

    /** The search and the request refuse what the code checks: an empty search, an unknown id, a missing or wrong code. */
    @Test
    fun addFriendRefusesEmptySearchUnknownIdAndBadCodes() {
        val bob = TestServer.signIn("Bob")
        TestServer.signIn("Amy")
        val add = Social.build(AddFriendActivity::class.java, Intent(Social.app, AddFriendActivity::class.java))
        val search = add.findViewById<EditText>(R.id.etSearch)
        add.findViewById<View>(R.id.btnSearch).performClick()
        assertEquals("请输入半径号", ShadowToast.getTextOfLatestToast())
        search.setText("999")
        add.findViewById<View>(R.id.btnSearch).performClick()
        TestServer.waitUntil { add.findViewById<View>(R.id.tvSearchEmpty).isShown }
        search.setText(Social.user(bob).info.get("uNumber").asString)
        add.findViewById<View>(R.id.btnSearch).performClick()
        TestServer.waitUntil { add.findViewById<View>(R.id.layoutSearchResult).isShown }
        add.findViewById<View>(R.id.btnAdd).performClick()
        add.findViewById<View>(R.id.btnSend).performClick()
        assertEquals("请输入TA的邀请码", ShadowToast.getTextOfLatestToast())
        add.findViewById<EditText>(R.id.etInvitationCode).setText("WRONG1")
        add.findViewById<View>(R.id.btnSend).performClick()
        Social.waitToast("发送失败: 邀请码错误")
        assertTrue(Social.stub.friends.applications.none { it.toId == Social.user(bob).id })
    }

    /** F3: New friends (contacts row) shows an incoming request; confirming makes the two friends. */
    @Test
    fun newFriendsAcceptsAnIncomingRequest() {
        val amy = TestServer.signIn("Amy")
        val bob = TestServer.signIn("Bob")
        val a = Social.user(amy)
        runBlocking { ApiService.requestApplicaAdd(a.id, a.info.get("invitationCode").asString, "加个好友", SessionStore.getAccessToken(Social.app)) }
        val hub = Social.hub(amy, MainHubActivity.TAB_CONTACTS)
        Social.waitRow(hub.findViewById(R.id.rvContacts), "新的朋友").performClick()
        val newFriends = Social.follow(hub, NewFriendsActivity::class.java)
        val rv = newFriends.findViewById<RecyclerView>(R.id.rvNewFriends)
        val request = Social.waitRow(rv, "确认添加")
        assertTrue(Social.texts(request).containsAll(listOf("Bob", "加个好友")))
        request.findViewById<View>(R.id.tvStatus).performClick()
        TestServer.waitUntil { newFriends.supportFragmentManager.findFragmentByTag("confirm_friend") != null }
        val dialog = newFriends.supportFragmentManager.findFragmentByTag("confirm_friend") as DialogFragment
        dialog.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        Social.waitToast("已同意好友申请")
        Social.waitRow(rv, "已添加")
        assertTrue(Social.stub.state.areFriends(a.id, Social.user(bob).id))
    }

    /** F4: the card shows the friend's name and radius id; a friend's card hides mutual friends. */
    @Test
    fun friendCardShowsTheFriend() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        Social.befriend(amy, bob)
        val card = Social.card(amy, bob)
        assertEquals("Bob", card.findViewById<TextView>(R.id.tvNickname).text.toString())
        assertEquals("半径号：" + Social.user(bob).info.get("uNumber").asString, card.findViewById<TextView>(R.id.tvRadiusId).text.toString())
        assertFalse(card.findViewById<View>(R.id.itemMutualFriends).isShown)
    }

    /** F5: a remark set from the card is kept by the stand-in and shown as the friend's name. */
    @Test
    fun remarkIsSavedAndShownOnTheCard() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        Social.befriend(amy, bob)
        val card = Social.card(amy, bob)
        card.findViewById<View>(R.id.itemRemark).performClick()
        val started = shadowOf(card).peekNextStartedActivity()
        val edit = Social.follow(card, EditRemarkActivity::class.java)
        edit.findViewById<EditText>(R.id.etRemark).setText("老鲍")
        edit.findViewById<View>(R.id.btnConfirm).performClick()
        Social.waitToast("修改成功")
        assertTrue(edit.isFinishing)
        assertEquals("老鲍", Social.stub.friends.relationOrNull(Social.user(amy).id, Social.user(bob).id)?.remark)
        shadowOf(card).receiveResult(started, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        assertEquals("老鲍", card.findViewById<TextView>(R.id.tvNickname).text.toString())
        assertEquals("备注已更新", ShadowToast.getTextOfLatestToast())
    }

    /** F6, F7: the permission page shows the stand-in's settings; switches change feed permissions and the blacklist. */
    @Test
    fun permissionSwitchesChangeFeedPermissionsAndBlacklist() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        Social.befriend(amy, bob)
        val (a, b) = Social.user(amy).id to Social.user(bob).id
        val card = Social.card(amy, bob)
        card.findViewById<View>(R.id.itemPermission).performClick()
        val page = Social.follow(card, SetPermissionActivity::class.java)
        val theirPosts = page.findViewById<CompoundButton>(R.id.switchHideTheirPosts)
        TestServer.waitUntil { theirPosts.isChecked }
        theirPosts.performClick()
        TestServer.waitUntil { Social.stub.friends.relationOrNull(a, b)?.noSee == 1 }
        val blacklist = page.findViewById<CompoundButton>(R.id.switchAddToBlacklist)
        blacklist.performClick()
        Social.waitToast("已加入黑名单")
        assertTrue(Social.stub.friends.isBlocked(a, b))
        blacklist.performClick()
        Social.waitToast("已移出黑名单")
        assertFalse(Social.stub.friends.isBlocked(a, b))
    }

    /** F8: deleting a friend ends the friendship; the page then offers adding them again, which opens a prefilled search. */
    @Test
    fun deleteFriendThenAddThemBackFromThePermissionPage() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        Social.befriend(amy, bob)
        val card = Social.card(amy, bob)
        card.findViewById<View>(R.id.itemPermission).performClick()
        val page = Social.follow(card, SetPermissionActivity::class.java)
        val button = page.findViewById<TextView>(R.id.btnDeleteFriend)
        assertEquals("删除好友", button.text.toString())
        button.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Social.waitToast("删除成功")
        assertTrue(page.isFinishing && shadowOf(page).resultIntent.getBooleanExtra("friend_deleted", false))
        assertFalse(Social.stub.state.areFriends(Social.user(amy).id, Social.user(bob).id))

        val again = Social.follow(Social.card(amy, bob).apply { findViewById<View>(R.id.itemPermission).performClick() }, SetPermissionActivity::class.java)
        val add = again.findViewById<TextView>(R.id.btnDeleteFriend)
        TestServer.waitUntil { add.text.toString() == "加为好友" }
        add.performClick()
        val search = Social.follow(again, AddFriendActivity::class.java)
        TestServer.waitUntil { search.findViewById<View>(R.id.layoutSearchResult).isShown }
        assertEquals("Bob", search.findViewById<TextView>(R.id.tvNickname).text.toString())
    }

    /** F9: a non-friend's card lists the friends both have; a row opens that friend's card. */
    @Test
    fun mutualFriendsListsTheFriendsBothHave() {
        val bob = TestServer.signIn("Bob")
        val cat = TestServer.signIn("Cat")
        val amy = TestServer.signIn("Amy")
        Social.befriend(amy, cat)
        Social.befriend(bob, cat)
        val card = Social.card(amy, bob)
        card.findViewById<View>(R.id.itemMutualFriends).performClick()
        val mutual = Social.follow(card, MutualFriendsActivity::class.java)
        Social.waitRow(mutual.findViewById(R.id.rvMutualFriends), "Cat").performClick()
        assertEquals(Social.user(cat).id, shadowOf(mutual).nextStartedActivity.getIntExtra("user_id", -1))
    }

    /** F10: the blacklist row of the contacts tab lists the users I blocked. */
    @Test
    fun blacklistRowListsBlockedUsers() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        runBlocking { ApiService.requestPullBlack(Social.user(bob).info.get("uNumber").asString, SessionStore.getAccessToken(Social.app)) }
        val hub = Social.hub(amy, MainHubActivity.TAB_CONTACTS)
        Social.waitRow(hub.findViewById(R.id.rvContacts), "拉黑名单").performClick()
        val blacklist = Social.follow(hub, BlacklistActivity::class.java)
        Social.waitRow(blacklist.findViewById(R.id.rvBlacklist), "Bob")
    }
}
