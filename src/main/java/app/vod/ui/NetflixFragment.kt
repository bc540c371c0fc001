package app.vod.ui

import android.os.Bundle
import android.util.Log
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
 * Shows a six-column grid of cached VOD streams whose category name contains any keyword.
 * Filtering runs again each time the view is created.
 */
open class NetflixFragment : Fragment() {
    lateinit var rvNetflix: RecyclerView
    lateinit var netflixAdapter: StreamAdapter<VodStream>

    var streams: List<VodStream> = emptyList()
    /**
     * These are matched against category names, not stream names. ignoreCase makes case variants
     * match the same text, but accents are not folded, so "Ação" and "acao" match different
     * spellings.
     */
    open val keywords = listOf("Netflix", "Ação", "acao", "netflix", "Guerra", "guerra", "Terror")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_netflix, container, false)
        rvNetflix = view.findViewById(R.id.rvNetflix)

        // Carrega todos os streams VOD salvos no cache
        streams = CacheManager.loadVodStreams(requireContext()) ?: emptyList()
        Log.d("NetflixFragment", "Total de streams VOD carregados do cache: ${streams.size}")

        netflixAdapter = StreamAdapter { stream ->
            // Tratar clique do stream aqui, se quiser
        }

        rvNetflix.layoutManager = GridLayoutManager(requireContext(), 6)
        rvNetflix.adapter = netflixAdapter

        // Carrega categorias VOD do cache
        val vodCategories = CacheManager.loadVodCategories(requireContext()) ?: emptyList()

        // Filtra categorias que tenham pelo menos um dos keywords
        val filteredCategories = vodCategories.filter { category ->
            keywords.any { keyword -> category.categoryName.contains(keyword, ignoreCase = true) }
        }

        // Pega os IDs das categorias filtradas
        val filteredCategoryIds = filteredCategories.map { it.categoryId }.toSet()

        // Filtra os streams para exibir apenas os que estão nessas categorias
        val filteredStreams = streams.filter { stream ->
            filteredCategoryIds.contains(stream.categoryId)
        }

        Log.d("NetflixFragment", "Conteúdo encontrado para todas categorias: ${filteredStreams.size}")

        // A stream appears only if its categoryId is in the matched set. If the caches are empty,
        // or the IDs do not line up, the grid is empty.
        netflixAdapter.items = filteredStreams
        netflixAdapter.notifyDataSetChanged()

        return view
    }
}
