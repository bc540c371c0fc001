/*
 * Shows one series from the Series passed in the fragment arguments, then fetches fuller series
 * info in the background and lets the user pick an episode to play. onCreate reads the Series,
 * onCreateView binds the views, and onViewCreated fills the header and cover. If stored login data
 * is present, onViewCreated then calls getSeriesInfo on an IO coroutine tied to the fragment's
 * lifecycle. The fetched SeriesInfo is stored in seriesInfo before SeriesInfoBinder runs on the
 * main thread with this fragment. setEpisodes sorts the list that playEpisode later indexes, so
 * both work on the same list.
 */
package app.vod.ui

import android.content.Context
import android.content.Intent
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
import com.example.unitv.activities.SeriesPlayerActivity
import com.example.unitv.models.Series
import com.example.unitv.models.SeriesInfo
import com.example.unitv.network.RetrofitClient
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesDetailFragment : Fragment() {

    private lateinit var backgroundView: ImageView
    lateinit var txtName: TextView
    lateinit var txtPlot: TextView
    lateinit var txtGenre: TextView
    lateinit var txtCast: TextView
    lateinit var txtRating: TextView
    lateinit var txtYear: TextView
    lateinit var rvTemporadas: RecyclerView
    private lateinit var episodesList: RecyclerView
    /**
     * Holds the last successful getSeriesInfo body; it is written from the IO coroutine and stays
     * null until then.
     */
    var seriesInfo: SeriesInfo? = null
    /**
     * Sorted by season, then by episode, in setEpisodes; it stays empty until setEpisodes gets a
     * non-empty list, and playEpisode indexes into this same list.
     */
    private var episodes: List<Series> = emptyList()

    private lateinit var series: Series

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The arguments must carry a Series under "serie", because series is lateinit and
            // onViewCreated reads it unconditionally.
            series = it.getSerializable("serie") as Series
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_series_detail, container, false)

        backgroundView = view.findViewById(R.id.imageView)
        txtName = view.findViewById(R.id.name)
        txtPlot = view.findViewById(R.id.plot)
        txtGenre = view.findViewById(R.id.genero)
        txtCast = view.findViewById(R.id.elenco)
        txtRating = view.findViewById(R.id.rating)
        txtYear = view.findViewById(R.id.ano)
        rvTemporadas = view.findViewById(R.id.seasons_list)
        episodesList = view.findViewById(R.id.episodes_list)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Picasso is only asked to load when there is a cover URL; a blank cover leaves the
        // layout's image as it is.
        if (!series.cover.isNullOrBlank()) Picasso.get().load(series.cover).into(backgroundView)
        txtName.text = series.name
        txtPlot.text = series.plot ?: ""
        txtGenre.text = series.genre ?: ""
        txtCast.text = series.cast ?: ""
        txtRating.text = series.rating ?: ""
        txtYear.text = series.releaseDate ?: ""

        val seriesId = series.seriesId

        val sharedPref = requireActivity().getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE)
        val username = sharedPref.getString("username", "")
        val password = sharedPref.getString("password", "")
        val baseUrl = sharedPref.getString("baseUrl", "")

        // All three stored values are needed to build the API and the request; if any is missing,
        // only a toast is shown and no request is made.
        if (username.isNullOrEmpty() || password.isNullOrEmpty() || baseUrl.isNullOrEmpty()) {
            Toast.makeText(context, "Dados de login não encontrados.", Toast.LENGTH_LONG).show()
        } else {
            val api = RetrofitClient.getApiForUrl(baseUrl)

            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val response = api.getSeriesInfo(username, password, seriesId)

                    // A successful status with a null body is treated as failure and only logged.
                    if (response.isSuccessful && response.body() != null) {
                        val info = response.body()!!

                        // seriesInfo is set before switching to the main thread, so the binder can
                        // read it when it runs.
                        seriesInfo = info
                        withContext(Dispatchers.Main) { SeriesInfoBinder(this@SeriesDetailFragment).bind() }
                    } else {
                        Log.e("SeriesDetail", "Erro ao buscar os detalhes")
                    }
                } catch (e: Exception) {
                    // Network and parsing errors are only logged; the header filled from the
                    // argument Series stays on screen.
                    Log.e("SeriesDetail", "Erro: ${e.message}")
                }
            }
        }

        // Runs right after the request is launched and before any response, so the episode list
        // takes focus even while it is still empty.
        episodesList.isFocusable = true
        episodesList.isFocusableInTouchMode = true
        episodesList.requestFocus()
    }

    fun setEpisodes(allEpisodes: List<Series>?) {
        if (allEpisodes.isNullOrEmpty()) return
        // Non-numeric season or episode numbers sort as 0, so seasons "2", "1", "x" end up in the
        // order "x", "1", "2".
        episodes = allEpisodes.sortedWith(compareBy<Series> { it.seasonNumber.toIntOrNull() ?: 0 }
            .thenBy { it.episodeNumber.toIntOrNull() ?: 0 })

        // The click maps the item back to its position by seriesId, which is also the id
        // playEpisode sends as the episode to play.
        val adapter = ItemListAdapter(episodes, itemSize = 2) { item ->
            playEpisode(episodes.indexOfFirst { it.seriesId == item.seriesId })
        }

        episodesList.layoutManager = LinearLayoutManager(requireContext())
        episodesList.adapter = adapter
        episodesList.setHasFixedSize(false)

        // Seleciona o primeiro item automaticamente
        episodesList.post {
            // Posted because view holders only exist after the next layout pass; if position 0 is
            // not laid out yet, this returns null and nothing gets focus.
            episodesList.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
        }
    }

    /** Plays episode index of the listed season, with the queue of it and the episodes after it. */
    fun playEpisode(index: Int) {
        val episode = episodes[index]
        // The queue starts with the chosen episode itself. For example, index 2 of 5 sorted
        // episodes gives a queue of positions 2 to 4 in season/episode order, which can run into
        // later seasons.
        val queue = episodes.drop(index)
        // Queue ids, extensions and titles go out as three parallel arrays of the same length and
        // order; the series id, name and cover are sent separately.
        startActivity(Intent(requireContext(), SeriesPlayerActivity::class.java)
            .putExtra(SeriesPlayerActivity.EXTRA_EP_ID, episode.seriesId)
            .putExtra(SeriesPlayerActivity.EXTRA_EP_TITLE, episode.name)
            .putExtra(SeriesPlayerActivity.EXTRA_EP_EXT, episode.containerExtension)
            .putExtra(SeriesPlayerActivity.EXTRA_QUEUE_IDS, queue.map { it.seriesId }.toIntArray())
            .putStringArrayListExtra(SeriesPlayerActivity.EXTRA_QUEUE_EXTS, ArrayList(queue.map { it.containerExtension }))
            .putStringArrayListExtra(SeriesPlayerActivity.EXTRA_QUEUE_TITLES, ArrayList(queue.map { it.name }))
            .putExtra(SeriesPlayerActivity.EXTRA_SERIES_ID, series.seriesId)
            .putExtra(SeriesPlayerActivity.EXTRA_SERIES_NAME, series.name)
            .putExtra(SeriesPlayerActivity.EXTRA_SERIES_COVER, series.cover))
    }
}
