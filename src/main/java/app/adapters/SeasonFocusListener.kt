/*
 * Built per season row with its position, so a focus gain passes that fixed position to
 * MediaListAdapter.selectPosition.
 */
package app.adapters

import android.view.View

/** Focusing a season row selects it, which lists its episodes. */
class SeasonFocusListener(private val position: Int, private val adapter: MediaListAdapter) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) MediaListAdapter.selectPosition(position, adapter)
    }
}
