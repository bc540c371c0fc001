/*
 * Holds the flags and message that decide which home buttons stay visible, and applies them to the
 * current home layout.
 */
package helpers

import android.view.View
import android.widget.Toast
import com.example.unitv.activities.MainActivity
import okhttp3.OkHttpClient

/**
 * The home's maintenance state: MaintenanceChecker fills it from the panel with [client], then
 * [applyToHome] hides the channels, movies and series buttons whose flag is false and shows the
 * panel's message.
 */
class ActivityHelper(private val activity: MainActivity) {
    val client = OkHttpClient()

    var showChannels = true
    var showMovies = true
    var showSeries = true
    var message: String? = null

    fun applyToHome() {
        // Only the V1 binding carries these buttons. With no V1 layout bound, the flags change
        // nothing, but the message is still shown.
        activity.bindingV1?.let {
            it.btnCanais.visibility = if (showChannels) View.VISIBLE else View.GONE
            it.btnFilmes.visibility = if (showMovies) View.VISIBLE else View.GONE
            it.btnSeries.visibility = if (showSeries) View.VISIBLE else View.GONE
        }
        // A null or blank message shows no toast.
        message?.takeIf { it.isNotBlank() }?.let { Toast.makeText(activity, it, Toast.LENGTH_LONG).show() }
    }
}
