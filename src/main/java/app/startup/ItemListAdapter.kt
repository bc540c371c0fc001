/*
 * Every kind shares the item_poster layout and StreamAdapter.PosterHolder. onBindViewHolder uses
 * the item's class, and for Series also itemSize, to choose which cells fill the poster and which
 * show text only.
 */
package app.startup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.adapters.StreamAdapter
import com.example.unitv.R
import com.example.unitv.models.Series
import com.example.unitv.models.VodStream

/**
 * A list of cells whose kind is itemSize: 0 streaming logos (StreamingEntry), 1 posters
 * (VodStream or Series), 2 episode rows (Series episodes, text only).
 */
class ItemListAdapter<T>(
    var items: List<T> = emptyList(),
    private val itemSize: Int = 1,
    private val onItemClick: (T) -> Unit
) : RecyclerView.Adapter<StreamAdapter.PosterHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamAdapter.PosterHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_poster, parent, false)
        // Focusable so key navigation can land on each cell.
        view.isFocusable = true
        return StreamAdapter.PosterHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: StreamAdapter.PosterHolder, position: Int) {
        val item = items[position]
        when {
            item is StreamingEntry -> {
                holder.poster.setImageResource(item.logoRes)
                holder.title.text = item.key
            }
            // Checked before the plain Series case because an episode is also a Series: episode 3
            // named Pilot shows "E3 - Pilot" with the poster hidden.
            item is Series && itemSize == 2 -> {
                holder.poster.visibility = View.GONE
                holder.title.text = "E${item.episodeNumber} - ${item.name.orEmpty()}"
            }
            item is Series -> holder.show(item.name, item.cover)
            item is VodStream -> holder.show(item.name, item.streamIcon)
        }
        // The click hands back the bound item, whatever its kind.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }
}
