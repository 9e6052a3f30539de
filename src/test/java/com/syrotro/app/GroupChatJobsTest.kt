/*
 * Drives the group and one-to-one chat screens under Robolectric, then checks both what the
 * screens show and what the server recorded in Steps.stub. The app's session is whoever signed in
 * through TestServer.signIn or was switched to with Steps.use last. The token property and every
 * screen built afterwards act as that user, so the order of sign-ins and Steps.use calls decides
 * who acts. Helpers make a group through ApiService, open its detail screen once loaded, and read
 * member roles straight from the server's group record. Tests click views, wait with
 * TestServer.waitUntil or Steps.waitRow for the server's answer, and follow started activities
 * with Steps.follow.
 */
package com.syrotro.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.SessionStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GroupChatJobsTest {
    /**
     * A getter, not a stored value: it reads SessionStore on each use. After Steps.use or a new
     * sign-in it yields the new session's token, which the helpers rely on when they switch users
     * before calling ApiService.
     */
    private val token get() = SessionStore.getAccessToken(Steps.app)

    /** The owner makes a group of friends through the app's own request; returns its id. */
    private fun group(owner: String, vararg members: String): Int {
        // Members must be the owner's friends before the request. Befriending comes first, then
        // Steps.use makes the owner the session, so the token sent below is the owner's and not
        // that of whoever signed in last.
        members.forEach { Steps.befriend(owner, it) }
        Steps.use(owner)
        // Members are sent by user id. The reply's decryptedData is parsed as JSON and its groupId
        // returned, so a reply without that key throws a JSONException here.
        val reply = runBlocking { ApiService.requestInitiateGroup(1, members.map { Steps.user(it).id }, null, token) }
        return JSONObject(reply.decryptedData).getInt("groupId")
    }

    /** Group info as the group chat's "more" button opens it, once loaded. */
    private fun detail(viewer: String, groupId: Int): GroupDetailActivity {
        // The viewer becomes the session first, so the token extra and everything the page loads
        // belong to that user; the owner and a member see different destructive buttons.
        Steps.use(viewer)
        val intent = Intent(Steps.app, GroupDetailActivity::class.java).putExtra("extra_group_id", groupId).putExtra("extra_access_token", token)
        val detail = Steps.build(GroupDetailActivity::class.java, intent)
        // A title starting with 群聊信息 is taken as the sign that the detail request has answered, so
        // member rows and buttons are filled before the page is returned.
        TestServer.waitUntil { detail.findViewById<TextView>(R.id.tvToolbarTitle).text.startsWith("群聊信息") }
        return detail
    }

    private fun members(detail: GroupDetailActivity) = Steps.rows(detail.findViewById(R.id.rvMembers))
    /**
     * Only rows holding a btnAction view count, so index 0 is the first such tile and 1 the
     * second. The tests use 0 to invite and 1 to remove; an index past the tiles throws
     * IndexOutOfBoundsException.
     */
    private fun actionTile(detail: GroupDetailActivity, index: Int) =
        members(detail).filter { it.findViewById<View>(R.id.btnAction) != null }[index].findViewById<View>(R.id.btnAction)

    /**
     * Acts on whichever dialog was shown last, so it must be called right after the click that
     * opens the confirmation.
     */
    private fun confirmDialog() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick()

    /**
     * Reads the role from the server's group record keyed by user id. Null means the user is not
     * in the group, which the removal and quit tests assert, while an unknown group id fails on
     * the !!. By the tests, appointing an admin sets 2 and inviting or demoting sets 3.
     */
    private fun role(groupId: Int, user: String) = Steps.stub.chat.groups[groupId]!!.roles[Steps.user(user).id]

    /** Picking friends and tapping done creates the group and opens its chat. */
    @Test
    fun selectedFriendsBecomeANewGroupChat() {
        val bob = TestServer.signIn("Bob")
        val cat = TestServer.signIn("Cat")
        val amy = TestServer.signIn("Amy")
        Steps.befriend(amy, bob)
        Steps.befriend(amy, cat)
        // Amy signed in last, so the picker's token extra and the friends it lists are hers.
        val picker = Steps.build(SelectFriendsForGroupActivity::class.java,
            Intent(Steps.app, SelectFriendsForGroupActivity::class.java).putExtra("extra_access_token", token))
        val rv = picker.findViewById<RecyclerView>(R.id.rvFriends)
        Steps.waitRow(rv, "Bob").performClick()
        Steps.row(rv, "Cat")!!.performClick()
        picker.findViewById<View>(R.id.btnDone).performClick()
        // The chat is started only after the create request answers, so the test waits for a
        // started intent before taking it.
        TestServer.waitUntil { shadowOf(picker).peekNextStartedActivity() != null }
        val chat = shadowOf(picker).nextStartedActivity
        assertEquals(ChatRecordActivity::class.java.name, chat.component?.className)
        // The default title joins the members' names with 、, here Amy, Bob and Cat in that order.
        assertEquals("Amy、Bob、Cat", chat.getStringExtra("extra_title"))
        assertTrue(chat.getBooleanExtra("extra_is_group", false))
        // extra_target_id carries the new group's id as a string. The group record's msgNo must
        // match the chat's extra_msg_no, and its roles must hold exactly the three users.
        val group = Steps.stub.chat.groups[chat.getStringExtra("extra_target_id")!!.toInt()]!!
        assertEquals(chat.getStringExtra("extra_msg_no"), group.msgNo)
        assertEquals(setOf(amy, bob, cat).map { Steps.user(it).id }.toSet(), group.roles.keys)
    }

    /** The contacts tab's group row lists my groups; a group opens its chat (where I can write), whose "more" shows the members. */
    @Test
    fun groupListOpensTheChatAndItsMembers() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        val id = group(amy, bob)
        // Bob has written in the group: the chat shows it once its first history page is in.
        val bobSocket = Steps.peerSocket(bob)
        // A type-2 frame names a groupId instead of a receiver, so the server files Bob's text
        // under the conversation key G followed by the group id.
        bobSocket.send(JSONObject().put("type", 2).put("groupId", id).put("message", "有人吗").put("msgType", 1).toString())
        // Waiting until the message is stored, before the socket closes and the app opens, makes
        // it part of the history page the chat loads.
        TestServer.waitUntil { Steps.stub.chat.conversations["G$id"]!!.messages.isNotEmpty() }
        // 1000 is the WebSocket normal-closure code.
        bobSocket.close(1000, null)
        val hub = Steps.hub(amy, MainHubActivity.TAB_CONTACTS)
        Steps.waitRow(hub.findViewById(R.id.rvContacts), "群聊").performClick()
        val list = Steps.follow(hub, GroupChatListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.rvGroupChats)
        Steps.waitRow(rv, "Amy、Bob").performClick()
        // The list's count row reads 1个群聊 because Amy belongs to this one group only.
        assertNotNull(Steps.row(rv, "1个群聊"))
        val chat = Steps.follow(list, ChatRecordActivity::class.java)
        assertEquals("Amy、Bob", chat.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The test waits for the status text 已连接 before typing, so the send goes out over a
        // connected socket.
        TestServer.waitUntil { chat.findViewById<TextView>(R.id.tvConnected).text.toString() == "已连接" }
        Steps.waitRow(chat.findViewById(R.id.rvChat), "有人吗")
        chat.findViewById<EditText>(R.id.etMessage).setText("大家好")
        chat.findViewById<View>(R.id.btnSend).performClick()
        // Both the server record and the bubble are checked, so a send that only shows locally
        // fails here.
        TestServer.waitUntil { Steps.stub.chat.conversations["G$id"]!!.messages.any { it.content == "大家好" } }
        Steps.waitRow(chat.findViewById(R.id.rvChat), "大家好")
        chat.findViewById<View>(R.id.btnMore).performClick()
        val detail = Steps.follow(chat, GroupDetailActivity::class.java)
        // The number in the title is the member total, 2 for Amy and Bob; waiting for it also
        // means the member rows are in.
        TestServer.waitUntil { detail.findViewById<TextView>(R.id.tvToolbarTitle).text.toString() == "群聊信息(2)" }
        assertTrue(members(detail).flatMap { Steps.texts(it) }.containsAll(listOf("Amy", "Bob")))
        // Amy owns the group, so her destructive button dismisses it; a member's reads 退出群聊, as
        // memberQuitsAndOwnerDismisses checks.
        assertEquals("解散群聊", detail.findViewById<TextView>(R.id.btnDestructive).text.toString())
    }

    /** The owner renames the group and publishes a notice; a member reads the notice. */
    @Test
    fun ownerRenamesTheGroupAndPublishesANotice() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        val id = group(amy, bob)
        val detail = detail(amy, id)
        detail.findViewById<View>(R.id.itemGroupName).performClick()
        val rename = Steps.follow(detail, EditGroupNameActivity::class.java)
        rename.findViewById<EditText>(R.id.etGroupName).setText("周末爬山")
        rename.findViewById<View>(R.id.btnConfirm).performClick()
        // The toast marks the server's answer, so the notice edit that follows starts from the
        // renamed group.
        Steps.waitToast("修改成功")
        detail.findViewById<View>(R.id.itemAnnouncement).performClick()
        val notice = Steps.follow(detail, EditGroupNoticeActivity::class.java)
        notice.findViewById<EditText>(R.id.etNotice).setText("周六八点集合")
        notice.findViewById<View>(R.id.btnPublish).performClick()
        Steps.waitToast("发布成功")
        // Both values are read from the server's record rather than the screen, so a change shown
        // only locally fails.
        assertEquals("周末爬山" to "周六八点集合", Steps.stub.chat.groups[id]!!.let { it.name to it.notice })

        // Opening the detail again as Bob switches the session to him. His announcement item then
        // opens GroupNoticeViewActivity, not EditGroupNoticeActivity.
        val asMember = detail(bob, id)
        asMember.findViewById<View>(R.id.itemAnnouncement).performClick()
        val view = Steps.follow(asMember, GroupNoticeViewActivity::class.java)
        assertEquals("周六八点集合", view.findViewById<TextView>(R.id.tvNotice).text.toString())
    }

    /** The "+" tile invites a friend into the group, the "-" tile removes a member (who is told). */
    @Test
    fun tilesInviteAndRemoveMembers() {
        val bob = TestServer.signIn("Bob")
        val cat = TestServer.signIn("Cat")
        val amy = TestServer.signIn("Amy")
        // Cat is Amy's friend but is left out of the group, so the invite picker has Cat to offer.
        Steps.befriend(amy, cat)
        val id = group(amy, bob)
        val detail = detail(amy, id)
        actionTile(detail, 0).performClick()
        val invite = Steps.follow(detail, SelectFriendsForGroupActivity::class.java)
        Steps.waitRow(invite.findViewById(R.id.rvFriends), "Cat").performClick()
        invite.findViewById<View>(R.id.btnDone).performClick()
        Steps.waitToast("邀请成功")
        // An invited member gets role 3, the same value a demoted admin has below.
        assertEquals(3, role(id, cat))

        // The second action tile reuses the friend picker, here to choose whom to remove, so Bob
        // is picked from it.
        actionTile(detail, 1).performClick()
        val kick = Steps.follow(detail, SelectFriendsForGroupActivity::class.java)
        Steps.waitRow(kick.findViewById(R.id.rvFriends), "Bob").performClick()
        kick.findViewById<View>(R.id.btnDone).performClick()
        Steps.waitToast("移除成功")
        assertNull(role(id, bob))
        // The removed user is told through the system conversation keyed SYS plus their id;
        // single() also fails if more or fewer than one message was written there.
        assertTrue(Steps.stub.chat.conversations["SYS" + Steps.user(bob).id]!!.messages.single().content.contains("你已被移出群聊"))
    }

    /** The owner appoints a member as admin and then removes the admin again. */
    @Test
    fun ownerAppointsAndRemovesAnAdmin() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        val id = group(amy, bob)
        val detail = detail(amy, id)
        detail.findViewById<View>(R.id.itemAdmin).performClick()
        val admins = Steps.follow(detail, GroupAdminActivity::class.java)
        // The header opens the candidate list; Bob's layoutRow is picked, and done sends the
        // appointment.
        admins.findViewById<View>(R.id.layoutAddHeader).performClick()
        Steps.waitRow(admins.findViewById(R.id.rvCandidates), "Bob").findViewById<View>(R.id.layoutRow).performClick()
        admins.findViewById<View>(R.id.btnDone).performClick()
        Steps.waitToast("任命成功")
        assertEquals(2, role(id, bob))
        // Bob now shows in the admin list; his remove button asks for confirmation before anything
        // is sent.
        Steps.waitRow(admins.findViewById(R.id.rvAdmins), "Bob").findViewById<View>(R.id.btnRemove).performClick()
        confirmDialog()
        Steps.waitToast("已取消管理员")
        assertEquals(3, role(id, bob))
    }

    /** A member quits the group; the owner dismisses it; both pages close with the result the chat reads. */
    @Test
    fun memberQuitsAndOwnerDismisses() {
        val bob = TestServer.signIn("Bob")
        val cat = TestServer.signIn("Cat")
        val amy = TestServer.signIn("Amy")
        val id = group(amy, bob, cat)
        val asBob = detail(bob, id)
        // As a member, Bob's destructive button must read 退出群聊 before it is clicked.
        asBob.findViewById<TextView>(R.id.btnDestructive).apply { assertEquals("退出群聊", text.toString()) }.performClick()
        confirmDialog()
        Steps.waitToast("已退出群聊")
        // The page must be finishing and its result must carry the flag as true; with the default
        // false, a missing extra fails the check.
        assertTrue(asBob.isFinishing && shadowOf(asBob).resultIntent.getBooleanExtra("extra_group_left_or_dismissed", false))
        assertNull(role(id, bob))

        val asAmy = detail(amy, id)
        asAmy.findViewById<View>(R.id.btnDestructive).performClick()
        confirmDialog()
        Steps.waitToast("群聊已解散")
        // Dismissing keeps the group record on the server and marks it dismissed, which is why the
        // !! lookup still succeeds.
        assertTrue(asAmy.isFinishing && Steps.stub.chat.groups[id]!!.dismissed)
    }

    /** The chat as a friend's card opens it (sendMessageOnACardOpensTheChat checks that it does). */
    private fun chatWith(me: String, peer: String): ChatRecordActivity {
        val card = Steps.card(me, peer)
        card.findViewById<View>(R.id.btnSendMessage).performClick()
        TestServer.waitUntil { shadowOf(card).peekNextStartedActivity() != null }
        val chat = Steps.follow(card, ChatRecordActivity::class.java)
        // The chat is returned only once its status reads 已连接, so callers can send straight away.
        TestServer.waitUntil { chat.findViewById<TextView>(R.id.tvConnected).text.toString() == "已连接" }
        return chat
    }

    /** "send message" on a friend's card opens the one-to-one chat. */
    @Test
    fun sendMessageOnACardOpensTheChat() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        Steps.befriend(amy, bob)
        val card = Steps.card(amy, bob)
        card.findViewById<View>(R.id.btnSendMessage).performClick()
        TestServer.waitUntil { shadowOf(card).peekNextStartedActivity() != null }
        val chat = shadowOf(card).nextStartedActivity
        assertEquals(ChatRecordActivity::class.java.name, chat.component?.className)
        // For a one-to-one chat the title is the friend's name and the target id his user id as a
        // string.
        assertEquals("Bob" to Steps.user(bob).id.toString(), chat.getStringExtra("extra_title") to chat.getStringExtra("extra_target_id"))
        // Opening the chat from the card must already have created the server conversation under
        // the msgNo passed along.
        assertTrue(Steps.stub.chat.conversations.containsKey(chat.getStringExtra("extra_msg_no")))
    }

    /** Two signed-in users exchange messages through the stand-in and each sees them; an empty message is not sent. */
    @Test
    fun twoUsersExchangeMessagesOverTheSocket() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        Steps.befriend(amy, bob)
        // Frames the server pushes to Bob collect here, so the test sees exactly what he receives
        // and how many.
        val frames = LinkedBlockingQueue<JSONObject>()
        val bobSocket = Steps.peerSocket(bob, frames)
        val chat = chatWith(amy, bob)
        val rv = chat.findViewById<RecyclerView>(R.id.rvChat)
        val input = chat.findViewById<EditText>(R.id.etMessage)
        // A blank text is not sent: the input keeps its three spaces, and the single frame checked
        // below shows nothing went out for it.
        input.setText("   ")
        chat.findViewById<View>(R.id.btnSend).performClick()
        assertEquals("   ", input.text.toString())
        input.setText("你好Bob")
        chat.findViewById<View>(R.id.btnSend).performClick()
        TestServer.waitUntil { frames.isNotEmpty() }
        val got = frames.poll()
        // isMyself is 0 because Bob is the receiver; senderName is Amy's name.
        assertEquals(listOf("你好Bob", "Amy", 0), listOf(got.getString("message"), got.getString("senderName"), got.getInt("isMyself")))
        // Only one frame arrived, so the blank attempt produced none.
        assertTrue(frames.isEmpty())
        Steps.waitRow(rv, "你好Bob")

        // Bob answers with a type-1 frame that names Amy as receiver, reuses the conversation's
        // msgNo and sets groupId to 0.
        bobSocket.send(JSONObject().put("message", "你好Amy").put("msgType", 1).put("msgNo", got.getString("msgNo"))
            .put("type", 1).put("receiveId", Steps.user(amy).id.toString()).put("groupId", 0).toString())
        Steps.waitRow(rv, "你好Amy")
        bobSocket.close(1000, null)

        // Bob becomes the session and opens the same conversation without a token extra; his
        // history must hold both messages in the order they were sent.
        Steps.use(bob)
        val bobChat = Steps.build(ChatRecordActivity::class.java, Intent(Steps.app, ChatRecordActivity::class.java)
            .putExtra("extra_msg_no", got.getString("msgNo")).putExtra("extra_target_id", Steps.user(amy).id.toString()))
        val bobRv = bobChat.findViewById<RecyclerView>(R.id.rvChat)
        Steps.waitRow(bobRv, "你好Bob")
        assertEquals(listOf("你好Bob", "你好Amy"), Steps.rows(bobRv).flatMap { Steps.texts(it) }.filter { it.startsWith("你好") })
    }

    /** A message to someone who blocked me is refused by the stand-in; the chat says so and drops the bubble. */
    @Test
    fun aMessageToSomeoneWhoBlockedMeIsRefused() {
        val amy = TestServer.signIn("Amy")
        val bob = TestServer.signIn("Bob")
        Steps.befriend(amy, bob)
        // The token is Bob's because he signed in last, so Bob blacklists Amy by her uNumber
        // before she writes.
        runBlocking { ApiService.requestPullBlack(Steps.user(amy).info.get("uNumber").asString, token) }
        val chat = chatWith(amy, bob)
        chat.findViewById<EditText>(R.id.etMessage).setText("在吗")
        chat.findViewById<View>(R.id.btnSend).performClick()
        Steps.waitToast("消息已发出，但被对方拒收了")
        // The bubble shown locally when sending must be gone once the refusal arrives.
        assertNull(Steps.row(chat.findViewById(R.id.rvChat), "在吗"))
    }

    /** A picked picture is uploaded, sent as an image message and shown as a picture bubble. */
    @Test
    fun aPickedPictureIsUploadedAndSent() {
        val bob = TestServer.signIn("Bob")
        val amy = TestServer.signIn("Amy")
        Steps.befriend(amy, bob)
        val frames = LinkedBlockingQueue<JSONObject>()
        val bobSocket = Steps.peerSocket(bob, frames)
        val chat = chatWith(amy, bob)
        val uri = Uri.parse("content://media/picked/1")
        // An 8×8 ARGB bitmap compressed to PNG gives real image bytes for the content resolver to
        // serve for the picked URI.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(Steps.app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png.toByteArray()) }
        chat.findViewById<View>(R.id.btnPickImage).performClick()
        // The image button starts a picker for result; handing RESULT_OK with the URI back is what
        // starts the upload.
        val pick = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        TestServer.waitUntil { frames.isNotEmpty() }
        val got = frames.poll()
        // msgType 2 marks an image message. Its text must be a URL under the server's /files/
        // path, so the upload finished before the frame was sent.
        assertEquals(2, got.getInt("msgType"))
        assertTrue(got.getString("message").startsWith(Steps.stub.baseUrl + "/files/"))
        // The picture bubble counts once ivMsgImage is visible in any row.
        TestServer.waitUntil { Steps.rows(chat.findViewById(R.id.rvChat)).any { it.findViewById<View>(R.id.ivMsgImage)?.visibility == View.VISIBLE } }
        bobSocket.close(1000, null)
    }

    /** The message tab's system row opens the notices, e.g. that a friend request was accepted. */
    @Test
    fun systemNoticesOpenFromTheMessageTab() {
        val amy = TestServer.signIn("Amy")
        val bob = TestServer.signIn("Bob")
        val a = Steps.user(amy)
        // With Bob signed in last, this is Bob's application to Amy, made with her invitation
        // code.
        runBlocking { ApiService.requestApplicaAdd(a.id, a.info.get("invitationCode").asString, "", token) }
        Steps.use(amy)
        // Amy becomes the session to answer. The record is the single application addressed to
        // her, and confirming it with 1 makes the server tell Bob.
        val record = Steps.stub.friends.applications.single { it.toId == a.id }
        runBlocking { ApiService.requestApplicaConfirm(record.id, 1, token) }
        val hub = Steps.hub(bob, MainHubActivity.TAB_MESSAGE)
        Steps.waitRow(hub.findViewById(R.id.rvConversaList), "系统通知").findViewById<View>(R.id.conversaForeground).performClick()
        val notices = Steps.follow(hub, ChatRecordActivity::class.java)
        // The system conversation hides panelSend, so nothing can be written there.
        assertFalse(notices.findViewById<View>(R.id.panelSend).isShown)
        val row = Steps.waitRow(notices.findViewById(R.id.rvChat), "好友申请已通过")
        // The notice names the friend who accepted.
        assertTrue(Steps.texts(row).any { it.startsWith("Amy 已通过你的好友申请") })
    }
}
