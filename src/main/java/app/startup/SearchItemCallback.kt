/*
 * The item is cast by kind, so kind 0 must receive a VodStream and kind 1 a Series; any other kind
 * ignores the choice.
 */
package app.startup

import android.content.Intent
import com.example.unitv.activities.InfoSeriesActivity
import com.example.unitv.activities.SearchActivity
import com.example.unitv.models.Series
import com.example.unitv.models.VodStream

/** A search result chosen in [SearchActivity]: kind 0 plays a movie, kind 1 opens a series' info. */
class SearchItemCallback(
    private val activity: SearchActivity,
    private val kind: Int,
) : (Any) -> Unit {
    override fun invoke(item: Any) {
        when (kind) {
            0 -> activity.openVodPlayer(item as VodStream)
            // The series travels in the "serie" extra, so InfoSeriesActivity must read that key.
            1 -> activity.startActivity(
                Intent(activity, InfoSeriesActivity::class.java).putExtra("serie", item as Series)
            )
        }
    }
}
