/*
 * Returning true marks the action handled; false leaves any other action to the default handling.
 */
package app.startup

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import app.vod.ui.SearchFragment

/** The IME search action or Enter runs the fragment's search at once. */
class SearchEditorActionListener(
    private val fragment: SearchFragment,
    private val kind: Int,
) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Enter counts only on key down, so a press, which also sends an up event, searches once.
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
            (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
            fragment.performSearch(view.text.toString())
            return true
        }
        return false
    }
}
