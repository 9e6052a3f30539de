/*
 * Callback object that passes the post and the nested comment to the adapter's delete handler, if
 * one is set.
 */
package com.syrotro.app.ui

class DeleteNestedCommentAction(
    private val adapter: HomeFragment.DynamicsAdapter,
    private val item: HomeFragment.DynamicItem,
    private val r3: HomeFragment.CommentItem
) : () -> Unit {
    override fun invoke() {
        adapter.onDeleteCommentClick?.invoke(item, r3)
    }
}
