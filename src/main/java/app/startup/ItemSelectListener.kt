/*
 * The episodes map, keyed by season, is fixed when the listener is built.
 */
package app.startup

import app.adapters.ItemClickListener
import app.vod.ui.SeriesDetailFragment
import com.example.unitv.models.Series

/** A chosen item of a list. Kind 7: a season of SeriesDetailFragment lists that season's episodes. */
class ItemSelectListener(
    private val kind: Int,
    private val fragment: SeriesDetailFragment,
    private val episodes: Map<String, List<Series>>
) : ItemClickListener {
    override fun invoke(item: Any?) {
        when (kind) {
            // The item must be a season key String; a key missing from the map passes null to
            // setEpisodes.
            7 -> fragment.setEpisodes(episodes[item as String])
        }
    }
}
