/*
 * Makes every grid item occupy exactly one span, whatever its position.
 */
package com.syrotro.app

import androidx.recyclerview.widget.GridLayoutManager

class SingleSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int = 1
}
