/*
 * Binds an activity item and a comment into a no-argument action that passes both to the adapter's
 * reply callback, if set.
 */
package com.syrotro.app.ui

private class ActivityCommentReplyClick(
    private val adapter: HomeFragment.ActivityListAdapter,
    private val item: HomeFragment.ActivityItem,
    private val root: HomeFragment.ActivityCommentItem
) : () -> Unit {
    override fun invoke() {
        adapter.onReplyToActivityCommentClick?.invoke(item, root)
    }
}
