/*
 * Callback object that passes the post and its comment to the adapter's delete handler, if one is
 * set.
 */
package com.syrotro.app.ui

class DeleteCommentAction(
    private val adapter: HomeFragment.DynamicsAdapter,
    private val item: HomeFragment.DynamicItem,
    private val root: HomeFragment.CommentItem
) : () -> Unit {
    override fun invoke() {
        adapter.onDeleteCommentClick?.invoke(item, root)
    }
}
