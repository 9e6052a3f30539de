/*
 * Callback object that passes the post and the reply to the adapter's delete handler, if one is
 * set.
 */
package com.syrotro.app.ui

class DeleteReplyAction(
    private val adapter: HomeFragment.DynamicsAdapter,
    private val item: HomeFragment.DynamicItem,
    private val reply: HomeFragment.CommentItem
) : () -> Unit {
    override fun invoke() {
        adapter.onDeleteCommentClick?.invoke(item, reply)
    }
}
