/*
 * Hides badge counts the user has seen: while a baseline is 0 or more, each display function shows
 * 0 until the server sum goes above it.
 */
package com.syrotro.app

object BadgeSuppressState {
    var friendSeenBaseline: Int = -1
    var activitySeenBaseline: Int = -1

    fun displayedFriendRequest(serverSum: Int): Int {
        if (friendSeenBaseline < 0) return serverSum
        // With a baseline of 3, sums of 2 or 3 show 0, while a sum of 5 shows 5 and resets the
        // baseline to -1.
        if (serverSum > friendSeenBaseline) {
            friendSeenBaseline = -1
            return serverSum
        }
        return 0
    }

    fun displayedActivity(serverSum: Int): Int {
        if (activitySeenBaseline < 0) return serverSum
        if (serverSum > activitySeenBaseline) {
            activitySeenBaseline = -1
            return serverSum
        }
        return 0
    }
}
