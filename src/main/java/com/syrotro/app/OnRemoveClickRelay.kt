/*
 * Reads the adapter's remove handler at call time; unset means no-op.
 */
package com.syrotro.app

internal class OnRemoveClickRelay(
    private val adapter: GroupDetailActivity.MembersAdapter
) : () -> Unit {
    override fun invoke() {
        adapter.onRemoveClick?.invoke()
    }
}
