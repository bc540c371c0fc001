/*
 * The kind fixes the cast, so a list that does not match it throws ClassCastException; the
 * returned name may be null.
 */
package app.startup

import com.example.unitv.models.Series
import com.example.unitv.models.VodStream

/** The text a search matches: kinds 1 and 3 a movie's name, kinds 2 and 4 a series' name. */
class SearchFilterSelector(private val kind: Int) : (Any) -> String? {
    override fun invoke(item: Any): String? {
        return when (kind) {
            1, 3 -> (item as VodStream).name
            else -> (item as Series).name
        }
    }
}
