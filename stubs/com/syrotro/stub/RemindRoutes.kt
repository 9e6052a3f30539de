/*
 * Part of the stand-in backend (see StubServer): the message tab's reminders (remind/...) and the
 * unread counts of the badges (turnCircle/unreadSum). A reminder is an event another user's like,
 * comment, reply, sign-up or cancelling left in server.state.events (see FeedRoutes):
 * - remind/circleListMsg: my unread like / comment / reply reminders, newest first; listing them
 *   reads them (type 1 like, 2 comment, 3 reply to my comment);
 * - remind/circleListReadMsg: the ones already read, in pages;
 * - remind/activityUnReadListMsg: one row per activity with unread reminders, with their number;
 * - remind/activityReadListMsg: one row per activity with read reminders, in pages;
 * - remind/activityMsg: an activity's unread reminders, in pages (type 4 comment or reply,
 *   5 sign-up, 6 activity cancelled, 7 sign-up cancelled); listing them does not read them;
 * - remind/activityReadMsg: reads the activity's reminders (the detail screen's acknowledgement
 *   after it listed them) and returns the read ones, in pages;
 * - turnCircle/unreadSum: friendRequestSum (friend requests waiting), activitySum (unread activity
 *   reminders), circleSum (unread like / comment reminders), chatSum (unread chat messages).
 */
package com.syrotro.stub

class RemindRoutes(private val server: StubServer) {
    private val state = server.state

    init {
        route("remind/circleListMsg") { call ->
            val me = call.user.id
            server.page(call, reminders(me, CIRCLE_TYPES).filter { !it.read }) { it.read = true; circleRow(it, me) }
        }
        route("remind/circleListReadMsg") { call ->
            val read = reminders(call.user.id, CIRCLE_TYPES).filter { it.read }
            server.page(call, read) { circleRow(it, call.user.id) }
        }
        route("remind/activityUnReadListMsg") { call ->
            val rows = byActivity(reminders(call.user.id, ACTIVITY_TYPES).filter { !it.read })
            mapOf("records" to rows.map { (id, events) -> activityRow(id, events, unread = true) }, "total" to rows.size)
        }
        route("remind/activityReadListMsg") { call ->
            val rows = byActivity(reminders(call.user.id, ACTIVITY_TYPES).filter { it.read })
            server.page(call, rows) { (id, events) -> activityRow(id, events, unread = false) }
        }
        route("remind/activityMsg") { call ->
            val me = call.user.id
            val unread = reminders(me, ACTIVITY_TYPES).filter { it.activityId == call.long("activityId") && !it.read }
            server.page(call, unread) { activityMsgRow(it, me) }
        }
        route("remind/activityReadMsg") { call ->
            val me = call.user.id
            val mine = reminders(me, ACTIVITY_TYPES).filter { it.activityId == call.long("activityId") }
            mine.forEach { it.read = true }
            server.page(call, mine) { activityMsgRow(it, me) }
        }
        route("turnCircle/unreadSum") { call ->
            val me = call.user.id
            mapOf(
                "friendRequestSum" to server.friends.pendingRequestCount(me),
                "activitySum" to reminders(me, ACTIVITY_TYPES).count { !it.read },
                "circleSum" to reminders(me, CIRCLE_TYPES).count { !it.read },
                "chatSum" to server.chat.unreadCount(me)
            )
        }
    }

    /** Handlers run one at a time, so a reminder is read once. */
    private fun route(path: String, handler: (StubCall) -> Any?) = server.route(path) { call -> synchronized(this) { handler(call) } }

    /** The user's reminders of these types, newest first. */
    private fun reminders(userId: Int, types: Map<String, Int>) =
        state.events.filter { it.toUserId == userId && it.type in types }.sortedByDescending { it.id }

    /** Reminders grouped by activity, the activity with the newest reminder first. */
    private fun byActivity(events: List<StubEvent>) = events.groupBy { it.activityId }.toList()

    private fun remark(owner: Int, other: Int) = server.friends.relationOrNull(owner, other)?.remark.orEmpty()

    private fun circleRow(e: StubEvent, me: Int): Map<String, Any> {
        val from = state.users[e.fromUserId]
        val circle = synchronized(server.feed) { server.feed.circles.firstOrNull { it.id == e.circleId } }
        return mapOf(
            "id" to e.id,
            "circleId" to e.circleId,
            "type" to CIRCLE_TYPES.getValue(e.type),
            "userId" to e.fromUserId,
            "nickname" to from?.nickname.orEmpty(),
            "remark" to remark(me, e.fromUserId),
            "profilePicture" to from?.avatar.orEmpty(),
            "context" to circle?.context.orEmpty(),
            "replyContext" to e.text,
            "circlePicture" to circle?.pictures.orEmpty().joinToString(","),
            "readStatus" to if (e.read) 1 else 0,
            "msgTime" to server.formatTime(e.time)
        )
    }

    private fun activityRow(activityId: Long, events: List<StubEvent>, unread: Boolean): Map<String, Any> {
        val activity = synchronized(server.feed) { server.feed.activities.firstOrNull { it.id == activityId } }
        val newest = events.first()
        return mapOf(
            "activityId" to activityId,
            "title" to activity?.title.orEmpty(),
            "context" to activity?.context.orEmpty(),
            "range" to (activity?.range ?: 0),
            "profilePicture" to state.users[newest.fromUserId]?.avatar.orEmpty(),
            "unreadSum" to if (unread) events.size else 0,
            "msgTime" to server.formatTime(newest.time)
        )
    }

    /** One reminder of the detail screen; the actor's fields are named after what the actor did. */
    private fun activityMsgRow(e: StubEvent, me: Int): Map<String, Any> {
        val activity = synchronized(server.feed) { server.feed.activities.firstOrNull { it.id == e.activityId } }
        val from = state.users[e.fromUserId]
        val type = ACTIVITY_TYPES.getValue(e.type)
        val actor = when (type) {
            4 -> "reply"
            6 -> "activity"
            else -> "registra"
        }
        return mapOf(
            "id" to e.id,
            "activityId" to e.activityId,
            "range" to (activity?.range ?: 0),
            "type" to type,
            "context" to activity?.context.orEmpty(),
            "replyContext" to if (type == 4) e.text else "",
            "reason" to if (type == 6 || type == 7) e.text else "",
            // The client reads the replier's remark as "replytRemark".
            (if (type == 4) "replytRemark" else "${actor}Remark") to remark(me, e.fromUserId),
            "${actor}Nickname" to from?.nickname.orEmpty(),
            "${actor}ProfilePicture" to from?.avatar.orEmpty(),
            "msgTime" to server.formatTime(e.time)
        )
    }

    companion object {
        val CIRCLE_TYPES = mapOf("circleLike" to 1, "circleComment" to 2, "commentReply" to 3)
        val ACTIVITY_TYPES = mapOf(
            "activityComment" to 4, "activityReply" to 4, "activitySignUp" to 5, "activityCancel" to 6, "signUpCancel" to 7
        )
    }
}
