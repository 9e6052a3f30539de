/*
 * Reads the adapter's add handler at call time; unset means no-op.
 */
package com.syrotro.app

internal class OnAddClickRelay(
    private val adapter: GroupDetailActivity.MembersAdapter
) : () -> Unit {
    override fun invoke() {
        adapter.onAddClick?.invoke()
    }
}
