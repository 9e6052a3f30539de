/*
 * Holds an activity item and a reply, and passes both to the adapter's delete callback when
 * invoked, skipping a null callback.
 */
package com.syrotro.app.ui

private class ActivityDeepDeleteClick(
    private val adapter: HomeFragment.ActivityListAdapter,
    private val item: HomeFragment.ActivityItem,
    private val subReply: HomeFragment.ActivityCommentItem
) : () -> Unit {
    override fun invoke() {
        adapter.onDeleteActivityCommentClick?.invoke(item, subReply)
    }
}
