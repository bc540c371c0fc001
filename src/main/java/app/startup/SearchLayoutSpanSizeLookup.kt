/*
 * Reads the fragment's current searchAdapter items, so spans follow whatever list the adapter
 * holds; the 4 must equal the GridLayoutManager's span count.
 */
package app.startup

import androidx.recyclerview.widget.GridLayoutManager
import app.adapters.SearchHeaderItem
import app.vod.ui.SearchFragment

/** SearchFragment's grid of 4 spans: a header row takes the whole row, a poster one span. */
class SearchLayoutSpanSizeLookup(
    private val fragment: SearchFragment,
    private val kind: Int,
) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int =
        if (fragment.searchAdapter.items[position] is SearchHeaderItem) 4 else 1
}
