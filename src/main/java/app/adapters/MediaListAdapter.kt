/*
 * Shows one of three kinds of rows in a RecyclerView, fixed by the constructor used: logical
 * channels (viewType 0), live streams (1) or season labels (2). The view type is stored on the
 * adapter rather than per item, so every method branches on this.viewType and casts items to the
 * matching list type. Channel and stream lists start empty and are replaced through setItems,
 * which diffs against the current list and carries the highlighted row across by name or stream
 * id. The selection lives in selectedPosition, and selectPosition moves it, rebinds both affected
 * rows and passes the chosen item to the listener. A "fav_changed" payload lets callers refresh
 * only the favourite star.
 */
package app.adapters

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.startup.FocusChangeListener
import app.startup.ItemSelectListener
import com.bumptech.glide.Glide
import com.example.unitv.R
import com.example.unitv.models.LiveStream
import com.example.unitv.models.LogicalChannel
import com.example.unitv.utils.FavoritesStore

class MediaListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @JvmField val itemClickListener: ItemClickListener
    /**
     * Holds a List whose element type matches viewType: LogicalChannel for 0, LiveStream for 1 and
     * String for 2, and every read casts it to that type.
     */
    @JvmField var items: Any
    /**
     * Index of the highlighted row, or -1 for none; the season constructor leaves it at 0, so the
     * first season starts highlighted.
     */
    @JvmField var selectedPosition = 0
    @JvmField val viewType: Int

    companion object {
        @JvmStatic
        fun selectPosition(newPosition: Int, adapter: MediaListAdapter) {
            // A position of -1 is ignored, leaving both the selection and the listener untouched.
            if (newPosition == -1) {
                return
            }
            val oldPosition = adapter.selectedPosition
            adapter.selectedPosition = newPosition
            // Both the old and the new row are rebound so that onBindViewHolder can clear
            // isSelected on one and set it on the other; moving from 3 to 5, for example,
            // refreshes rows 3 and 5.
            adapter.notifyItemRangeChanged(oldPosition, 1, null)
            adapter.notifyItemRangeChanged(adapter.selectedPosition, 1, null)
            
            // The listener receives the item itself rather than its position, and this path needs
            // the listener to be an ItemSelectListener, as passed by the season constructor.
            val item = (adapter.items as List<*>)[newPosition]
            (adapter.itemClickListener as ItemSelectListener).invoke(item)
        }
    }

    /**
     * Season list: the items are shown as given, the highlight starts on position 0 and no stable
     * ids are used.
     */
    constructor(items: List<*>, itemClickListener: ItemSelectListener) : super() {
        this.viewType = 2
        this.items = items
        this.itemClickListener = itemClickListener
    }

    /**
     * Channel list: it starts empty with no highlight, uses stable ids from getItemId and is
     * filled later through setItems.
     */
    constructor(itemClickListener: ItemClickListener) : super() {
        this.viewType = 0
        this.items = emptyList<LogicalChannel>()
        this.itemClickListener = itemClickListener
        this.selectedPosition = -1
        setHasStableIds(true)
    }

    /**
     * Stream list: it starts the same way as the channel list, but its rows are LiveStream items
     * keyed by streamId.
     */
    constructor(itemClickListener: StreamClickListener) : super() {
        this.viewType = 1
        this.items = emptyList<LiveStream>()
        this.itemClickListener = itemClickListener
        this.selectedPosition = -1
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (this.viewType) {
            0, 1 -> {
                // Channel and stream rows share one layout and are made focusable, in touch mode
                // too, so that focus-driven navigation can land on them; only the holder class
                // differs.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
                view.isFocusable = true
                view.isFocusableInTouchMode = true
                if (this.viewType == 0) {
                    ChannelViewHolder(this, view)
                } else {
                    StreamViewHolder(this, view)
                }
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_season, parent, false)
                SeasonViewHolder(this, view)
            }
        }
    }

    override fun getItemCount(): Int {
        return when (this.viewType) {
            0 -> (items as List<*>).size
            1 -> (items as List<*>).size
            2 -> (items as List<*>).size
            else -> (items as List<*>).size
        }
    }

    /**
     * A "fav_changed" payload redraws only the star. Any other payload, including none, falls back
     * to a full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        when (this.viewType) {
            0 -> {
                val channelHolder = holder as ChannelViewHolder
                if (payloads.contains("fav_changed")) {
                    val logicalChannel = (this.items as List<LogicalChannel>)[position]
                    channelHolder.favoriteIcon?.let { starIcon ->
                        val context = channelHolder.itemView.context
                        // A logical channel counts as a favourite when any one of its streams is a
                        // favourite, the same test the full bind uses.
                        starIcon.visibility = if (logicalChannel.streams.any { FavoritesStore.isFavoriteChannel(context, it.streamId.toString()) }) View.VISIBLE else View.GONE
                    }
                } else {
                    // Without the payload, the whole row is rebound through the two-argument
                    // overload.
                    onBindViewHolder(holder, position)
                }
            }
            1 -> {
                val streamHolder = holder as StreamViewHolder
                if (payloads.contains("fav_changed")) {
                    val stream = (this.items as List<LiveStream>)[position]
                    streamHolder.favoriteIcon?.let { starIcon ->
                        val context = streamHolder.itemView.context
                        starIcon.visibility = if (FavoritesStore.isFavoriteChannel(context, stream.streamId.toString())) View.VISIBLE else View.GONE
                    }
                } else {
                    onBindViewHolder(holder, position)
                }
            }
            else -> super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (this.viewType) {
            0 -> {
                val channelHolder = holder as ChannelViewHolder
                val logicalChannel = (this.items as List<LogicalChannel>)[position]
                // The first stream, if any, supplies the category and the logo; a channel with no
                // streams gets an empty subtitle and the blank logo.
                val streamInfo = logicalChannel.streams.firstOrNull()
                channelHolder.titleView.text = logicalChannel.displayName
                channelHolder.subtitleView.text = if (streamInfo == null) "" else "Categoria ID: " + streamInfo.categoryId
                
                val logoUrl = streamInfo?.streamIcon
                // The blank drawable is set explicitly because holders are recycled and would
                // otherwise keep showing the logo of a previous row; Glide shows the same drawable
                // while loading and on failure.
                if (logoUrl == null || logoUrl.isBlank()) {
                    channelHolder.iconView.setImageResource(R.drawable.blank_tv)
                } else {
                    Glide.with(channelHolder.itemView.context).load(logoUrl).placeholder(R.drawable.blank_tv).error(R.drawable.blank_tv).into(channelHolder.iconView)
                }

                // This is recomputed on every bind, so a recycled view never keeps another row's
                // highlight.
                channelHolder.itemView.isSelected = position == selectedPosition
                channelHolder.itemView.setOnFocusChangeListener(FocusChangeListener(2, this, holder))

                channelHolder.favoriteIcon?.let { starIcon ->
                    val context = channelHolder.itemView.context
                    val isFavorite = logicalChannel.streams.any { FavoritesStore.isFavoriteChannel(context, it.streamId.toString()) }
                    starIcon.visibility = if (isFavorite) View.VISIBLE else View.GONE
                    // The description uses the same test as the star, so the accessibility text
                    // always matches the icon.
                    starIcon.contentDescription = if (isFavorite) "Canal favorito" else "Canal não favorito"
                }
            }
            1 -> {
                val streamHolder = holder as StreamViewHolder
                val stream = (this.items as List<LiveStream>)[position]
                streamHolder.titleView.text = stream.name
                streamHolder.subtitleView.text = "Categoria ID: " + stream.categoryId

                val logoUrl = stream.streamIcon
                if (logoUrl == null || logoUrl.isBlank()) {
                    streamHolder.iconView.setImageResource(R.drawable.blank_tv)
                } else {
                    Glide.with(streamHolder.itemView.context).load(stream.streamIcon).placeholder(R.drawable.blank_tv).error(R.drawable.blank_tv).into(streamHolder.iconView)
                }

                streamHolder.itemView.isSelected = position == selectedPosition
                streamHolder.itemView.setOnFocusChangeListener(FocusChangeListener(3, this, holder))

                streamHolder.favoriteIcon?.let { starIcon ->
                    val context = streamHolder.itemView.context
                    val isFavorite = FavoritesStore.isFavoriteChannel(context, stream.streamId.toString())
                    starIcon.visibility = if (isFavorite) View.VISIBLE else View.GONE
                    starIcon.contentDescription = if (isFavorite) "Canal favorito" else "Canal não favorito"
                }
            }
            2 -> {
                val seasonHolder = holder as SeasonViewHolder
                val season = (this.items as List<String>)[position]
                // A season value of 2, for example, is shown as Temp. 2.
                val seasonText = "Temp. " + season
                seasonHolder.titleView.text = seasonText
                seasonHolder.itemView.isSelected = position == selectedPosition
                // Each season row gets a listener built with its current position, and the
                // listener is replaced on every bind.
                seasonHolder.itemView.setOnFocusChangeListener(SeasonFocusListener(position, this))
            }
        }
    }

    override fun getItemId(position: Int): Long {
        return when (this.viewType) {
            // Channels have no numeric id, so the hash of the display name serves as the stable
            // id; streams use their streamId directly.
            0 -> ((this.items as List<LogicalChannel>)[position]).displayName.hashCode().toLong()
            1 -> ((this.items as List<LiveStream>)[position]).streamId.toLong()
            else -> super.getItemId(position)
        }
    }

    fun setItems(newItems: List<*>) {
        when (this.viewType) {
            0 -> {
                // The diff is calculated while items still holds the old list, before that list is
                // replaced below.
                val differ = DiffUtil.calculateDiff(DiffUtilCallback(this, newItems, 0))
                // The highlighted channel is remembered by its display name because its position
                // may shift in the new list.
                val oldSelectedName = (this.items as List<LogicalChannel>).getOrNull(this.selectedPosition)?.displayName
                
                this.items = newItems
                this.selectedPosition = -1
                
                if (oldSelectedName != null) {
                    // Example: an old list [A, B, C] with B highlighted and a new list [C, B]
                    // gives selectedPosition 1; if B is gone, the highlight stays at -1.
                    val foundPos = newItems.indexOfFirst { (it as LogicalChannel).displayName == oldSelectedName }
                    if (foundPos >= 0) this.selectedPosition = foundPos
                }
                // Updates are dispatched after items and selectedPosition are set, so rows rebound
                // by the dispatch already see the new list and the new highlight.
                differ.dispatchUpdatesTo(this)
            }
            else -> {
                val differ = DiffUtil.calculateDiff(DiffUtilCallback(this, newItems, 1))
                // Any other view type is handled as streams, matched by streamId instead of by
                // name.
                val oldSelectedId = (this.items as List<LiveStream>).getOrNull(this.selectedPosition)?.streamId
                
                this.items = newItems
                this.selectedPosition = -1
                
                if (oldSelectedId != null) {
                    val foundPos = newItems.indexOfFirst { (it as LiveStream).streamId == oldSelectedId }
                    if (foundPos >= 0) this.selectedPosition = foundPos
                }
                differ.dispatchUpdatesTo(this)
            }
        }
    }
}
