/*
 * Searches movies and series that were read once from the on-disk cache, and shows the matches in
 * a five-column grid with a full-width header above each group. Every search goes through
 * performSearch. It can start from the keyboard Search/Enter action or from typing after a 300 ms
 * debounce. performSearch filters both lists by case-insensitive substring and replaces the
 * adapter's items in one step. The span lookup reads those same items, so the list it sees must be
 * the one last assigned.
 */
package com.example.unitv.activities

import app.adapters.SearchAdapter
import app.adapters.SearchHeaderItem
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.startup.SearchFilterSelector
import app.startup.SearchItemCallback
import com.example.unitv.R
import com.example.unitv.models.VodStream
import com.example.unitv.utils.CacheManager
import com.example.unitv.utils.GridSpacingDecoration
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class SearchActivity : AppCompatActivity() {

    private lateinit var inputSearch: EditText
    private lateinit var rvResult: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var searchAdapter: SearchAdapter

    // Dados completos carregados em memória
    private var movieList: List<Any> = emptyList()
    private var seriesList: List<Any> = emptyList()

    /**
     * Holds the pending debounce task. It is replaced on each text change and cancelled in
     * onDestroy, so no scheduled search runs after the activity is gone.
     */
    private var searchTimer: Timer? = null
    private val DEBOUNCE_MS = 300L // 300ms

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        inputSearch = findViewById(R.id.input_search)
        rvResult = findViewById(R.id.rv_search_result)
        tvEmpty = findViewById(R.id.tv_search_empty)

        // Configurar Grid Cinematográfico
        searchAdapter = SearchAdapter(
            SearchItemCallback(this, 0),
            SearchItemCallback(this, 1)
        )
        
        val layoutManager = GridLayoutManager(this, 5)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Headers take all 5 spans, so each sits on its own row, and every result takes 1,
                // giving five results per row.
                return if (searchAdapter.items[position] is SearchHeaderItem) 5 else 1
            }
        }
        
        rvResult.layoutManager = layoutManager
        rvResult.adapter = searchAdapter
        rvResult.addItemDecoration(GridSpacingDecoration())

        // Carregar dados completos do CacheManager
        movieList = CacheManager.loadVodStreams(this) ?: emptyList()
        seriesList = CacheManager.loadSeries(this) ?: emptyList()

        // An empty query starts the screen with an empty grid and the empty-results message
        // hidden.
        performSearch("")

        // Busca ao pressionar Enter no teclado virtual
        inputSearch.setOnEditorActionListener { view, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || 
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                // Returning true consumes the Search or Enter action; any other action returns
                // false and gets default handling.
                performSearch(view.text.toString())
                true
            } else false
        }

        // Busca automática com debounce enquanto digita
        inputSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString() ?: ""
                
                // Debounce: Cancela timer anterior e agenda um novo
                searchTimer?.cancel()
                // Timer tasks run on a background thread, so the search is posted to the UI thread
                // before it touches views. For example, typing "abc" with under 300 ms between
                // keys cancels the tasks for "a" and "ab", so only "abc" is searched.
                searchTimer = Timer()
                searchTimer?.schedule(object : TimerTask() {
                    override fun run() {
                        runOnUiThread {
                            performSearch(query)
                        }
                    }
                }, DEBOUNCE_MS)
            }
        })

        inputSearch.requestFocus()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { finish() }
        })
    }

    override fun onDestroy() {
        searchTimer?.cancel()
        super.onDestroy()
    }

    fun openVodPlayer(stream: VodStream) {
        val intent = Intent(this, com.example.unitv.activities.VodPlayerActivity::class.java).apply {
            putExtra("extra_vod_name", stream.name)
            putExtra("extra_vod_id", stream.streamId)
            putExtra("extra_vod_ext", stream.containerExtension)
        }
        startActivity(intent)
    }

    fun performSearch(query: String) {
        // The query is normalised once here, so " Matrix " becomes "matrix" and matches a title
        // "The Matrix" after that title is lowercased in filterItems.
        val queryLower = query.trim().lowercase(Locale.getDefault())

        val mList = filterItems(movieList, queryLower, SearchFilterSelector(1))
        val sList = filterItems(seriesList, queryLower, SearchFilterSelector(2))

        val results = mutableListOf<Any>()
        
        if (mList.isNotEmpty()) {
            results.add(SearchHeaderItem("Filmes Encontrados"))
            results.addAll(mList)
        }
        
        if (sList.isNotEmpty()) {
            results.add(SearchHeaderItem("Séries Encontrados"))
            results.addAll(sList)
        }

        // The whole list is replaced and redrawn, so the span lookup never reads a list that is
        // out of step with the adapter.
        searchAdapter.items = results
        searchAdapter.notifyDataSetChanged()

        val hasResults = results.isNotEmpty()
        rvResult.visibility = if (hasResults) View.VISIBLE else View.GONE
        // The empty message appears only for a non-blank query with no matches; a blank query
        // hides both the grid and the message.
        tvEmpty.visibility = if (!hasResults && queryLower.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun <T> filterItems(list: List<T>, queryLower: String, extractor: (T) -> String?): List<T> {
        // A blank query returns nothing rather than every element, because every string contains
        // the empty string. Elements whose extracted text is null never match, because the
        // safe-call chain yields null rather than true.
        if (queryLower.isEmpty()) return emptyList()
        return list.filter { extractor(it)?.lowercase(Locale.getDefault())?.contains(queryLower) == true }
    }
}
