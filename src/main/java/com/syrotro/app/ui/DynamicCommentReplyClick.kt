/*
 * Holds a DynamicItem and CommentItem and passes both to the adapter's reply callback when
 * invoked, skipping a null callback.
 */
package com.syrotro.app.ui

private class DynamicCommentReplyClick(
    private val adapter: HomeFragment.DynamicsAdapter,
    private val item: HomeFragment.DynamicItem,
    private val root: HomeFragment.CommentItem
) : () -> Unit {
    override fun invoke() {
        adapter.onReplyToCommentClick?.invoke(item, root)
    }
}
