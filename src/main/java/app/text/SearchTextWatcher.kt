/*
 * The fragment holds the pending Timer and the delay, so each edit can cancel the one before it.
 */
package app.text

import android.text.Editable
import android.text.TextWatcher
import app.vod.ui.SearchFragment
import java.util.Timer
import java.util.TimerTask

/**
 * Debounce: each edit cancels the pending timer and schedules a new one, so only text left
 * unchanged for debounceDelay ms is searched, back on the UI thread.
 */
class SearchTextWatcher(
    private val fragment: SearchFragment,
    private val kind: Int,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val query = s?.toString() ?: ""
        fragment.debounceTimer?.cancel()
        // Typing "a" and then "ab" within the delay cancels the first timer, so only "ab" is
        // searched.
        fragment.debounceTimer = Timer().also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    // The timer thread posts back to the UI thread. A fragment that is no longer
                    // attached has no activity, so the search is skipped.
                    fragment.activity?.runOnUiThread { fragment.performSearch(query) }
                }
            }, fragment.debounceDelay)
        }
    }
}
