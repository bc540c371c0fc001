/*
 * Invoked with the panel's answer, possibly off the main thread, so every screen change is posted
 * to the UI thread. The activity's appInfo and appInfoSummary fields hold the last answer shown.
 */
package app.startup

import com.example.unitv.activities.ChangePlaylistActivity
import com.example.unitv.models.AppInfoModel

/** The panel's answer to registerDevice, applied on the main thread. */
class RegisterCallback(
    private val firstTime: Boolean,
    private val activity: ChangePlaylistActivity,
) : (AppInfoModel?) -> Unit {
    override fun invoke(info: AppInfoModel?) {
        activity.runOnUiThread {
            // No answer keeps what the screen shows; an unchanged summary is not redrawn.
            if (info != null) {
                val summary = activity.buildAppInfoSummary(info)
                // The screen is redrawn only when the built summary text differs; the model itself
                // is not compared.
                if (summary != activity.appInfoSummary) {
                    activity.appInfo = info
                    activity.appInfoSummary = summary
                    activity.showAppInfo(info)
                }
            }
            // Only the first registration turned the loading on.
            if (firstTime) activity.setLoading(false)
        }
    }
}
