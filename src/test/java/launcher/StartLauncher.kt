/*
 * Launches the app as a launcher would, then follows each activity it starts and prints the texts
 * shown on each screen. Each round builds the activity, lets posted work run, dumps its visible
 * texts and takes the next started intent. The loop keeps only two values between rounds: the next
 * intent and the screen count.
 */
package launcher

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.unitv.activities.SplashActivity
import com.example.unitv.utils.Constants
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * The program's start under Robolectric (the host): starts SplashActivity as the launcher does,
 * lets time pass, follows each activity that the app starts and prints each screen's visible texts.
 * Run by stubs/start.sh with UNITV_HOSTS pointing the fixed hosts at the stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class StartLauncher {

    @Test
    fun start() {
        // The property is set only when the variable exists.
        System.getenv("UNITV_HOSTS")?.let { System.setProperty(Constants.HOSTS_PROPERTY, it) }
        val app = RuntimeEnvironment.getApplication()
        // This must run before the first activity, so providers exist as they would on a device.
        startProviders(app)
        var next: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, SplashActivity::class.java.name)
        var screens = 0
        // The eight-screen cap stops a chain of activities that keeps starting new ones.
        while (next != null && screens < 8) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, next).setup().get()
            screens++
            repeat(40) {
                // Forty rounds give four seconds of looper time plus about two seconds of real
                // time.
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
                Thread.sleep(50)
            }
            println("[start] == ${type.simpleName}")
            texts(activity.window.decorView).forEach { println("[start]    $it") }
            // This is null when nothing was started, which ends the loop.
            next = shadowOf(app).nextStartedActivity
        }
        println("[start] == $screens screen(s)")
    }

    /**
     * A hidden view drops its whole subtree, a TextView yields its trimmed non-empty text, and a
     * group recurses in child order.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
