/*
 * Holders look up their views once, when built, so binding only fills them in; the stream row
 * reuses the channel row's lookups by inheritance.
 */
package app.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.unitv.R

// MediaListAdapter's rows; each is built with its adapter.

/** A channel row of item_channel: name, category, logo and the favourite star (when the layout has one). */
open class ChannelViewHolder(adapter: MediaListAdapter, view: View) : RecyclerView.ViewHolder(view) {
    /**
     * These fields are non-null, so a layout without one of these ids fails when the holder is
     * built.
     */
    val titleView: TextView = view.findViewById(R.id.title)
    val subtitleView: TextView = view.findViewById(R.id.subtitle)
    val iconView: ImageView = view.findViewById(R.id.icon)
    /**
     * Nullable because findViewById returns null when the inflated layout has no favourite star.
     */
    val favoriteIcon: ImageView? = view.findViewById(R.id.favoriteIcon)
}

/** A stream row: the same item_channel views as a channel row. */
class StreamViewHolder(adapter: MediaListAdapter, view: View) : ChannelViewHolder(adapter, view)

/** A season row of item_season. */
class SeasonViewHolder(adapter: MediaListAdapter, view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.seasonTitle)
}
