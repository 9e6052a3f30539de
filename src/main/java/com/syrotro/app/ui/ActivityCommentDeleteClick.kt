/*
 * Binds an activity item and a comment into a no-argument action that passes both to the adapter's
 * delete callback, if set.
 */
package com.syrotro.app.ui

private class ActivityCommentDeleteClick(
    private val adapter: HomeFragment.ActivityListAdapter,
    private val item: HomeFragment.ActivityItem,
    private val root: HomeFragment.ActivityCommentItem
) : () -> Unit {
    override fun invoke() {
        adapter.onDeleteActivityCommentClick?.invoke(item, root)
    }
}
