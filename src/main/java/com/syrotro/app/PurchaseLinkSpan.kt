/*
 * Makes a stretch of text open the given URL in a browser through LegalDocuments, drawn in a
 * custom colour.
 */
package com.syrotro.app

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.syrotro.app.utils.LegalDocuments

/**
 * 购买协议可点击跨度类
 */
class PurchaseLinkSpan(
    private val activity: MembershipActivity,
    private val url: String,
    private val linkColor: Int
) : ClickableSpan() {

    override fun onClick(widget: View) {
        LegalDocuments.openInBrowser(activity, url)
    }

    override fun updateDrawState(ds: TextPaint) {
        // The super call applies the default link styling first, so the two settings below
        // override it.
        super.updateDrawState(ds)
        ds.isUnderlineText = false
        ds.color = linkColor
    }
}
