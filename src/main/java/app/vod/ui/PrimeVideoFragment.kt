/*
 * Builds a six-column grid of cached VOD streams whose names contain at least one keyword,
 * compared without regard to case. onCreateView loads every stream from CacheManager, sets up the
 * adapter and layout, filters, and pushes the matches to the adapter in one pass. The class is not
 * open, so its keyword list is fixed.
 */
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

class PrimeVideoFragment : Fragment() {

    lateinit var rvPrimeVideo: RecyclerView
    lateinit var primeVideoAdapter: StreamAdapter<VodStream>

    var streams: List<VodStream> = emptyList()
    /**
     * Case is ignored, but accents are not. "Ficção" and "ficcão" differ in more than case, so
     * each matches different spellings. A title like "Guerra Fria" matches "guerra".
     */
    val keywords = listOf("Prime Video", "Comedia", "comedia", "Ficção", "ficcão", "Suspense", "suspense", "guerra")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_primevideo, container, false)
        rvPrimeVideo = view.findViewById(R.id.rvPrimeVideo)

        // Carrega todos os streams VOD salvos no cache
        streams = CacheManager.loadVodStreams(requireContext()) ?: emptyList()
        Log.d("PrimeVideoFragment", "Total de streams VOD carregados do cache: ${streams.size}")

        primeVideoAdapter = StreamAdapter { stream ->
            // Aqui você pode tratar o clique, se precisar
        }

        rvPrimeVideo.layoutManager = GridLayoutManager(requireContext(), 6)
        rvPrimeVideo.adapter = primeVideoAdapter

        // Filtra streams que contenham pelo menos um dos keywords no nome
        val filtered = streams.filter { stream ->
            keywords.any { keyword ->
                val name = stream.name ?: ""
                name.contains(keyword, ignoreCase = true)
            }
        }

        Log.d("PrimeVideoFragment", "Total de conteúdos PrimeVideo encontrados: ${filtered.size}")

        primeVideoAdapter.items = filtered
        // Assigns the filtered list, then forces a full redraw of the grid.
        primeVideoAdapter.notifyDataSetChanged()

        return view
    }
}
