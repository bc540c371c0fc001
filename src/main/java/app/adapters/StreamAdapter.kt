/*
 * One adapter serves movies and series: onBindViewHolder tells the item's type apart at run time.
 * PosterHolder.show is shared with SearchAdapter and ItemListAdapter, which build the same holder.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.unitv.R
import com.example.unitv.models.Series
import com.example.unitv.models.VodStream

/** Poster grid of movies (VodStream) or series (Series): name and poster, click and long click. */
class StreamAdapter<T>(
    private val onClick: (T) -> Unit,
    private val onLongClick: (T) -> Boolean
) : RecyclerView.Adapter<StreamAdapter.PosterHolder>() {

    /**
     * Setting items does not notify the adapter; callers refresh it themselves.
     */
    var items: List<T> = emptyList()

    /** The grids that handle only clicks pass one trailing lambda: the click. */
    constructor(onClick: (T) -> Unit) : this(onClick, { false })

    class PosterHolder(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.poster)
        val title: TextView = view.findViewById(R.id.title)

        /** Shows the name and the image at url, or the placeholder when there is none. */
        fun show(name: String?, url: String?) {
            title.text = name.orEmpty()
            // A null or blank URL skips Glide and shows the placeholder directly.
            if (url.isNullOrBlank()) {
                poster.setImageResource(R.drawable.placeholder_poster)
            } else {
                // Glide shows the placeholder while loading, and again when the load fails.
                Glide.with(poster.context).load(url).placeholder(R.drawable.placeholder_poster)
                    .error(R.drawable.placeholder_poster).into(poster)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PosterHolder =
        PosterHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_poster, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: PosterHolder, position: Int) {
        val item = items[position]
        // T is unchecked at run time, so the poster fields are chosen by testing the item's class.
        when (item) {
            is VodStream -> holder.show(item.name, item.streamIcon)
            is Series -> holder.show(item.name, item.cover)
        }
        holder.itemView.setOnClickListener { onClick(item) }
        // The lambda's result tells Android whether the long press was consumed; the one-lambda
        // constructor always answers false.
        holder.itemView.setOnLongClickListener { onLongClick(item) }
    }
}
