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
 * The adult grid: like NetflixFragment, six columns of the cached VOD streams whose category name
 * contains any keyword (ignoring case).
 */
class HentaiListFragment : Fragment() {
    lateinit var rvHentai: RecyclerView
    lateinit var hentaiAdapter: StreamAdapter<VodStream>

    val keywords = listOf("Adulto", "XXX", "Hentai", "+18")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_hentai, container, false)
        rvHentai = view.findViewById(R.id.rvHentai)
        hentaiAdapter = StreamAdapter {}
        rvHentai.layoutManager = GridLayoutManager(requireContext(), 6)
        rvHentai.adapter = hentaiAdapter

        val categoryIds = (CacheManager.loadVodCategories(requireContext()) ?: emptyList())
            .filter { category -> keywords.any { category.categoryName.contains(it, ignoreCase = true) } }
            .map { it.categoryId }.toSet()
        val streams = CacheManager.loadVodStreams(requireContext()) ?: emptyList()
        hentaiAdapter.items = streams.filter { it.categoryId in categoryIds }
        hentaiAdapter.notifyDataSetChanged()
        return view
    }
}
