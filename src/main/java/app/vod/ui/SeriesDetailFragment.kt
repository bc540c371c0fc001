package app.vod.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.startup.ItemListAdapter
import com.example.unitv.R
import com.example.unitv.models.Series
import com.example.unitv.models.SeriesInfo
import com.example.unitv.network.RetrofitClient
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shows one series passed in the arguments under "serie", then asks the server for its details
 * using the login stored in "UnitVPrefs".
 */
class SeriesDetailFragment : Fragment() {

    private lateinit var backgroundView: ImageView
    private lateinit var nameView: TextView
    private lateinit var plotView: TextView
    private lateinit var genreView: TextView
    private lateinit var castView: TextView
    private lateinit var ratingView: TextView
    private lateinit var yearView: TextView
    private lateinit var unusedRecyclerView: RecyclerView
    private lateinit var episodesList: RecyclerView
    private var seriesInfo: SeriesInfo? = null
    private var episodes: List<Series> = emptyList()

    private lateinit var series: Series

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Every view callback reads series, so the fragment must be created with this
            // argument; without it the first read throws.
            series = it.getSerializable("serie") as Series
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_series_detail, container, false)

        backgroundView = view.findViewById(R.id.imageView)
        nameView = view.findViewById(R.id.name)
        plotView = view.findViewById(R.id.plot)
        genreView = view.findViewById(R.id.genero)
        castView = view.findViewById(R.id.elenco)
        ratingView = view.findViewById(R.id.rating)
        yearView = view.findViewById(R.id.ano)
        unusedRecyclerView = view.findViewById(R.id.seasons_list)
        episodesList = view.findViewById(R.id.episodes_list)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Picasso.get().load(series.cover).into(backgroundView)
        nameView.text = series.name
        plotView.text = series.plot ?: ""
        genreView.text = series.genre ?: ""
        castView.text = series.cast ?: ""
        ratingView.text = series.rating ?: ""
        yearView.text = series.releaseDate ?: ""

        val seriesId = series.seriesId

        val sharedPref = requireActivity().getSharedPreferences("UnitVPrefs", 0)
        val username = sharedPref.getString("username", "")
        val password = sharedPref.getString("password", "")
        val baseUrl = sharedPref.getString("baseUrl", "")

        // All three stored values must be non-empty. Otherwise the user only gets a toast and no
        // request is made.
        if (username.isNullOrEmpty() || password.isNullOrEmpty() || baseUrl.isNullOrEmpty()) {
            Toast.makeText(context, "Dados de login não encontrados.", Toast.LENGTH_LONG).show()
        } else {
            val api = RetrofitClient.getApiForUrl(baseUrl)

            // The request runs on the IO dispatcher inside the fragment's lifecycle scope, so it
            // is cancelled when the fragment is destroyed.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val response = api.getSeriesInfo(username, password, seriesId)

                    // The body is checked for null here, which is what makes the !! below hold.
                    if (response.isSuccessful && response.body() != null) {
                        val info = response.body()!!

                        seriesInfo = info
                    } else {
                        Log.e("SeriesDetail", "Erro ao buscar os detalhes")
                    }
                } catch (e: Exception) {
                    Log.e("SeriesDetail", "Erro: ${e.message}")
                }
            }
        }

        episodesList.isFocusable = true
        episodesList.isFocusableInTouchMode = true
        episodesList.requestFocus()
    }

    fun setEpisodes(allEpisodes: List<Series>?) {
        // A null or empty list returns early and keeps the previous episodes and adapter.
        if (allEpisodes.isNullOrEmpty()) return
        // Sorts by season, then episode. Numbers that don't parse count as 0, so seasons "2", "1",
        // "x" come out as "x", "1", "2".
        episodes = allEpisodes.sortedWith(compareBy<Series> { it.seasonNumber.toIntOrNull() ?: 0 }
            .thenBy { it.episodeNumber.toIntOrNull() ?: 0 })

        val adapter = ItemListAdapter(episodes, itemSize = 2) { item ->
            episodes.indexOfFirst { it.seriesId == item.seriesId }
        }

        episodesList.layoutManager = LinearLayoutManager(requireContext())
        episodesList.adapter = adapter
        episodesList.setHasFixedSize(false)

        // Seleciona o primeiro item automaticamente
        episodesList.post {
            episodesList.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
        }
    }
}
