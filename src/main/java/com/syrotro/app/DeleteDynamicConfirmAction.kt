/*
 * Forwards an invocation to the detail activity's delete-confirmation prompt.
 */
package com.syrotro.app

class DeleteDynamicConfirmAction(private val activity: DynamicDetailActivity) {
    operator fun invoke() {
        activity.showDeleteDynamicConfirm()
    }
}
