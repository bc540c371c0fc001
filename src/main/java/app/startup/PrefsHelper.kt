/*
 * Shared helpers for a preference write and a debug log line.
 */
package app.startup

import android.content.SharedPreferences
import android.util.Log

object PrefsHelper {
    fun putString(prefs: SharedPreferences, key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun logCount(message: String, count: Int, tag: String) {
        // The count is appended directly: "items: " and 5 log as "items: 5".
        Log.d(tag, message + count)
    }
}
