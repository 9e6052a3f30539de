/*
 * Callback object that passes the post and the target comment to the adapter's reply handler, if
 * one is set.
 */
package com.syrotro.app.ui

class ReplyCommentAction(
    private val adapter: HomeFragment.DynamicsAdapter,
    private val item: HomeFragment.DynamicItem,
    private val reply: HomeFragment.CommentItem
) : () -> Unit {
    override fun invoke() {
        adapter.onReplyToCommentClick?.invoke(item, reply)
    }
}
