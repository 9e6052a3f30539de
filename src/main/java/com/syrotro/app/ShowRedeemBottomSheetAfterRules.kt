/*
 * Delegates straight to showRedeemBottomSheet, adding no steps of its own.
 */
package com.syrotro.app

/**
 * 显示兑换底部弹框（服务器返回规则后）
 */
internal fun MembershipActivity.showRedeemBottomSheetAfterRules() {
    showRedeemBottomSheet()
}
