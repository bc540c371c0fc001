/*
 * Copies series details from the fragment's seriesInfo into its text views, then fills the season
 * list and shows the first season's episodes. It reads and writes the fragment's fields directly,
 * so those views and rvTemporadas must already exist when bind runs.
 */
package app.vod.ui

import androidx.recyclerview.widget.LinearLayoutManager
import app.adapters.MediaListAdapter
import app.startup.ItemSelectListener

class SeriesInfoBinder(private val fragment: SeriesDetailFragment) {

    fun bind() {
        val info = fragment.seriesInfo ?: return

        // Seta textos com fallback para valores atuais se null
        fragment.txtName.text = info.info.name
        // A null field keeps the text already on screen. The name is assigned without that
        // fallback.
        fragment.txtPlot.text = info.info.plot ?: fragment.txtPlot.text
        fragment.txtGenre.text = info.info.genre ?: fragment.txtGenre.text
        fragment.txtCast.text = info.info.cast ?: fragment.txtCast.text
        fragment.txtRating.text = info.info.rating ?: fragment.txtRating.text
        fragment.txtYear.text = info.info.releaseDate ?: fragment.txtYear.text

        val episodes = info.episodes
        if (episodes.isNullOrEmpty()) return

        // Numeric keys sort by value and others go last. For example, "10", "2", "x" becomes "2",
        // "10", "x".
        val sortedSeasons = episodes.keys.sortedWith(compareBy { it.toIntOrNull() ?: Int.MAX_VALUE })

        val seasonAdapter = MediaListAdapter(sortedSeasons, ItemSelectListener(7, fragment, episodes))

        fragment.rvTemporadas.layoutManager = LinearLayoutManager(fragment.requireContext(), LinearLayoutManager.VERTICAL, false)
        fragment.rvTemporadas.adapter = seasonAdapter
        fragment.rvTemporadas.setHasFixedSize(false)

        // Exibe os episódios da primeira temporada
        fragment.setEpisodes(episodes[sortedSeasons.first()])
    }
}
