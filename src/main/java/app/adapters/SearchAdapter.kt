/*
 * Shows search results as one flat mixed list. getItemViewType picks a header or a poster holder
 * for each position, and onBindViewHolder casts the holder to match, so both must agree on which
 * items are headers. Poster cells reuse StreamAdapter.PosterHolder and its item_poster layout.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.unitv.R
import com.example.unitv.models.Series
import com.example.unitv.models.VodStream

/** Search results: header rows ([SearchHeaderItem]) and poster cells for movies and series. */
class SearchAdapter(
    private val onStreamClick: (VodStream) -> Unit,
    private val onSeriesClick: (Series) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replacing items does not notify the adapter; the caller has to refresh the list after
     * setting it.
     */
    var items: List<Any> = emptyList()

    class HeaderHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    /**
     * Anything that is not a header, including a VodStream or Series, gets a poster holder.
     */
    override fun getItemViewType(position: Int): Int = if (items[position] is SearchHeaderItem) TYPE_HEADER else TYPE_POSTER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            HeaderHolder(inflater.inflate(R.layout.item_search_header, parent, false) as TextView)
        } else {
            StreamAdapter.PosterHolder(inflater.inflate(R.layout.item_poster, parent, false))
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is SearchHeaderItem -> (holder as HeaderHolder).title.text = item.title
            is VodStream -> {
                (holder as StreamAdapter.PosterHolder).show(item.name, item.streamIcon)
                // The listener is set on every bind, so a recycled cell calls back with its
                // current item.
                holder.itemView.setOnClickListener { onStreamClick(item) }
            }
            is Series -> {
                (holder as StreamAdapter.PosterHolder).show(item.name, item.cover)
                holder.itemView.setOnClickListener { onSeriesClick(item) }
            }
        }
    }

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_POSTER = 1
    }
}
