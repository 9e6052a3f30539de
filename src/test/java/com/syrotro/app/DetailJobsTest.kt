/*
 * Robolectric tests for the detail screens of dynamics and activities, and for publishing both
 * from the hub's centre menu. Each Feed.user call takes a name and a block that creates that
 * user's posts, activities, comments, sign-ups and friendships, and returns the user. The helpers
 * below open a detail screen by id, wait for text to appear or vanish, click by text or id, and
 * re-read a post or activity from Feed.feed. Assertions check both the screen and the server-side
 * records, including the events found through Feed.hasEvent.
 */
package com.syrotro.app

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * decorView is the window's root, so lookups through root cover every view in the window, not
     * just the content layout.
     */
    private val Activity.root: View get() = window.decorView

    /**
     * Each opener pairs the id with the key its screen takes, circle_id or activity_id, and hands
     * the pair to Feed.open.
     */
    private fun dynamic(id: Long) = Feed.open(DynamicDetailActivity::class.java, "circle_id" to id)
    private fun activity(id: Long) = Feed.open(ActivityDetailActivity::class.java, "activity_id" to id)
    /**
     * runCatching turns a failing lookup into false, so a missing view means "not shown yet" and
     * the wait goes on instead of the test failing at once.
     */
    private fun shows(page: Activity, text: String) = TestServer.waitUntil { runCatching { Steps.view(page.root, text) }.isSuccess }
    /**
     * The opposite wait: it passes once no view under root carries the text.
     */
    private fun gone(page: Activity, text: String) = TestServer.waitUntil { text !in Steps.texts(page.root) }
    private fun tap(page: Activity, text: String) = Steps.view(page.root, text).performClick()
    private fun click(page: Activity, id: Int) = page.findViewById<View>(id).performClick()
    private fun type(page: Activity, id: Int, text: String) = page.findViewById<EditText>(id).setText(text)
    /**
     * circle and act read Feed.feed again on every call, so each assertion sees the state after
     * the latest request.
     */
    private fun circle(id: Long) = Feed.feed.circles.first { it.id == id }
    private fun act(id: Long) = Feed.feed.activities.first { it.id == id }

    /**
     * Opens the centre pop-up, taps one of its actions and returns the intent the hub then
     * started, so the test can build that screen itself.
     */
    private fun centreMenu(hub: MainHubActivity, action: Int): Intent {
        hub.findViewById<View>(R.id.btnCenter).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(action).performClick()
        return shadowOf(hub).nextStartedActivity
    }

    /** Chooses a row of the add-image menu, which just opened. */
    private fun choose(item: Int) = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.let {
        it.performItemClick(it.adapter.getView(item, null, it), item, item.toLong())
    }

    /**
     * Photo n is a PNG 40·n pixels wide and 30 high, so each photo differs; for example, photo 3
     * is 120×30. The supplier builds a new stream on every open, so the image can be read more
     * than once.
     */
    private fun photo(n: Int): Uri = Uri.parse("content://com.syrotro.app.test.photos/$n").also { uri ->
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40 * n, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png.toByteArray()) }
    }

    /**
     * Showing a DialogFragment commits a fragment transaction that runs later, so the tag is
     * polled before the view is taken.
     */
    private fun dialogFragment(page: androidx.fragment.app.FragmentActivity, tag: String): View {
        TestServer.waitUntil { page.supportFragmentManager.findFragmentByTag(tag) != null }
        return (page.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
    }

    /** The detail screen shows the dynamic with its likers and comments; one the user may not see is refused. */
    @Test
    fun dynamicDetailShowsThePost() {
        // The ids are set inside the Feed.user blocks, so they are held in vars declared outside.
        var circle = 0L
        var hidden = 0L
        val b = Feed.user("作者") { circle = Feed.post("山顶的日出"); Feed.comment(circle, "早起值得") }
        // The stranger's post is the one the viewer, who has no friendship with the stranger, must
        // be refused.
        Feed.user("陌生人") { hidden = Feed.post("看不见", range = 1) }
        // 小林 is created last and befriends the author before the screen opens.
        Feed.user("小林") { Feed.state.befriend(it.id, b.id) }
        val page = dynamic(circle)
        shows(page, "山顶的日出")
        assertEquals("作者", Steps.text(page.root, R.id.tvNickname))
        // The count is 1 because the author's block added exactly one comment.
        assertEquals("1", Steps.text(page.root, R.id.tvCommentCount))
        shows(page, "作者: 早起值得")
        // The second screen is not kept; only its toast is checked.
        dynamic(hidden)
        Steps.waitToast("加载失败: 动态不存在或已删除")
    }

    /** The activity detail shows the card; an unknown activity closes the screen. */
    @Test
    fun activityDetailShowsTheActivity() {
        var id = 0L
        val b = Feed.user("组织者") { id = Feed.activity("周末爬山") }
        Feed.user("小林") { Feed.state.befriend(it.id, b.id) }
        val page = activity(id)
        shows(page, "周末爬山")
        // Destination, cost and count are the values Feed.activity gives when only a title is
        // passed; nobody has signed up, hence 0.
        assertEquals("湖边", Steps.text(page.root, R.id.tvDestination))
        assertEquals("30 ¥", Steps.text(page.root, R.id.tvCost))
        assertEquals("0 / 5", Steps.text(page.root, R.id.tvCount))
        assertEquals("报名", Steps.text(page.root, R.id.btnSignUp))
        // An id 10,000 past the real one must match no activity, and the screen then toasts and
        // finishes itself.
        val missing = activity(id + 10_000)
        Steps.waitToast("加载失败: 组局不存在或已删除")
        assertTrue(missing.isFinishing)
    }

    /** From the hub's centre menu, an empty post is refused; two picked images are uploaded and the post shows in the feed with both. */
    @Test
    fun postADynamicWithTwoImages() {
        val me = Feed.user("发帖人") { TestServer.giveExperience(it.id) }
        val hub = Steps.hub(me.loginData)
        // The post screen is built from the exact intent the centre menu started.
        val page = Robolectric.buildActivity(PostDynamicActivity::class.java, centreMenu(hub, R.id.actionPost)).setup().get()
        // Sending with no text and no image must be refused before anything is uploaded.
        click(page, R.id.btnSend)
        assertEquals("请输入内容或添加图片", ShadowToast.getTextOfLatestToast())

        val cells = page.findViewById<ViewGroup>(R.id.containerSelectedImages)
        ((cells.getChildAt(0) as ViewGroup).getChildAt(0)).performClick()
        choose(0)
        // The picker was started for a result, and the reply below carries both URIs in clipData,
        // the form a multi-select reply takes.
        val picker = shadowOf(page).nextStartedActivityForResult
        val uris = (1..2).map(::photo)
        val picked = Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, picked)
        type(page, R.id.etContent, "两张图")
        click(page, R.id.btnSend)
        // Removing an image while the post uploads leaves the post as it was sent.
        ((cells.getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(1).performClick()
        Steps.waitToast("发布成功")
        assertTrue(page.isFinishing)
        // Both picture URLs must point at the test server's files path, which shows the images
        // were uploaded rather than sent as local URIs.
        val pictures = Feed.feed.circles.last().pictures
        assertEquals(2, pictures.size)
        assertTrue(pictures.all { it.startsWith(TestServer.stub.baseUrl + "/files/") })

        // The dynamics list is checked only after leaving its tab and coming back.
        click(hub, R.id.tabGatherings)
        click(hub, R.id.tabDynamics)
        val row = Steps.waitRow(Feed.rv(hub), "两张图")
        // The new post's image grid must hold both pictures.
        assertEquals(2, row.findViewById<RecyclerView>(R.id.rvImages).adapter!!.itemCount)
    }

    /** From the centre menu, an activity needs a title and its times, then is published. */
    @Test
    fun publishAnActivity() {
        val me = Feed.user("发起人")
        val hub = Steps.hub(me.loginData)
        // The controller is kept so that the screen can be recreated partway through the test.
        val screen = Robolectric.buildActivity(ReleaseActivityActivity::class.java, centreMenu(hub, R.id.actionGroup)).setup()
        var page = screen.get()
        click(page, R.id.btnSend)
        assertEquals("请输入组局标题", ShadowToast.getTextOfLatestToast())
        // Validation runs in order: the title first, then the start time.
        type(page, R.id.etTitle, "周日骑行")
        click(page, R.id.btnSend)
        assertEquals("请选择开始时间", ShadowToast.getTextOfLatestToast())
        // All three times are picked on tomorrow's date, so a start at 9:00 and an end at 12:00
        // differ by the 3 hours asserted below.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        // Each time row opens a date picker and then a time picker. The date is set to tomorrow
        // and the time to the given hour with zero minutes.
        fun pick(row: Int, hour: Int) {
            // The hub behind may show its pop-ups meanwhile: look for the pickers among the shown dialogs.
            fun <T> showing(type: Class<T>) = ShadowDialog.getShownDialogs().lastOrNull { type.isInstance(it) && it.isShowing }?.let(type::cast)
            click(page, row)
            TestServer.waitUntil { showing(DatePickerDialog::class.java) != null }
            val date = showing(DatePickerDialog::class.java)!!
            date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            TestServer.waitUntil { showing(TimePickerDialog::class.java) != null }
            val time = showing(TimePickerDialog::class.java)!!
            time.updateTime(hour, 0)
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Waiting for the time picker to close keeps the next row's lookup from finding this
            // dialog.
            TestServer.waitUntil { !time.isShowing }
        }
        pick(R.id.rowStartTime, 9)
        pick(R.id.rowEndTime, 12)
        // The third time row gets 8:00 on the same day.
        pick(R.id.rowUpToTime, 8)
        type(page, R.id.etAddress, "江边")
        // Three taps on plus give the people count of 3 asserted below, starting from 0.
        repeat(3) { click(page, R.id.btnPeoplePlus) }
        // The system may recreate the screen meanwhile; the times and count picked stay.
        page = screen.recreate().get()
        click(page, R.id.areaAddPhoto)
        choose(0)
        // A single picked image comes back as the intent's data, not as clipData.
        shadowOf(page).receiveResult(shadowOf(page).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo(3)))
        click(page, R.id.btnSend)
        // Removing the image while it uploads leaves the activity as it was sent.
        page.findViewById<ViewGroup>(R.id.containerSelectedImages).getChildAt(0).performClick()
        Steps.waitToast("发布成功")
        assertTrue(page.isFinishing)
        val published = Feed.feed.activities.last()
        // Title, address, people count and picture count are compared together as strings; the
        // count of 1 is the image picked after recreation.
        assertEquals(listOf("周日骑行", "江边", "3", "1"), listOf(published.title, published.address, published.peopleNum.toString(), published.pictures.size.toString()))
        // End minus start is 12:00 minus 9:00, that is 3 × 3,600,000 ms.
        assertEquals(3 * 3_600_000L, published.end - published.start)
        // The published activity must also appear in the hub's gatherings list.
        Steps.waitRow(Feed.gatherings(hub), "周日骑行")
    }

    /** A photo taken while the system recreates the post or publish screen joins the images taken before. */
    @Test
    fun aPhotoOutlivesTheScreenBeingRecreated() {
        val hub = Steps.hub(Feed.user("拍照的人").loginData)
        // With CAMERA granted, the camera row is expected to start an activity for a result
        // instead of asking for the permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        // Takes two photos on one screen: add returns the view that opens the image menu, and
        // images counts the images currently shown.
        fun <T : androidx.activity.ComponentActivity> twoPhotos(screen: Class<T>, action: Int, add: (Activity) -> View, images: (Activity) -> Int) {
            val controller = Robolectric.buildActivity(screen, centreMenu(hub, action)).setup()
            repeat(2) { n ->
                add(controller.get()).performClick()
                choose(1)
                val camera = shadowOf(controller.get()).nextStartedActivityForResult
                // Only the second photo is delivered after recreation, so the new instance must
                // receive it through the result registry by request code.
                if (n == 1) controller.recreate()
                // The camera result carries an empty intent; only the request code ties it to the
                // launch.
                controller.get().activityResultRegistry.dispatchResult(camera.requestCode, Activity.RESULT_OK, Intent())
            }
            // Both photos must be present: the one taken before recreation and the one delivered
            // after.
            assertEquals(2, images(controller.get()))
        }
        fun postRow(page: Activity) = page.findViewById<ViewGroup>(R.id.containerSelectedImages).getChildAt(0) as ViewGroup
        // On the post screen the add cell is the last child of the row, so the image count is
        // childCount − 1.
        twoPhotos(PostDynamicActivity::class.java, R.id.actionPost, { postRow(it).let { row -> row.getChildAt(row.childCount - 1) } }, { postRow(it).childCount - 1 })
        // On the publish screen the add area lies outside the container, so every child of the
        // container is an image.
        twoPhotos(ReleaseActivityActivity::class.java, R.id.actionGroup, { it.findViewById(R.id.areaAddPhoto) }, { it.findViewById<ViewGroup>(R.id.containerSelectedImages).childCount })
    }

    /** The author deletes the dynamic from the detail screen's more menu. */
    @Test
    fun deleteMyDynamic() {
        var id = 0L
        Feed.user("作者") { id = Feed.post("发错了") }
        val page = dynamic(id)
        // The more button is clicked only once it has become visible.
        TestServer.waitUntil { page.findViewById<View>(R.id.btnMore).visibility == View.VISIBLE }
        click(page, R.id.btnMore)
        // Depth-first search for the first ListView under a view, because the pop-up's list is
        // nested inside its layout.
        fun list(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
        val menu = list(shadowOf(app).latestPopupWindow.contentView)!!
        assertEquals("删除动态", Steps.texts(menu.adapter.getView(0, null, menu)).first())
        // Item 0 is the delete entry asserted above; clicking it opens a confirmation dialog,
        // which is found by its title.
        menu.performItemClick(menu.adapter.getView(0, null, menu), 0, 0)
        Steps.view(Steps.dialog("删除动态"), "确认删除").performClick()
        Steps.waitToast("已删除")
        assertTrue(page.isFinishing)
        // The post must be gone from Feed.feed, not just from the screen.
        assertTrue(Feed.feed.circles.none { it.id == id })
    }

    /** The organizer cancels the activity with a reason; those signed up get an event. */
    @Test
    fun cancelMyActivity() {
        var id = 0L
        val me = Feed.user("发起人") { id = Feed.activity("读书会") }
        // The friend signs up, so someone receives the cancellation event.
        val c = Feed.user("书友") { Feed.state.befriend(it.id, me.id); Feed.signUp(id) }
        // Feed.again is given the organizer after the friend's block, before the detail screen
        // opens.
        Feed.again(me)
        val page = activity(id)
        shows(page, "读书会")
        click(page, R.id.btnCancelActivity)
        // The reason is confirmed without typing, so the stored 人没凑齐 must come from the dialog
        // itself.
        dialogFragment(page, "activity_cancel").findViewById<View>(R.id.btnConfirmCancelActivity).performClick()
        Steps.waitToast("组局已取消")
        assertTrue(page.isFinishing)
        assertEquals("人没凑齐", act(id).cancelMsg)
        // The event runs from the organizer to the signed-up friend and carries the reason.
        assertTrue(Feed.hasEvent("activityCancel", me, c, "人没凑齐"))
    }

    /** On the detail screen: like and unlike, with the likers row. */
    @Test
    fun likeOnTheDetailScreen() {
        var id = 0L
        val b = Feed.user("作者") { id = Feed.post("详情求赞") }
        val me = Feed.user("小林") { Feed.state.befriend(it.id, b.id) }
        val page = dynamic(id)
        shows(page, "详情求赞")
        click(page, R.id.ivLike)
        // The count is awaited rather than asserted at once, because the like completes only after
        // a request.
        TestServer.waitUntil { Steps.text(page.root, R.id.tvLikeCount) == "1" }
        assertTrue(Steps.text(page.root, R.id.tvLikers).contains("小林"))
        assertEquals(listOf(me.id), circle(id).likers)
        // A circleLike event must be recorded from the liker to the author.
        assertTrue(Feed.hasEvent("circleLike", me, b))
        click(page, R.id.ivLike)
        TestServer.waitUntil { Steps.text(page.root, R.id.tvLikeCount) == "0" }
        // With no likers left, the likers row is hidden rather than left empty.
        assertEquals(View.GONE, page.findViewById<View>(R.id.layoutLikers).visibility)
        assertTrue(circle(id).likers.isEmpty())
    }

    /** On the detail screen: empty text is refused, a comment is sent, a tap on a comment replies to it. */
    @Test
    fun commentAndReplyOnTheDetailScreen() {
        var id = 0L
        val b = Feed.user("作者") { id = Feed.post("新家"); Feed.comment(id, "沙发") }
        val me = Feed.user("小林") { Feed.state.befriend(it.id, b.id) }
        val page = dynamic(id)
        shows(page, "作者: 沙发")
        // An empty comment is refused with a toast before any request is sent.
        click(page, R.id.btnSendComment)
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast())
        type(page, R.id.etComment, "不错")
        click(page, R.id.btnSendComment)
        shows(page, "小林: 不错")
        // Tapping someone else's comment switches the input to reply mode, and the hint shows whom
        // the reply goes to.
        tap(page, "作者: 沙发")
        assertEquals("回复@作者", Steps.text(page.root, R.id.tvReplyHint))
        type(page, R.id.etComment, "同意")
        click(page, R.id.btnSendComment)
        // A reply is shown as replier 回复 author: text.
        shows(page, "小林 回复 作者: 同意")
        // There are three comments: the author's 沙发, 不错, and the reply 同意.
        assertEquals(3, circle(id).comments.size)
        // Plain comments and replies are recorded as different event types.
        assertTrue(Feed.hasEvent("circleComment", me, b, "不错") && Feed.hasEvent("commentReply", me, b, "同意"))
    }

    /** On the detail screen: a long press on my comment deletes it after confirming. */
    @Test
    fun deleteMyCommentOnTheDetailScreen() {
        var id = 0L
        val b = Feed.user("作者") { id = Feed.post("旧照片") }
        Feed.user("小林") { Feed.state.befriend(it.id, b.id); Feed.comment(id, "删掉我") }
        val page = dynamic(id)
        shows(page, "小林: 删掉我")
        // The delete dialog opens only on a long press and is found by its title.
        Steps.view(page.root, "小林: 删掉我").performLongClick()
        Steps.view(Steps.dialog("删除评论"), "删除").performClick()
        Steps.waitToast("已删除")
        // The test waits for the row to vanish before checking the server copy.
        gone(page, "小林: 删掉我")
        assertTrue(circle(id).comments.isEmpty())
    }

    /** On the activity detail: a comment, and a reply on a tap on a comment. */
    @Test
    fun commentAndReplyOnTheActivityDetail() {
        var id = 0L
        val b = Feed.user("组织者") { id = Feed.activity("夜跑"); Feed.reply(id, "七点集合") }
        val me = Feed.user("小林") { Feed.state.befriend(it.id, b.id) }
        val page = activity(id)
        shows(page, "组织者: 七点集合")
        click(page, R.id.btnComment)
        // The comment bar must be visible after btnComment is clicked.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.layoutActivityCommentBar).visibility)
        type(page, R.id.etActivityComment, "我也去")
        click(page, R.id.btnSendActivityComment)
        shows(page, "小林: 我也去")
        tap(page, "组织者: 七点集合")
        // On this screen, reply mode puts 回复 @name, with a space, into the input's hint, unlike
        // the separate reply label on the dynamic screen.
        assertEquals("回复 @组织者", page.findViewById<EditText>(R.id.etActivityComment).hint.toString())
        type(page, R.id.etActivityComment, "带水吗")
        click(page, R.id.btnSendActivityComment)
        shows(page, "小林: 带水吗")
        // The reply's parentId must equal the first comment's id, which ties it to the tapped
        // comment.
        assertEquals(act(id).comments[0].id, act(id).comments.last().parentId)
        assertTrue(Feed.hasEvent("activityComment", me, b, "带水吗"))
    }

    /** On the activity detail: my comment is deleted after confirming. */
    @Test
    fun deleteMyCommentOnTheActivityDetail() {
        var id = 0L
        val b = Feed.user("组织者") { id = Feed.activity("看展") }
        Feed.user("小林") { Feed.state.befriend(it.id, b.id); Feed.reply(id, "要预约吗") }
        val page = activity(id)
        shows(page, "小林: 要预约吗")
        Steps.view(page.root, "小林: 要预约吗").performLongClick()
        Steps.view(Steps.dialog("删除评论"), "删除").performClick()
        Steps.waitToast("已删除")
        gone(page, "小林: 要预约吗")
        assertTrue(act(id).comments.isEmpty())
    }

    /** On the activity detail: "展开剩余N条评论" fetches the comments the card leaves out. */
    @Test
    fun expandRemainingCommentsOnTheActivityDetail() {
        var id = 0L
        // Four comments are added; the card shows three, so the link offers the one remaining.
        val b = Feed.user("组织者") { id = Feed.activity("露营"); (1..4).forEach { n -> Feed.reply(id, "问题$n") } }
        Feed.user("小林") { Feed.state.befriend(it.id, b.id) }
        val page = activity(id)
        shows(page, "展开剩余1条评论")
        // Before expanding, the fourth comment must not be on screen.
        assertTrue("组织者: 问题4" !in Steps.texts(page.root))
        tap(page, "展开剩余1条评论")
        shows(page, "组织者: 问题4")
        // Once nothing is left out, the expand link disappears.
        gone(page, "展开剩余1条评论")
    }

    /** On the activity detail: sign up, then cancel with a reason. */
    @Test
    fun signUpAndCancelOnTheActivityDetail() {
        var id = 0L
        val b = Feed.user("组织者") { id = Feed.activity("羽毛球") }
        val me = Feed.user("小林") { Feed.state.befriend(it.id, b.id) }
        val page = activity(id)
        shows(page, "羽毛球")
        click(page, R.id.btnSignUp)
        Steps.waitToast("报名成功")
        assertEquals("已报名", Steps.text(page.root, R.id.btnSignUp))
        // The registered line lists the name of the user who signed up.
        assertEquals("小林 已报名", Steps.text(page.root, R.id.tvRegistered))
        assertEquals(listOf(me.id), act(id).registered)
        // While signed up, the same button opens the cancel-reason dialog instead of signing up
        // again.
        click(page, R.id.btnSignUp)
        dialogFragment(page, "activity_cancel_reason").findViewById<View>(R.id.btnConfirmCancel).performClick()
        Steps.waitToast("已取消报名")
        assertEquals("报名", Steps.text(page.root, R.id.btnSignUp))
        assertTrue(act(id).registered.isEmpty())
        // The reason 有新的安排 is confirmed without typing, so it comes preset from the dialog.
        assertTrue(Feed.hasEvent("signUpCancel", me, b, "有新的安排"))
    }
}
