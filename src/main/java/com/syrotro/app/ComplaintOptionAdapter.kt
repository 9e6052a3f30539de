/*
 * Shows complaint reasons as a single-choice list. submit replaces the items and clears the
 * choice. A tap stores the holder's current position as the choice, redraws the old and new rows,
 * and passes the chosen option to onSelect. selected reads the current choice, or null when there
 * is none.
 */
package com.syrotro.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

internal class ComplaintOptionAdapter(
    private val onSelect: (ComplaintOption) -> Unit,
) : RecyclerView.Adapter<ComplaintOptionAdapter.VH>() {

    private val items = mutableListOf<ComplaintOption>()
    /**
     * -1 means no choice; getOrNull then makes selected return null.
     */
    private var selectedIndex = -1

    fun submit(newItems: List<ComplaintOption>) {
        items.clear()
        items.addAll(newItems)
        selectedIndex = -1
        notifyDataSetChanged()
    }

    val selected: ComplaintOption?
        get() = items.getOrNull(selectedIndex)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_complaint_option, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position], position == selectedIndex)
        holder.itemView.setOnClickListener {
            // The position is read when the tap happens, because the position seen at bind time
            // can be out of date; NO_POSITION appears while the holder is being removed.
            val pos = holder.adapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            val prev = selectedIndex
            selectedIndex = pos
            // Only the old and new rows are redrawn; on the first tap prev is -1, so only the new
            // row is refreshed.
            if (prev >= 0) notifyItemChanged(prev)
            notifyItemChanged(selectedIndex)
            items.getOrNull(selectedIndex)?.let(onSelect)
        }
    }

    override fun getItemCount(): Int = items.size

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvReason: TextView = itemView.findViewById(R.id.tvReason)
        private val ivSelected: ImageView = itemView.findViewById(R.id.ivSelected)

        fun bind(option: ComplaintOption, selected: Boolean) {
            tvReason.text = option.text
            // INVISIBLE keeps the icon's space in the layout, so the reason text does not move
            // when the selection changes.
            ivSelected.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }
    }
}
