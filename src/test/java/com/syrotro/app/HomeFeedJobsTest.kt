/*
 * Drives the home tab's dynamics and activities feeds, its pop-ups and the experience-time gate
 * under Robolectric, checking both the rows shown and the records in TestServer.stub. The Feed
 * object builds each scene through ApiService calls made as the current session. Feed.user signs a
 * user in and runs its acts at once, so posts, comments and replies made there belong to that
 * user. Tests create authors first and the viewer last, and give the viewer experience time where
 * the dynamics feed must show. They then open the hub with the viewer's login data, click rows and
 * wait for each server answer to appear as rows, toasts or events.
 */
package com.syrotro.app

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.SessionStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Steps the feed tests share: users who post, comment, publish and sign up. */
object Feed {
    /**
     * Getters, so each read goes to the current TestServer.stub.
     */
    val state get() = TestServer.stub.state
    val feed get() = TestServer.stub.feed

    class User(val name: String, val mobile: String, val loginData: String) {
        /**
         * The id is read from the userId field of the sign-in reply, so a reply without it throws
         * when the User is built.
         */
        val id = JSONObject(loginData).getInt("userId")
    }

    /** Signs a user in and lets it act; the one signed in last is the app's session. */
    fun user(name: String, acts: (User) -> Unit = {}): User {
        // acts runs right after the sign-in, while this user is the session, and the User is
        // returned after it.
        val mobile = TestServer.newMobile()
        return User(name, mobile, TestServer.signIn(name, mobile)).also(acts)
    }

    /** Makes an earlier user the session again. */
    fun again(u: User) = User(u.name, u.mobile, TestServer.signIn(u.name, u.mobile))

    private fun token() = SessionStore.getAccessToken(RuntimeEnvironment.getApplication())

    /**
     * Asserts the reply code is 1, which each helper below needs before it reads back the record
     * the call added.
     */
    private fun ok(call: suspend () -> ApiService.ApiResult) = assertEquals(1, runBlocking { call() }.code)

    fun post(text: String, range: Int = 2): Long {
        ok { ApiService.requestReleaseCircle(text, "", range, "", "", token()) }
        // The new post is taken as the last circle in the server's list, so this holds only while
        // new circles are appended at the end.
        return feed.circles.last().id
    }

    fun comment(circleId: Long, text: String): Long {
        // The circle id is narrowed to Int for the request; the new comment's id is read back as
        // the last in that circle's list.
        ok { ApiService.requestComment(text, circleId.toInt(), accessToken = token()) }
        return feed.circles.first { it.id == circleId }.comments.last().id
    }

    /** An activity that starts tomorrow; the sign-up closes an hour before. */
    fun activity(title: String, people: Int = 5): Long {
        val f = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
        // Start is 86_400_000 ms (24 h) from now and end 7_200_000 ms (2 h) after it. The sign-up
        // deadline is 3_600_000 ms (1 h) before the start, all formatted as yyyy-MM-dd HH:mm in
        // the default locale. The cost goes in as the text 30, and people is the head limit.
        val day = System.currentTimeMillis() + 86_400_000L
        ok { ApiService.requestReleaseActivity(title, "一起", "", f.format(day), f.format(day + 7_200_000L), "湖边", "", "", "30", people, f.format(day - 3_600_000L), 2, token()) }
        return feed.activities.last().id
    }

    fun signUp(activityId: Long) = ok { ApiService.requestActivitySignUp(activityId, token()) }

    fun reply(activityId: Long, text: String): Long {
        ok { ApiService.requestActivityReply(activityId, text, accessToken = token()) }
        return feed.activities.first { it.id == activityId }.comments.last().id
    }

    /** A screen opened with the session's token, as the program's callers open it. */
    fun <T : android.app.Activity> open(type: Class<T>, vararg extras: Pair<String, Long>): T {
        Steps.freshProcess()
        // The session's token goes in under access_token, and each pair becomes a Long extra;
        // setup() takes the activity through create, start and resume before it is returned.
        val intent = Intent(RuntimeEnvironment.getApplication(), type).putExtra("access_token", token())
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * text defaults to empty, so an event carrying a text matches only when that text is passed.
     */
    fun hasEvent(type: String, from: User, to: User, text: String = "") =
        state.events.any { it.type == type && it.fromUserId == from.id && it.toUserId == to.id && it.text == text }

    fun rv(hub: MainHubActivity): RecyclerView = hub.findViewById(R.id.rvDynamics)

    /**
     * Both tabs share the rvDynamics list, and clicking the tab changes what it holds, so the same
     * view is returned.
     */
    fun gatherings(hub: MainHubActivity): RecyclerView {
        hub.findViewById<View>(R.id.tabGatherings).performClick()
        return rv(hub)
    }
}


@RunWith(RobolectricTestRunner::class)
class HomeFeedJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The dynamics feed shows what friends and friends of friends may be shown, newest first. */
    @Test
    fun dynamicsFeedShowsWhatTheRangesAllow() {
        // The assertions pin what range decides. A friend's range-1 post and a friend of a
        // friend's range-2 post reach 我自己, while that friend of a friend's range-1 post and a
        // stranger's range-2 post do not.
        val b = Feed.user("小北") { Feed.post("北的好友圈动态", range = 1) }
        Feed.user("小西") {
            Feed.state.befriend(b.id, it.id)
            Feed.post("西的仅好友可见", range = 1)
            Feed.post("西的半径圈动态", range = 2)
        }
        Feed.user("路人") { Feed.post("陌生人的动态") }
        // The viewer signs in last and gets experience time; without it the feed is refused, as
        // usedUpExperienceTimeBlocksTheFeed shows.
        val me = Feed.user("我自己") { Feed.state.befriend(it.id, b.id); TestServer.giveExperience(it.id) }
        val rv = Feed.rv(Steps.hub(me.loginData))
        Steps.waitRow(rv, "西的半径圈动态")
        // 西's post was made after 北's, so it comes first.
        assertEquals(listOf("西的半径圈动态", "北的好友圈动态"), Steps.rows(rv).map { Steps.text(it, R.id.tvContent) })
        assertEquals("小北", Steps.text(Steps.rows(rv)[1], R.id.tvNickname))
    }

    /** The feed comes in pages of ten; scrolling down near the end loads the next page. */
    @Test
    fun scrollingLoadsTheNextPage() {
        // Twelve posts at ten a page: the first page holds 第12条 down to 第3条, the second the last
        // two.
        val b = Feed.user("话痨") { (1..12).forEach { n -> Feed.post("第${n}条动态") } }
        val me = Feed.user("读者") { Feed.state.befriend(it.id, b.id); TestServer.giveExperience(it.id) }
        val hub = Steps.hub(me.loginData)
        val rv = Feed.rv(hub)
        Steps.waitRow(rv, "第12条动态")
        assertEquals(10, rv.adapter!!.itemCount)
        // Back to its height on the screen (Steps.rows lays the whole list out), so that there is something to scroll.
        rv.requestLayout()
        TestServer.waitUntil { rv.height < 20000 }
        // Scrolling far past the end brings the last row into view, which asks for page two.
        rv.scrollBy(0, 100_000)
        Steps.waitRow(rv, "第1条动态")
        // 10 + 2 rows once the second page is in.
        assertEquals(12, rv.adapter!!.itemCount)
        // A comment on a first-page dynamic, made from the second page, shows with the first page.
        Steps.row(rv, "第5条动态")!!.findViewById<View>(R.id.ivComment).performClick()
        hub.findViewById<android.widget.EditText>(R.id.etHomeComment).setText("顶")
        hub.findViewById<View>(R.id.btnSendHomeComment).performClick()
        Steps.waitRow(rv, "读者: 顶")
    }

    /** The activities tab lists a friend's activity with place, cost, head count and sign-up button. */
    @Test
    fun activitiesTabListsActivities() {
        val b = Feed.user("组织者") { Feed.activity("周末爬山", people = 4) }
        // No experience time is given here, so the test expects the activities tab to list without
        // it.
        val me = Feed.user("我") { Feed.state.befriend(it.id, b.id) }
        val row = Steps.waitRow(Feed.gatherings(Steps.hub(me.loginData)), "周末爬山")
        assertEquals("组织者", Steps.text(row, R.id.tvNickname))
        assertEquals("湖边", Steps.text(row, R.id.tvDestination))
        // The cost 30 passed by Feed.activity shows with ¥ after it. The count reads signed-up
        // over limit, 0 of the 4 here.
        assertEquals("30 ¥", Steps.text(row, R.id.tvCost))
        assertEquals("0 / 4", Steps.text(row, R.id.tvCount))
        assertEquals("报名", Steps.text(row, R.id.btnSignUp))
    }

    /** With the experience time used up the feed is refused and the block dialog leads to posting or redeeming stars. */
    @Test
    fun usedUpExperienceTimeBlocksTheFeed() {
        val b = Feed.user("好友") { Feed.post("时长内可见") }
        val me = Feed.user("我") { Feed.state.befriend(it.id, b.id) }
        // 我 has no experience time, so opening the hub shows the block dialog instead of the feed.
        val hub = Steps.hub(me.loginData)
        val noStars = Steps.dialog("你的体验时长已耗尽")
        // With 0 stars the dialog offers posting, which opens PostDynamicActivity.
        assertEquals("您当前的星星数量为0，可通过发动态获取星星。", Steps.text(noStars, R.id.tvMessage))
        Steps.view(noStars, "去发动态").performClick()
        assertEquals(PostDynamicActivity::class.java.name, shadowOf(hub).nextStartedActivity.component?.className)

        TestServer.giveStars(me.id, 25)
        // Switching to the activities tab and back asks for the dynamics again, so the gate is
        // checked anew, now with 25 stars, offering to redeem them.
        hub.findViewById<View>(R.id.tabGatherings).performClick()
        hub.findViewById<View>(R.id.tabDynamics).performClick()
        val stars = Steps.dialog("你的体验时长已耗尽")
        assertTrue(Steps.text(stars, R.id.tvMessage).startsWith("您当前有25颗星星，可兑换"))
        Steps.view(stars, "立即兑换").performClick()
        assertEquals(MembershipActivity::class.java.name, shadowOf(hub).nextStartedActivity.component?.className)

        // Once experience time is given, the next switch back lets the request through and the
        // friend's post appears.
        TestServer.giveExperience(me.id, 3600)
        hub.findViewById<View>(R.id.tabGatherings).performClick()
        hub.findViewById<View>(R.id.tabDynamics).performClick()
        Steps.waitRow(Feed.rv(hub), "时长内可见")
    }

    /** The heart likes a friend's dynamic and unlikes it again; the author gets an event. */
    @Test
    fun heartLikesAndUnlikes() {
        var circle = 0L
        // The circle id is captured inside the author's acts, where post runs as that author.
        val b = Feed.user("作者") { circle = Feed.post("求赞") }
        val me = Feed.user("点赞的人") { Feed.state.befriend(it.id, b.id); TestServer.giveExperience(it.id) }
        val rv = Feed.rv(Steps.hub(me.loginData))
        Steps.waitRow(rv, "求赞").findViewById<View>(R.id.ivLike).performClick()
        // The row is looked up afresh on each check, because the list rebinds rows after the
        // server answers.
        TestServer.waitUntil { Steps.text(Steps.waitRow(rv, "求赞"), R.id.tvLikeCount) == "1" }
        assertEquals(listOf(me.id), Feed.feed.circles.first { it.id == circle }.likers)
        assertTrue(Feed.hasEvent("circleLike", me, b))
        Steps.waitRow(rv, "求赞").findViewById<View>(R.id.ivLike).performClick()
        TestServer.waitUntil { Steps.text(Steps.waitRow(rv, "求赞"), R.id.tvLikeCount) == "0" }
        assertTrue(Feed.feed.circles.first { it.id == circle }.likers.isEmpty())
    }

    /** The comment bar refuses empty text, sends a comment, and a tap on a comment replies to it. */
    @Test
    fun commentAndReplyOnADynamic() {
        var circle = 0L
        // The author posts and writes the first comment 沙发, so three comments exist at the end.
        val b = Feed.user("作者") { circle = Feed.post("今天的晚霞"); Feed.comment(circle, "沙发") }
        val me = Feed.user("路过") { Feed.state.befriend(it.id, b.id); TestServer.giveExperience(it.id) }
        val hub = Steps.hub(me.loginData)
        val rv = Feed.rv(hub)
        val input = hub.findViewById<android.widget.EditText>(R.id.etHomeComment)
        Steps.waitRow(rv, "今天的晚霞").findViewById<View>(R.id.ivComment).performClick()
        assertEquals(View.VISIBLE, hub.findViewById<View>(R.id.layoutHomeCommentBar).visibility)
        // Sending an empty bar is refused with a toast and nothing goes out, which the final count
        // of 3 also bears out.
        hub.findViewById<View>(R.id.btnSendHomeComment).performClick()
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast())
        input.setText("真好看")
        hub.findViewById<View>(R.id.btnSendHomeComment).performClick()
        Steps.waitRow(rv, "路过: 真好看")
        // Tapping a comment's text turns the next send into a reply to it, and the hint names that
        // comment's author.
        Steps.view(Steps.waitRow(rv, "作者: 沙发"), "作者: 沙发").performClick()
        assertEquals("回复 @作者", input.hint.toString())
        input.setText("同意")
        hub.findViewById<View>(R.id.btnSendHomeComment).performClick()
        // A reply shows as replier 回复 author: text, unlike a plain comment's name: text.
        Steps.waitRow(rv, "路过 回复 作者: 同意")
        assertEquals(3, Feed.feed.circles.first { it.id == circle }.comments.size)
        // The author gets one event for the comment and another for the reply, each carrying its
        // text.
        assertTrue(Feed.hasEvent("circleComment", me, b, "真好看") && Feed.hasEvent("commentReply", me, b, "同意"))
    }

    /** A long press on my own comment deletes it after confirming; other people's comments offer no delete. */
    @Test
    fun deleteMyCommentOnADynamic() {
        var circle = 0L
        val b = Feed.user("作者") { circle = Feed.post("删评论"); Feed.comment(circle, "作者的话") }
        val me = Feed.user("我") { Feed.state.befriend(it.id, b.id); Feed.comment(circle, "说错了"); TestServer.giveExperience(it.id) }
        val rv = Feed.rv(Steps.hub(me.loginData))
        val row = Steps.waitRow(rv, "我: 说错了")
        // performLongClick returns false when no listener takes it, so the author's comment offers
        // 我 no delete.
        assertTrue(!Steps.view(row, "作者: 作者的话").performLongClick())
        Steps.view(row, "我: 说错了").performLongClick()
        Steps.view(Steps.dialog("删除评论"), "删除").performClick()
        Steps.waitToast("已删除")
        TestServer.waitUntil { Steps.rows(rv).none { "我: 说错了" in Steps.texts(it) } }
        // Only the author's comment is left in the record, read through its context field.
        assertEquals(listOf("作者的话"), Feed.feed.circles.first { it.id == circle }.comments.map { it.context })
    }

    /** A dynamic shows its first comments and "展开剩余N条评论" fetches the rest. */
    @Test
    fun expandTheRemainingComments() {
        val b = Feed.user("作者") { val c = Feed.post("五条评论"); (1..5).forEach { n -> Feed.comment(c, "第${n}条") } }
        val me = Feed.user("我") { Feed.state.befriend(it.id, b.id); TestServer.giveExperience(it.id) }
        val rv = Feed.rv(Steps.hub(me.loginData))
        // Five comments with two left over: the card shows the first three, 第1条 to 第3条.
        val row = Steps.waitRow(rv, "展开剩余2条评论")
        assertTrue("作者: 第3条" in Steps.texts(row) && "作者: 第4条" !in Steps.texts(row))
        Steps.view(row, "展开剩余2条评论").performClick()
        val all = Steps.waitRow(rv, "作者: 第5条")
        // Once expanded, the row shows the remaining comments and drops the expand line.
        assertTrue("作者: 第4条" in Steps.texts(all) && "展开剩余2条评论" !in Steps.texts(all))
    }

    /** An activity card takes a comment and, on a tap on a comment, a reply to it. */
    @Test
    fun commentAndReplyOnAnActivity() {
        var act = 0L
        val b = Feed.user("组织者") { act = Feed.activity("夜跑"); Feed.reply(act, "七点集合") }
        val me = Feed.user("跑友") { Feed.state.befriend(it.id, b.id) }
        val hub = Steps.hub(me.loginData)
        val rv = Feed.gatherings(hub)
        val input = hub.findViewById<android.widget.EditText>(R.id.etHomeComment)
        Steps.waitRow(rv, "夜跑").findViewById<View>(R.id.btnComment).performClick()
        input.setText("我也去")
        hub.findViewById<View>(R.id.btnSendHomeComment).performClick()
        Steps.waitRow(rv, "跑友: 我也去")
        Steps.view(Steps.waitRow(rv, "组织者: 七点集合"), "组织者: 七点集合").performClick()
        assertEquals("回复 @组织者", input.hint.toString())
        input.setText("几点结束")
        hub.findViewById<View>(R.id.btnSendHomeComment).performClick()
        Steps.waitRow(rv, "跑友: 几点结束")
        val comments = Feed.feed.activities.first { it.id == act }.comments
        // The reply is stored with parentId set to the organizer's comment, first in the list, yet
        // shows on the card as plain name: text.
        assertEquals(comments[0].id, comments.last().parentId)
        assertTrue(Feed.hasEvent("activityComment", me, b, "我也去"))
    }

    /** My own comment on an activity card is deleted after confirming. */
    @Test
    fun deleteMyCommentOnAnActivity() {
        var act = 0L
        val b = Feed.user("组织者") { act = Feed.activity("看展") }
        // The comment is made by 我, so its long press offers delete.
        val me = Feed.user("我") { Feed.state.befriend(it.id, b.id); Feed.reply(act, "要预约吗") }
        val rv = Feed.gatherings(Steps.hub(me.loginData))
        Steps.view(Steps.waitRow(rv, "我: 要预约吗"), "我: 要预约吗").performLongClick()
        Steps.view(Steps.dialog("删除评论"), "删除").performClick()
        Steps.waitToast("已删除")
        TestServer.waitUntil { Steps.rows(rv).none { "我: 要预约吗" in Steps.texts(it) } }
        assertTrue(Feed.feed.activities.first { it.id == act }.comments.isEmpty())
    }

    /** An activity card shows its first comments and "展开剩余N条评论" fetches the rest. */
    @Test
    fun expandTheRemainingActivityComments() {
        // Four comments leave one after the three shown.
        val b = Feed.user("组织者") { val a = Feed.activity("露营"); (1..4).forEach { n -> Feed.reply(a, "问题$n") } }
        val me = Feed.user("我") { Feed.state.befriend(it.id, b.id) }
        val rv = Feed.gatherings(Steps.hub(me.loginData))
        Steps.view(Steps.waitRow(rv, "展开剩余1条评论"), "展开剩余1条评论").performClick()
        val all = Steps.waitRow(rv, "组织者: 问题4")
        assertTrue("展开剩余1条评论" !in Steps.texts(all))
    }

    /** "报名" signs up, and on "已报名" the reason dialog cancels the sign-up; the organizer gets both events. */
    @Test
    fun signUpAndCancelOnAnActivity() {
        var act = 0L
        // A limit of 2 makes the count after signing up read 1 / 2.
        val b = Feed.user("组织者") { act = Feed.activity("羽毛球", people = 2) }
        val me = Feed.user("球友") { Feed.state.befriend(it.id, b.id) }
        val hub = Steps.hub(me.loginData)
        val rv = Feed.gatherings(hub)
        Steps.waitRow(rv, "羽毛球").findViewById<View>(R.id.btnSignUp).performClick()
        Steps.waitToast("报名成功")
        val signed = Steps.waitRow(rv, "羽毛球")
        assertEquals("已报名", Steps.text(signed, R.id.btnSignUp))
        assertEquals("1 / 2", Steps.text(signed, R.id.tvCount))
        assertEquals(listOf(me.id), Feed.feed.activities.first { it.id == act }.registered)
        // Tapping 已报名 does not cancel at once; it opens the reason dialog.
        signed.findViewById<View>(R.id.btnSignUp).performClick()
        val home = hub.supportFragmentManager.findFragmentByTag("tab_home")!!
        // The reason dialog is a DialogFragment in the home tab fragment's child manager and
        // appears asynchronously, hence the wait before taking it by tag.
        TestServer.waitUntil { home.childFragmentManager.findFragmentByTag("activity_cancel_reason") != null }
        val reasons = home.childFragmentManager.findFragmentByTag("activity_cancel_reason") as androidx.fragment.app.DialogFragment
        // The conflict choice reaches the organizer as the event text 计划冲突.
        reasons.requireView().findViewById<View>(R.id.radioReasonConflict).performClick()
        reasons.requireView().findViewById<View>(R.id.btnConfirmCancel).performClick()
        Steps.waitToast("已取消报名")
        assertEquals("报名", Steps.text(Steps.waitRow(rv, "羽毛球"), R.id.btnSignUp))
        assertTrue(Feed.feed.activities.first { it.id == act }.registered.isEmpty())
        assertTrue(Feed.hasEvent("activitySignUp", me, b) && Feed.hasEvent("signUpCancel", me, b, "计划冲突"))
    }

    /** S1: the home tab shows the pop-ups one after the other; each one closed is not shown again. */
    @Test
    fun popUpsShowOnceEach() {
        val me = Feed.user("新人")
        val hub = Steps.hub(me.loginData)
        val normal = Steps.dialog("组局上线啦")
        assertEquals("约上好友一起出发：在首页「组局」里发起或报名。", Steps.text(normal, R.id.tvMessage))
        Steps.view(normal, "去看看").performClick()
        val browser = shadowOf(hub).nextStartedActivity
        // The app's own link opens with the session token added as the token query parameter, so
        // only the part before ? is compared first.
        assertEquals("https://app.example/docs/activity.html", browser.data.toString().substringBefore("?"))
        assertEquals(SessionStore.getAccessToken(app), browser.data!!.getQueryParameter("token"))
        val special = Steps.dialog("周末一起出去走走")
        // The test waits for the picture to be loaded before closing this pop-up.
        TestServer.waitUntil { special.findViewById<android.widget.ImageView>(R.id.ivPopupImage).drawable != null }
        special.findViewById<View>(R.id.btnClose).performClick()
        // A link to another site opens without the session token.
        Steps.view(Steps.dialog("城市徒步季"), "去报名").performClick()
        // The whole link is compared, so any added query parameter would fail this check.
        assertEquals("https://partner.example/hike.html", shadowOf(hub).nextStartedActivity.data.toString())
        // Each closed pop-up is reported to the server, which stores ids 1, 2 and 3 against this
        // user.
        TestServer.waitUntil { Feed.feed.popupsSeen[me.id] == setOf(1L, 2L, 3L) }
        val again = runBlocking { ApiService.requestPopupList(SessionStore.getAccessToken(app)) }
        // Asked again, the server returns an empty list, so the seen pop-ups are not offered a
        // second time.
        assertEquals("[]", again.decryptedData)
    }
}
