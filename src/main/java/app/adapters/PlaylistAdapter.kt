/*
 * Lays out the panel's playlists as a list of text rows. ListAdapter diffs each submitted list off
 * the main thread with DIFF, matching playlists by id and redrawing a row when any field differs.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.unitv.R
import com.example.unitv.models.AppInfoModel.UrlModel

/** The panel's playlists (result[]): each row shows its name, or its URL without one. */
class PlaylistAdapter(
    private val onClick: (UrlModel) -> Unit
) : ListAdapter<UrlModel, PlaylistAdapter.Holder>(DIFF) {

    /**
     * The item_playlist root must itself be a TextView, since it is cast and used as the whole
     * row.
     */
    class Holder(val name: TextView) : RecyclerView.ViewHolder(name)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        /**
         * A null, empty or all-space name falls back to the URL, and a missing URL shows empty
         * text.
         */
        holder.name.text = item.playlist_name?.takeIf { it.isNotBlank() } ?: item.url.orEmpty()
        /**
         * Rebinding replaces the listener, so a reused row passes its current item.
         */
        holder.name.setOnClickListener { onClick(item) }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<UrlModel>() {
            override fun areItemsTheSame(oldItem: UrlModel, newItem: UrlModel) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: UrlModel, newItem: UrlModel) = oldItem == newItem
        }
    }
}
