/*
 * Shows a six-column grid of cached VOD streams whose names contain any of the keywords, ignoring
 * case. In onCreateView it reads the full stream list from CacheManager, attaches the adapter and
 * grid, filters once, then gives the result to the adapter. Nothing in this class filters again
 * after the view is created.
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

open class ParamountFragment : Fragment() {
    lateinit var rvParamount: RecyclerView
    lateinit var paramountAdapter: StreamAdapter<VodStream>

    var streams: List<VodStream> = emptyList()
    /**
     * Open so a subclass can swap the list. Because matching ignores case, pairs like "aventura"
     * and "Aventura" match the same names. A name such as "Paramount+ Originals" stops at the
     * first hit, "Paramount+".
     */
    open val keywords = listOf("Paramount+", "Paramount", "comédia", "Comédia", "aventura", "Aventura", "ficção", "suspense")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_paramount, container, false)
        rvParamount = view.findViewById(R.id.rvParamount)

        // Carrega todos os streams VOD salvos no cache
        streams = CacheManager.loadVodStreams(requireContext()) ?: emptyList()
        Log.d("ParamountFragment", "Total de streams VOD carregados do cache: ${streams.size}")

        paramountAdapter = StreamAdapter { stream ->
            // Aqui você pode tratar o click, se necessário
        }

        rvParamount.layoutManager = GridLayoutManager(requireContext(), 6)
        rvParamount.adapter = paramountAdapter

        // Filtra streams que contenham qualquer keyword no nome (ignorando maiúsculas)
        val filtered = streams.filter { stream ->
            keywords.any { keyword ->
                val name = stream.name ?: ""
                name.contains(keyword, ignoreCase = true)
            }
        }

        Log.d("ParamountFragment", "Total de conteúdos Paramount encontrados: ${filtered.size}")

        paramountAdapter.items = filtered
        // Rebinds every visible cell from the newly assigned list.
        paramountAdapter.notifyDataSetChanged()

        return view
    }
}
