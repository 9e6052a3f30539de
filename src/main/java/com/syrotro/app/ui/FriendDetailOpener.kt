/*
 * Adapts the fragment's openFriendDetail into a function value taking a nullable id.
 */
package com.syrotro.app.ui

private class FriendDetailOpener(
    private val fragment: HomeFragment
) : (Int?) -> Unit {
    override fun invoke(otherId: Int?) {
        fragment.openFriendDetail(otherId)
    }
}
