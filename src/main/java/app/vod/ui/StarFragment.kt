package app.vod.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.StreamAdapter
import com.example.unitv.R
import com.example.unitv.models.VodStream
import com.example.unitv.utils.CacheManager

/**
 * Shows a six-column grid of cached VOD streams whose name contains any keyword (ignoring case),
 * like ParamountFragment. Items have no click action, as in the Paramount and Prime Video grids.
 */
class StarFragment : Fragment() {
    lateinit var rvStar: RecyclerView
    lateinit var starAdapter: StreamAdapter<VodStream>

    val keywords = listOf("Star+", "Star", "Hulu", "Romance", "Documentário")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_star, container, false)
        rvStar = view.findViewById(R.id.rvStar)
        starAdapter = StreamAdapter {}
        rvStar.layoutManager = GridLayoutManager(requireContext(), 6)
        rvStar.adapter = starAdapter

        val streams = CacheManager.loadVodStreams(requireContext()) ?: emptyList()
        // A null name never matches.
        starAdapter.items = streams.filter { stream -> keywords.any { (stream.name ?: "").contains(it, ignoreCase = true) } }
        starAdapter.notifyDataSetChanged()
        return view
    }
}
