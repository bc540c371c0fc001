/*
 * Searches cached movies and series by text and shows the matches in a four-column grid, each kind
 * under its own header. onCreateView loads both lists from CacheManager, wires the adapter, runs
 * an empty search, and attaches editor and text listeners that receive this fragment.
 * performSearch filters each list through filterList and rebuilds the adapter's items. Tapping a
 * movie starts VodPlayerActivity, and debounceTimer is cancelled when the view goes away.
 */
package app.vod.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.SearchAdapter
import app.adapters.SearchHeaderItem
import app.startup.FragmentBackCallback
import app.startup.SearchEditorActionListener
import app.startup.SearchFilterSelector
import app.startup.SearchLayoutSpanSizeLookup
import app.text.SearchTextWatcher
import com.example.unitv.R
import com.example.unitv.activities.VodPlayerActivity
import com.example.unitv.models.VodStream
import com.example.unitv.utils.CacheManager
import java.util.Locale
import java.util.Timer

class SearchFragment : Fragment() {

    lateinit var inputSearch: EditText
    lateinit var rvSearchResult: RecyclerView
    lateinit var tvEmpty: TextView
    lateinit var searchAdapter: SearchAdapter

    /**
     * Held as List<Any>. The element type only matters to the selector passed to filterList.
     */
    var movies: List<Any> = emptyList()
    var series: List<Any> = emptyList()
    /**
     * Nullable so onDestroyView can cancel it and drop the reference, leaving no schedule past the
     * view's life.
     */
    var debounceTimer: Timer? = null
    val debounceDelay = 300L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search, container, false)

        inputSearch = view.findViewById(R.id.inputSearch)
        rvSearchResult = view.findViewById(R.id.rvSearchResult)
        tvEmpty = view.findViewById(R.id.tvEmpty)

        // Inicializa adapter com click handlers para stream e série
        searchAdapter = SearchAdapter(
            onStreamClick = { stream -> openPlayer(stream) },
            onSeriesClick = { series ->
                // Por enquanto sem ação
            }
        )

        val spanCount = 4
        val layoutManager = GridLayoutManager(requireContext(), spanCount)
        layoutManager.spanSizeLookup = SearchLayoutSpanSizeLookup(this, 1)

        rvSearchResult.layoutManager = layoutManager
        rvSearchResult.adapter = searchAdapter

        // Carrega do cache usando CacheManager (GSON interno)
        movies = CacheManager.loadVodStreams(requireContext()) ?: emptyList()
        series = CacheManager.loadSeries(requireContext()) ?: emptyList()

        Log.d("SearchFragment", "Cache carregado: filmes=${movies.size}, séries=${series.size}")

        // An empty query makes filterList return nothing. The grid is hidden, and since q is
        // empty, tvEmpty stays hidden too.
        performSearch("")

        inputSearch.setOnEditorActionListener(SearchEditorActionListener(this, 1))
        inputSearch.addTextChangedListener(SearchTextWatcher(this, 2))
        inputSearch.requestFocus()

        return view
    }

    fun openPlayer(stream: VodStream) {
        // The name, stream id and container extension are the only data passed to the player from
        // here.
        val intent = Intent(requireContext(), VodPlayerActivity::class.java).apply {
            putExtra("extra_vod_name", stream.name)
            putExtra("extra_vod_id", stream.streamId)
            putExtra("extra_vod_ext", stream.containerExtension)
        }
        startActivity(intent)
    }

    fun performSearch(rawQuery: String) {
        // Lowercased with the default locale, the same one filterList applies to item text, so
        // both sides compare in lower case. For example, "  Matrix " becomes "matrix".
        val q = rawQuery.trim().lowercase(Locale.getDefault())

        val movieResults = filterList(movies, q, SearchFilterSelector(3))
        val seriesResults = filterList(series, q, SearchFilterSelector(4))

        // A header is added only for a non-empty group. With 2 movie hits and 0 series hits, the
        // list is [Filmes header, movie, movie].
        val displayList = mutableListOf<Any>()
        if (movieResults.isNotEmpty()) {
            displayList.add(SearchHeaderItem("Filmes"))
            displayList.addAll(movieResults)
        }
        if (seriesResults.isNotEmpty()) {
            displayList.add(SearchHeaderItem("Séries"))
            displayList.addAll(seriesResults)
        }

        searchAdapter.items = displayList
        searchAdapter.notifyDataSetChanged()

        val hasResult = movieResults.isNotEmpty() || seriesResults.isNotEmpty()
        rvSearchResult.visibility = if (hasResult) View.VISIBLE else View.GONE
        // The empty message appears only when a non-empty query found nothing. A blank query hides
        // both views.
        tvEmpty.visibility = if (!hasResult && q.isNotEmpty()) View.VISIBLE else View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Modo imersivo: esconde as barras do sistema
        activity?.window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
        // Tying the callback to viewLifecycleOwner removes it when the view is destroyed, so it
        // never acts on a dead view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, FragmentBackCallback(this, 15))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super, and clearing the field lets a new view start with no pending timer.
        debounceTimer?.cancel()
        debounceTimer = null
    }

    companion object {
        // Retorna os itens cujo texto selecionado, em minúsculas, contém a consulta; consulta vazia não retorna nada
        fun <T> filterList(list: List<T>, query: String, selector: (T) -> String?): List<T> {
            if (query.isEmpty()) return emptyList()
            // A null selector result ends the safe-call chain as null, which is not == true, so
            // that item is excluded. Case-sensitive contains is enough because both sides are
            // already lowercased.
            return list.filter { item ->
                selector(item)?.lowercase(Locale.getDefault())?.contains(query, ignoreCase = false) == true
            }
        }
    }
}
