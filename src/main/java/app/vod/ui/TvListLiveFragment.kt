/*
 * Both lists use MediaListAdapter. The channel adapter's listener feeds the chosen channel's
 * streams into the stream adapter, and the channels are built once from the disk cache when the
 * view is created.
 */
package app.vod.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ItemClickListener
import app.adapters.MediaListAdapter
import app.adapters.StreamClickListener
import com.example.unitv.R
import com.example.unitv.models.LogicalChannel
import com.example.unitv.utils.CacheManager

/**
 * Live TV: the cached live streams grouped by name into channels (left list); choosing a channel
 * lists its streams (right list).
 */
class TvListLiveFragment : Fragment() {
    /**
     * Set in onCreateView; reading either before then throws.
     */
    lateinit var channelAdapter: MediaListAdapter
    lateinit var streamAdapter: MediaListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_tv_live, container, false)
        // Choosing a stream only selects its row (the adapter does that): the app has no live player.
        streamAdapter = MediaListAdapter(StreamClickListener { })
        // The listener reads streamAdapter only when a channel is chosen, which is after both
        // adapters exist.
        channelAdapter = MediaListAdapter(ItemClickListener { channel -> streamAdapter.setItems((channel as LogicalChannel).streams) })
        view.findViewById<RecyclerView>(R.id.rvChannels).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = channelAdapter
        }
        view.findViewById<RecyclerView>(R.id.rvStreams).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = streamAdapter
        }
        // With no cache, the channel list is empty.
        val streams = CacheManager.loadStreams(requireContext()) ?: emptyList()
        // groupBy keeps first-seen order: streams named A, B, A give channel A with two streams,
        // then B. Streams with a null name share one channel under the empty name.
        channelAdapter.setItems(streams.groupBy { it.name.orEmpty() }.map { (name, group) -> LogicalChannel(name, group) })
        return view
    }
}
