/*
 * Shows feedback entries in a RecyclerView. submit swaps in a whole new list and redraws every
 * row, and each VH fills its row from one MyFeedbackItem with prefixed labels.
 */
package com.syrotro.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

internal class MyFeedbackAdapter : RecyclerView.Adapter<MyFeedbackAdapter.VH>() {

    private val items = mutableListOf<MyFeedbackItem>()

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list have
     * no effect. Then it asks for a full rebind.
     */
    fun submit(newItems: List<MyFeedbackItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_my_feedback, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Looks up the row's views once, when the holder is created, so rebinding only sets text.
     */
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvType: TextView = itemView.findViewById(R.id.tvType)
        private val tvReported: TextView = itemView.findViewById(R.id.tvReported)
        private val tvReason: TextView = itemView.findViewById(R.id.tvReason)
        private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        private val tvNo: TextView = itemView.findViewById(R.id.tvNo)
        private val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        private val tvStatusRight: TextView = itemView.findViewById(R.id.tvStatusRight)

        fun bind(item: MyFeedbackItem) {
            tvType.text = item.typeText
            tvReported.text = "被投诉人：${item.reportedName}"
            tvReason.text = "投诉原因：${item.reason}"
            tvTime.text = "投诉时间：${item.feedbackTime}"
            tvNo.text = "投诉编号：${item.feedbackNo}"
            tvStatus.text = "处理状态：${item.statusText}"
            // The status appears twice in each row: once with its label prefix and once bare in
            // tvStatusRight.
            tvStatusRight.text = item.statusText
        }
    }
}
