/*
 * Captures an activity item and a reply, then forwards both to the adapter's reply callback on
 * invoke, if one is set.
 */
package com.syrotro.app.ui

private class ActivityNestedReplyClick(
    private val adapter: HomeFragment.ActivityListAdapter,
    private val item: HomeFragment.ActivityItem,
    private val reply: HomeFragment.ActivityCommentItem
) : () -> Unit {
    override fun invoke() {
        adapter.onReplyToActivityCommentClick?.invoke(item, reply)
    }
}
