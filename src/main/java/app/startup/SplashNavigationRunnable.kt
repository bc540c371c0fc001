/*
 * The kind picks the route; any kind other than 0 makes run do nothing.
 */
package app.startup

import android.content.Intent
import com.example.unitv.activities.ChangePlaylistActivity
import com.example.unitv.activities.SplashActivity

/** The splash's delayed navigation; kind 0 opens the activation screen and closes the splash. */
class SplashNavigationRunnable(
    private val activity: SplashActivity,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                activity.startActivity(Intent(activity, ChangePlaylistActivity::class.java))
                // Finishing the splash takes it off the back stack, so Back from the activation
                // screen cannot return to it.
                activity.finish()
            }
        }
    }
}
