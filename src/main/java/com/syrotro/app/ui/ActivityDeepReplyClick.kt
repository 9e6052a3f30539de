/*
 * Holds an activity item and a reply, and passes both to the adapter's reply callback when
 * invoked, skipping a null callback.
 */
package com.syrotro.app.ui

private class ActivityDeepReplyClick(
    private val adapter: HomeFragment.ActivityListAdapter,
    private val item: HomeFragment.ActivityItem,
    private val subReply: HomeFragment.ActivityCommentItem
) : () -> Unit {
    override fun invoke() {
        adapter.onReplyToActivityCommentClick?.invoke(item, subReply)
    }
}
