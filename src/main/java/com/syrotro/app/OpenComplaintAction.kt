/*
 * Forwards an invocation to the detail activity's complaint-opening method.
 */
package com.syrotro.app

class OpenComplaintAction(private val activity: DynamicDetailActivity) {
    operator fun invoke() {
        activity.openComplaint()
    }
}
