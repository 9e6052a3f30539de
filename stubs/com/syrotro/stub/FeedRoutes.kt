/*
 * Part of the stand-in backend (see StubServer): the home tab's two feeds and what hangs off them.
 * - dynamics (turnCircle/...): posts with images, likes, comments and replies, deleting;
 * - activities (activity/..., registra/...): publishing, sign-ups and their cancelling, comments and
 *   replies, the organizer's cancelling;
 * - the announcement pop-ups of the home tab (popup/...), from a small catalog, each shown once per user.
 * Who sees what: the author always; a post or activity with range 1 (好友圈) its author's friends;
 * with range 2 (半径圈) also the friends of those friends. Viewing other people's dynamics needs
 * remaining experience time (the user's info "experienceDuration", in seconds); when it is used up
 * the list is refused with a message the client recognises as such.
 * Likes, comments, replies and sign-ups by one user on another's things are recorded as events.
 */
package com.syrotro.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO

class FeedRoutes(private val server: StubServer) {
    private val state = server.state

    class Comment(
        val id: Long,
        val userId: Int,
        val context: String,
        /** 0 for a top-level comment, else the top-level comment the reply hangs under. */
        val parentId: Long,
        /** The comment replied to (0 for a top-level comment). */
        val replyToId: Long,
        val image: String,
        val time: Long = System.currentTimeMillis()
    )

    class Circle(val id: Long, val userId: Int, val context: String, val pictures: List<String>, val range: Int) {
        val time = System.currentTimeMillis()
        val likers = mutableListOf<Int>()
        val comments = mutableListOf<Comment>()
    }

    class Activity(
        val id: Long, val userId: Int, val title: String, val context: String, val pictures: List<String>,
        val start: Long, val end: Long, val upTo: Long, val address: String, val perCapita: String,
        val peopleNum: Int, val range: Int
    ) {
        val time = System.currentTimeMillis()
        val registered = mutableListOf<Int>()
        val comments = mutableListOf<Comment>()
        var cancelMsg: String? = null
    }

    class Popup(val id: Long, val type: Int, val title: String, val content: String, val btnText: String, val jumpUrl: String, val imageFile: String = "")

    private val ids = AtomicLong(1)
    val circles = mutableListOf<Circle>()
    val activities = mutableListOf<Activity>()
    val popups = listOf(
        Popup(1, 1, "组局上线啦", "约上好友一起出发：在首页「组局」里发起或报名。", "去看看", "https://app.example/docs/activity.html"),
        Popup(2, 2, "周末一起出去走走", "本周末的组局已经开始报名。", "立即查看", "https://app.example/docs/weekend.html", "popup_weekend.png"),
        Popup(3, 1, "城市徒步季", "合作方的徒步报名已开放。", "去报名", "https://partner.example/hike.html")
    )
    /** Pop-ups each user has seen (popup/show). */
    val popupsSeen = ConcurrentHashMap<Int, MutableSet<Long>>()

    init {
        server.putFile("popup_weekend.png", "image/png", popupImage())

        route("turnCircle/circleList") { call ->
            val me = call.user
            val userId = call.str("userId").toIntOrNull()
            if (userId != me.id) requireExperience(me)
            val range = call.str("range").toIntOrNull()
            val list = circles.filter { c ->
                canSee(me.id, c.userId, c.range) && (range == null || c.range == range) && (userId == null || c.userId == userId)
            }.sortedByDescending { it.id }
            server.page(call, list, 10) { circleJson(it, me, preview = true) }
        }
        route("turnCircle/circleInfo") { call -> circleJson(visibleCircle(call), call.user, preview = false) }
        route("turnCircle/release") { call ->
            val me = call.user
            val text = call.str("context").trim()
            val pictures = call.str("activityImg").split(",").map { it.trim() }.filter { it.isNotEmpty() }
            if (text.isEmpty() && pictures.isEmpty()) throw StubFailure(-1, "请输入内容或添加图片")
            val circle = Circle(ids.getAndIncrement(), me.id, text, pictures, if (call.int("range", 2) == 1) 1 else 2)
            circles.add(circle)
            null
        }
        route("turnCircle/delHalfTurn") { call ->
            val circle = visibleCircle(call)
            if (circle.userId != call.user.id) throw StubFailure(-1, "只能删除自己的动态")
            circles.remove(circle)
            null
        }
        route("turnCircle/thumbsUp") { call ->
            val circle = visibleCircle(call)
            val me = call.user
            if (me.id !in circle.likers) {
                circle.likers.add(me.id)
                state.addEvent("circleLike", me.id, circle.userId, circleId = circle.id)
            }
            null
        }
        route("turnCircle/cancelThumbsUp") { call ->
            visibleCircle(call).likers.remove(call.user.id)
            null
        }
        route("turnCircle/comment") { call ->
            val circle = visibleCircle(call)
            val comment = addComment(call, circle.comments, call.str("context"), call.long("commentId"), call.long("targetId"), call.str("activityImg"))
            if (comment.replyToId == 0L) {
                state.addEvent("circleComment", comment.userId, circle.userId, circleId = circle.id, text = comment.context)
            } else {
                val repliedTo = circle.comments.first { it.id == comment.replyToId }.userId
                state.addEvent("commentReply", comment.userId, repliedTo, circleId = circle.id, text = comment.context)
                if (repliedTo != circle.userId) {
                    state.addEvent("circleComment", comment.userId, circle.userId, circleId = circle.id, text = comment.context)
                }
            }
            commentJson(comment, circle.comments).apply { addProperty("circleId", circle.id) }
        }
        route("turnCircle/delComment") { call ->
            val id = call.long("commentId")
            val circle = circles.firstOrNull { c -> c.comments.any { it.id == id } } ?: throw StubFailure(-1, "评论不存在")
            deleteComment(call.user, circle.userId, circle.comments, id)
            null
        }
        route("turnCircle/remainingComment") { call ->
            val circle = visibleCircle(call)
            threads(circle.comments).filter { it.id > call.long("commentId") }.map { threadJson(it, circle.comments) }
        }

        route("activity/activityList") { call ->
            val me = call.user
            val userId = call.str("userId").toIntOrNull()
            val range = call.str("range").toIntOrNull()
            val list = activities.filter { a ->
                canSee(me.id, a.userId, a.range) && (range == null || a.range == range) && (userId == null || a.userId == userId)
            }.sortedByDescending { it.id }
            server.page(call, list, 10) { activityJson(it, me) }
        }
        route("activity/activityInfo") { call -> activityJson(visibleActivity(call), call.user) }
        route("activity/release") { call ->
            val me = call.user
            val title = call.str("title").trim()
            if (title.isEmpty()) throw StubFailure(-1, "请输入组局标题")
            val start = parseTime(call.str("statrTime")) ?: throw StubFailure(-1, "开始时间格式不正确")
            val end = parseTime(call.str("endTime")) ?: throw StubFailure(-1, "结束时间格式不正确")
            val upTo = parseTime(call.str("upToTime")) ?: throw StubFailure(-1, "报名截止时间格式不正确")
            if (end <= start) throw StubFailure(-1, "结束时间需晚于开始时间")
            val pictures = call.str("activityImg").split(",").map { it.trim() }.filter { it.isNotEmpty() }
            activities.add(
                Activity(
                    ids.getAndIncrement(), me.id, title, call.str("context").trim(), pictures, start, end, upTo,
                    call.str("address").trim(), call.str("perCapita").trim(), call.int("peopleNum").coerceAtLeast(0),
                    if (call.int("range", 2) == 1) 1 else 2
                )
            )
            null
        }
        route("activity/cancel") { call ->
            val activity = visibleActivity(call)
            val me = call.user
            if (activity.userId != me.id) throw StubFailure(-1, "只有发起人可以取消组局")
            if (activity.cancelMsg != null) throw StubFailure(-1, "组局已取消")
            activity.cancelMsg = call.str("cancelMsg").ifBlank { "其他" }
            activity.registered.forEach { state.addEvent("activityCancel", me.id, it, activityId = activity.id, text = activity.cancelMsg!!) }
            null
        }
        route("activity/reply") { call ->
            val activity = visibleActivity(call)
            val comment = addComment(call, activity.comments, call.str("context"), call.long("replyId"), call.long("targetId"), "")
            state.addEvent("activityComment", comment.userId, activity.userId, activityId = activity.id, text = comment.context)
            if (comment.replyToId != 0L) {
                val repliedTo = activity.comments.first { it.id == comment.replyToId }.userId
                if (repliedTo != activity.userId) {
                    state.addEvent("activityReply", comment.userId, repliedTo, activityId = activity.id, text = comment.context)
                }
            }
            commentJson(comment, activity.comments).apply { addProperty("activityId", activity.id) }
        }
        route("activity/delReply") { call ->
            val id = call.long("commentId")
            val activity = activities.firstOrNull { a -> a.comments.any { it.id == id } } ?: throw StubFailure(-1, "评论不存在")
            deleteComment(call.user, activity.userId, activity.comments, id)
            null
        }
        route("activity/remainingReply") { call ->
            val activity = visibleActivity(call)
            threads(activity.comments).filter { it.id > call.long("replyId") }.map { threadJson(it, activity.comments) }
        }
        route("registra/activity") { call ->
            val activity = visibleActivity(call)
            val me = call.user
            val now = System.currentTimeMillis()
            when {
                activity.userId == me.id -> throw StubFailure(-1, "不能报名自己发起的组局")
                activity.cancelMsg != null -> throw StubFailure(-1, "组局已取消")
                now > activity.end -> throw StubFailure(-1, "组局已结束")
                now > activity.upTo -> throw StubFailure(-1, "报名已截止")
                me.id in activity.registered -> throw StubFailure(-1, "你已报名该组局")
                activity.peopleNum > 0 && activity.registered.size >= activity.peopleNum -> throw StubFailure(-1, "名额已满")
            }
            activity.registered.add(me.id)
            state.addEvent("activitySignUp", me.id, activity.userId, activityId = activity.id)
            null
        }
        route("registra/cancelRegistra") { call ->
            val activity = visibleActivity(call)
            val me = call.user
            if (!activity.registered.remove(me.id)) throw StubFailure(-1, "你未报名该组局")
            state.addEvent("signUpCancel", me.id, activity.userId, activityId = activity.id, text = call.str("reason").ifBlank { "其它" })
            null
        }

        route("popup/list") { call ->
            val seen = popupsSeen[call.user.id].orEmpty()
            popups.filter { it.id !in seen }.map { p ->
                mapOf(
                    "popupId" to p.id, "type" to p.type, "title" to p.title, "content" to p.content,
                    "btnText" to p.btnText, "btnImage" to "", "jumpUrl" to p.jumpUrl,
                    "popupImage" to if (p.imageFile.isEmpty()) "" else "${server.baseUrl}/files/${p.imageFile}"
                )
            }
        }
        route("popup/show") { call ->
            val id = call.long("popupId")
            if (popups.none { it.id == id }) throw StubFailure(-1, "弹窗不存在")
            popupsSeen.getOrPut(call.user.id) { ConcurrentHashMap.newKeySet() }.add(id)
            null
        }
    }

    /** Handlers run one at a time: the lists above are shared by every client. */
    private fun route(path: String, handler: (StubCall) -> Any?) = server.route(path) { call -> synchronized(this) { handler(call) } }

    private fun canSee(viewer: Int, owner: Int, range: Int): Boolean =
        viewer == owner || state.areFriends(viewer, owner) ||
            (range == 2 && state.friendsOf(owner).any { state.areFriends(it, viewer) })

    private fun requireExperience(user: StubUser) {
        if (user.experienceSeconds <= 0) throw StubFailure(-1, "你的体验时长已耗尽，兑换后可查看好友动态")
    }

    private fun visibleCircle(call: StubCall): Circle {
        val id = call.long("circleId")
        return circles.firstOrNull { it.id == id && canSee(call.user.id, it.userId, it.range) }
            ?: throw StubFailure(-1, "动态不存在或已删除")
    }

    private fun visibleActivity(call: StubCall): Activity {
        val id = call.long("activityId")
        return activities.firstOrNull { it.id == id && canSee(call.user.id, it.userId, it.range) }
            ?: throw StubFailure(-1, "组局不存在或已删除")
    }

    /** replyToId: the comment replied to; targetId: the top-level comment it hangs under. */
    private fun addComment(call: StubCall, comments: MutableList<Comment>, text: String, replyToId: Long, targetId: Long, image: String): Comment {
        val me = call.user
        if (text.isBlank()) throw StubFailure(-1, "评论内容不能为空")
        var parentId = 0L
        if (replyToId > 0) {
            val repliedTo = comments.firstOrNull { it.id == replyToId } ?: throw StubFailure(-1, "回复的评论不存在")
            parentId = if (repliedTo.parentId == 0L) repliedTo.id else repliedTo.parentId
            if (targetId > 0 && comments.none { it.id == targetId && it.parentId == 0L }) throw StubFailure(-1, "回复的评论不存在")
        }
        return Comment(ids.getAndIncrement(), me.id, text.trim(), parentId, replyToId.coerceAtLeast(0), image).also { comments.add(it) }
    }

    /** The author of a comment or the owner of what it is on may delete it; replies go with it. */
    private fun deleteComment(me: StubUser, ownerId: Int, comments: MutableList<Comment>, id: Long) {
        val comment = comments.first { it.id == id }
        if (comment.userId != me.id && ownerId != me.id) throw StubFailure(-1, "只能删除自己的评论")
        comments.removeAll { it.id == id || it.parentId == id }
    }

    private fun threads(comments: List<Comment>) = comments.filter { it.parentId == 0L }.sortedBy { it.id }

    private fun author(obj: JsonObject, userId: Int) {
        val user = state.users[userId]
        obj.addProperty("userId", userId)
        obj.addProperty("nickname", user?.nickname ?: "已注销用户")
        obj.addProperty("profilePicture", user?.avatar.orEmpty())
    }

    private fun area(userId: Int): String {
        val info = state.users[userId]?.info ?: return ""
        return listOf("areaName", "provinceName").firstNotNullOfOrNull { key ->
            info.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
        }.orEmpty()
    }

    private fun commentJson(c: Comment, all: List<Comment>) = JsonObject().apply {
        addProperty("id", c.id)
        author(this, c.userId)
        addProperty("context", c.context)
        addProperty("createTime", server.formatTime(c.time))
        addProperty("parentId", c.parentId)
        addProperty("area", area(c.userId))
        if (c.image.isNotEmpty()) addProperty("activityImg", c.image)
        all.firstOrNull { it.id == c.replyToId && c.parentId != 0L }?.let { target ->
            val user = state.users[target.userId]
            addProperty("replyUserId", target.userId)
            addProperty("replyNickname", user?.nickname.orEmpty())
            addProperty("replyProfilePicture", user?.avatar.orEmpty())
        }
    }

    /** A top-level comment with its replies in commentVoList. */
    private fun threadJson(top: Comment, all: List<Comment>) = commentJson(top, all).apply {
        add("commentVoList", JsonArray().apply {
            all.filter { it.parentId == top.id }.sortedBy { it.id }.forEach { add(commentJson(it, all)) }
        })
    }

    /** The list shows the first threads of comments; "sum" counts the comments it leaves out. */
    private fun addComments(obj: JsonObject, comments: List<Comment>, key: String, preview: Boolean) {
        val threads = threads(comments).let { if (preview) it.take(PREVIEW_THREADS) else it }
        val shown = threads.sumOf { t -> 1 + comments.count { it.parentId == t.id } }
        obj.add(key, JsonArray().apply { threads.forEach { add(threadJson(it, comments)) } })
        obj.addProperty("commentCount", comments.size)
        obj.addProperty("sum", comments.size - shown)
    }

    private fun circleJson(c: Circle, viewer: StubUser, preview: Boolean) = JsonObject().apply {
        addProperty("id", c.id)
        author(this, c.userId)
        addProperty("context", c.context)
        add("pictureList", JsonArray().apply { c.pictures.forEach { add(it) } })
        addProperty("createTime", server.formatTime(c.time))
        addProperty("range", c.range)
        addProperty("area", area(c.userId))
        addProperty("thumbsupSum", c.likers.size)
        addProperty("thumbsupStatus", if (viewer.id in c.likers) 1 else 0)
        add("thumbsupUserList", JsonArray().apply {
            c.likers.forEach { id -> add(JsonObject().apply { author(this, id) }) }
        })
        addComments(this, c.comments, "commentVoList", preview)
    }

    private fun activityJson(a: Activity, viewer: StubUser) = JsonObject().apply {
        val now = System.currentTimeMillis()
        addProperty("id", a.id)
        author(this, a.userId)
        addProperty("createTime", server.formatTime(a.time))
        addProperty("title", a.title)
        addProperty("context", a.context)
        add("pictureList", JsonArray().apply { a.pictures.forEach { add(it) } })
        addProperty("statrTime", server.formatTime(a.start))
        addProperty("endTime", server.formatTime(a.end))
        addProperty("upToTime", server.formatTime(a.upTo))
        addProperty("address", a.address)
        addProperty("perCapita", a.perCapita)
        addProperty("peopleNum", a.peopleNum)
        addProperty("range", a.range)
        addProperty("status", when {
            a.cancelMsg != null -> 4
            now > a.end -> 3
            now >= a.start -> 2
            else -> 1
        })
        a.cancelMsg?.let { addProperty("cancelMsg", it) }
        addProperty("registraStatus", if (viewer.id in a.registered) 1 else 0)
        add("registraList", JsonArray().apply {
            a.registered.forEach { id -> add(JsonObject().apply { author(this, id) }) }
        })
        addComments(this, a.comments, "replyVos", preview = true)
    }

    private fun parseTime(text: String): Long? =
        runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).apply { isLenient = false }.parse(text.trim())?.time }.getOrNull()

    /** The special pop-up's picture: a small two-colour banner. */
    private fun popupImage(): ByteArray {
        val image = BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(0xFF, 0x8A, 0x3D)
            fillRect(0, 0, 300, 400)
            color = Color.WHITE
            fillRect(40, 260, 220, 60)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    companion object {
        /** Top-level comments (with their replies) a list shows before "展开剩余N条评论". */
        const val PREVIEW_THREADS = 3
    }
}
