/*
 * Selection follows focus. The adapter holds the selected position, so a focus gain redraws the
 * old and new rows and reports the focused item.
 */
package app.startup

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.adapters.MediaListAdapter

/**
 * Focus on a row of MediaListAdapter: kind 2 a channel row, kind 3 a stream row. Focus selects the
 * row and hands its item (LogicalChannel or LiveStream) to the adapter's listener.
 */
class FocusChangeListener(
    kind: Int,
    private val adapter: MediaListAdapter,
    private val holder: RecyclerView.ViewHolder
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Read at focus time, not bind time, because the holder may have been recycled onto
        // another row since.
        val position = holder.bindingAdapterPosition
        if (!hasFocus || position == RecyclerView.NO_POSITION) return
        val oldPosition = adapter.selectedPosition
        adapter.selectedPosition = position
        if (oldPosition >= 0) adapter.notifyItemChanged(oldPosition)
        adapter.notifyItemChanged(position)
        adapter.itemClickListener.invoke((adapter.items as List<*>)[position])
    }
}
