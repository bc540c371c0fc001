/*
 * A suspending wrapper: invoke must run inside a coroutine, and it passes true for the first
 * registration.
 */
package app.startup

import com.example.unitv.activities.ChangePlaylistActivity

/** The activation screen's start: the first registration, with the loading shown. */
class StartupBlock(private val activity: ChangePlaylistActivity) {
    suspend fun invoke() = activity.registerDevice(true)
}
