/*
 * DiffUtil asks these methods how the adapter's current rows map onto newItems. The old list is
 * taken from the adapter once, when this is constructed, so build it before the adapter's items
 * are replaced.
 */
package app.adapters

import androidx.recyclerview.widget.DiffUtil
import com.example.unitv.models.LiveStream
import com.example.unitv.models.LogicalChannel

/**
 * Compares the adapter's current items with newItems: kind 0 channels (same displayName), kind 1
 * streams (same streamId); the contents are the same when the items are equal.
 */
class DiffUtilCallback(adapter: MediaListAdapter, private val newItems: List<*>, private val kind: Int) : DiffUtil.Callback() {
    private val oldItems = adapter.items as List<*>

    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = when (kind) {
        // Any kind but 0 casts both sides to LiveStream, so a list of another type throws
        // ClassCastException.
        0 -> (oldItems[oldItemPosition] as LogicalChannel).displayName == (newItems[newItemPosition] as LogicalChannel).displayName
        else -> (oldItems[oldItemPosition] as LiveStream).streamId == (newItems[newItemPosition] as LiveStream).streamId
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition] == newItems[newItemPosition]
}
