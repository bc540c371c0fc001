/*
 * Reads only AppCache and MainActivity's filterRecent, so the answer follows whatever VOD the last
 * load stored.
 */
package app.utils_v2

import com.example.unitv.activities.MainActivity
import com.example.unitv.utils.AppCache

object TraktManager {
    /** The id of the first cached VOD as the home's top 10 ranks them (30 days, newest first), -1 when none. */
    fun getUnifiedTop10ItemId(activity: MainActivity): Int =
        activity.filterRecent(30, 120, AppCache.vodStreams.orEmpty()).firstOrNull()?.streamId ?: -1
}
