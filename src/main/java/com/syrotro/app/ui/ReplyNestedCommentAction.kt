/*
 * Callback object that passes the post and the nested comment to the adapter's reply handler, if
 * one is set.
 */
package com.syrotro.app.ui

class ReplyNestedCommentAction(
    private val adapter: HomeFragment.DynamicsAdapter,
    private val item: HomeFragment.DynamicItem,
    private val r3: HomeFragment.CommentItem
) : () -> Unit {
    override fun invoke() {
        adapter.onReplyToCommentClick?.invoke(item, r3)
    }
}
