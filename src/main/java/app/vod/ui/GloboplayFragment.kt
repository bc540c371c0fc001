package app.vod.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.StreamAdapter
import app.startup.PrefsHelper
import com.example.unitv.R
import com.example.unitv.activities.FilmeDetalhesActivity
import com.example.unitv.models.VodStream
import com.example.unitv.utils.CacheManager

/**
 * Fragmento para exibir o conteúdo da categoria "Globoplay".
 *
 * Mostra os conteúdos cujo nome contém alguma das palavras-chave
 * **GloboPlay**, **Faroeste**, **Terror** ou **Drama**.
 *
 * Os filmes, novelas e séries são exibidos em um grid com 6 colunas.
 */
class GloboplayFragment : Fragment() {

    lateinit var rvGloboplay: RecyclerView      // RecyclerView em grid
    lateinit var globoplayAdapter: StreamAdapter<VodStream> // Adapter para os streams

    var streams: List<VodStream> = emptyList()  // Todos os streams carregados

    // Palavras-chave usadas para filtrar os conteúdos relacionados à GloboPlay
    val keywords = listOf("GloboPlay", "Faroeste", "faroeste", "terror", "Terror", "Drama", "drama")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_globoplay, container, false)
        rvGloboplay = view.findViewById(R.id.rvGloboplay)

        // 1. Carrega todos os streams do cache local
        streams = CacheManager.loadVodStreams(requireContext()) ?: emptyList()
        // An empty or missing cache leaves streams empty, and the grid simply shows nothing.
        Log.d("GloboplayFragment", "Total de streams VOD carregados do cache: ${streams.size}")

        // 2. Inicializa o adaptador com clique em item
        globoplayAdapter = StreamAdapter { stream ->
            val intent = Intent(requireContext(), FilmeDetalhesActivity::class.java)
            intent.putExtra("extra_vod_name", stream.name)
            intent.putExtra("extra_vod_id", stream.streamId)
            intent.putExtra("extra_vod_ext", stream.containerExtension)
            startActivity(intent)
        }

        // 3. Define o layout como grade com 6 colunas
        rvGloboplay.layoutManager = GridLayoutManager(requireContext(), 6)
        rvGloboplay.adapter = globoplayAdapter

        // 4. Filtra os conteúdos que contém alguma palavra-chave
        val filtered = streams.filter { stream ->
            keywords.any { keyword ->
                (stream.name ?: "").contains(keyword, true)
            }
        }
        // Unlike DisneyFragment, this matches keywords against the stream name, not the category
        // name. Any title containing "drama" or "terror" anywhere is included, in any case. A null
        // name never matches.
        PrefsHelper.logCount("Total de conteúdos Globoplay encontrados: ", filtered.size, "GloboplayFragment")

        // 5. Atualiza o adaptador com os conteúdos filtrados
        globoplayAdapter.items = filtered
        // The item list is replaced as a whole, so a full notify is required. The grid is filled
        // once, synchronously from the cache, while the view is created.
        globoplayAdapter.notifyDataSetChanged()

        return view
    }
}
