package app.vod.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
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
 * Fragmento para exibir filmes infantis, desenhos animados, aventura e fantasias.
 *
 * Seleciona categorias de VOD cujo nome contenha qualquer uma das
 * palavras-chave: Disney, Aventura, Animacao ou Fantasia.
 * Depois filtra todos os streams que pertencem a essas categorias.
 */
class DisneyFragment : Fragment() {

    lateinit var rvDisney: RecyclerView
    lateinit var DisneyAdapter: StreamAdapter<VodStream>

    var streams: List<VodStream> = emptyList()

    /** Palavras-chave para identificar categorias relevantes */
    val keywords = listOf("Disney", "Aventura", "Animacao", "ANIMACAO", "DISNEY", "aventura", "Fantasia", "fantasia")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Disabling before re-dispatching makes the same press fall through to the next enabled
        // handler, so back works as it would with no callback. The callback is tied to
        // viewLifecycleOwner and is removed with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Without this, onBackPressed below would call this same callback again, forever.
                isEnabled = false
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_disney, container, false)
        rvDisney = view.findViewById(R.id.rvDisney)

        // Carrega streams VOD do cache
        streams = CacheManager.loadVodStreams(requireContext()) ?: emptyList()
        Log.d("DisneyFragment", "Total de streams VOD carregados do cache: ${streams.size}")

        // Inicialização do adaptador da grade
        DisneyAdapter = StreamAdapter { stream ->
            val intent = Intent(requireContext(), FilmeDetalhesActivity::class.java)
            // These three extras are what every VOD grid here passes when opening the details
            // screen.
            intent.putExtra("extra_vod_name", stream.name)
            intent.putExtra("extra_vod_id", stream.streamId)
            intent.putExtra("extra_vod_ext", stream.containerExtension)
            startActivity(intent)
        }

        // Layout em grade para exibir os conteúdos filtrados
        rvDisney.layoutManager = GridLayoutManager(requireContext(), 6)
        rvDisney.adapter = DisneyAdapter

        // 1. Carrega categorias de VOD do cache
        val categories = CacheManager.loadVodCategories(requireContext()) ?: emptyList()

        // 2. Filtra categorias que têm nome contendo qualquer uma das palavras-chave
        val selectedCategories = categories.filter { cat ->
            keywords.any { keyword -> (cat.categoryName ?: "").contains(keyword, true) }
        }

        // 3. Filtra streams que pertencem a essas categorias
        val filtered = streams.filter { stream ->
            stream.categoryId != null &&
                    selectedCategories.any { it.categoryId == stream.categoryId }
        }
        // Keywords match category names as substrings with ignoreCase = true, so the upper- and
        // lower-case duplicates in keywords match the same names. A stream with a null categoryId
        // never matches.
        PrefsHelper.logCount("Total de conteúdos Disney encontrados: ", filtered.size, "DisneyFragment")

        // The list is replaced as a whole, so the full notify is needed. Everything here runs
        // once, from the cache, when the view is created.
        DisneyAdapter.items = filtered
        DisneyAdapter.notifyDataSetChanged()

        return view
    }
}
