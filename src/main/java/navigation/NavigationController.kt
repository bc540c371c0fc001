/*
 * Hooks key handling onto every item view the home rows attach, and turns a chosen position back
 * into an id. The row's adapter list gives a VodStream or Series, and its id is compared with the
 * cached last-watched id. The handler returns false, so the item's own click still runs after the
 * listener hears the choice.
 */
package navigation

import android.content.SharedPreferences
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.adapters.StreamAdapter
import app.startup.ItemListAdapter
import com.example.unitv.activities.MainActivity
import com.example.unitv.models.Series
import com.example.unitv.models.VodStream
import com.example.unitv.utils.CacheManager

/**
 * D-pad navigation of the home's rows (V2 top 10, V3 featured and recent). [activateRow] moves the
 * focus to a row's first item, [focusDelayMs] after the call so the row is laid out; choosing an item
 * of a row (center or enter) reports it to [listener], as TYPE_LAST_WATCHED when it is the saved
 * last-watched item, before its own click opens it.
 */
class NavigationController(
    private val activity: MainActivity,
    prefs: SharedPreferences,
    private val focusDelayMs: Int,
    private val listener: OnItemSelectListener
) {
    interface OnItemSelectListener {
        fun onItemSelected(item: NavigationItem)
    }

    companion object {
        const val TYPE_LAST_WATCHED = 0
        const val TYPE_CONTENT = 1
        const val ROW_TOP_10 = 0
        const val ROW_FEATURED = 1
    }

    init {
        listOfNotNull(activity.bindingV2?.rvTop10, activity.bindingV3?.rvFeatured, activity.bindingV3?.rvRecent).forEach { rv ->
            rv.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    // Set on every attach, so a recycled view gets the handler again. The position
                    // is looked up at key time, so it follows whatever item the view holds at that
                    // moment.
                    view.setOnKeyListener { v, keyCode, event ->
                        val choose = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                        if (choose && event.action == KeyEvent.ACTION_DOWN) itemAt(rv, rv.getChildAdapterPosition(v))?.let { listener.onItemSelected(it) }
                        false
                    }
                }

                override fun onChildViewDetachedFromWindow(view: View) {}
            })
        }
    }

    /** ROW_TOP_10 is the first row of the layout (V2 top 10, V3 featured); ROW_FEATURED the V3 featured row. */
    fun activateRow(row: Int) {
        val rv = when (row) {
            // With no V2 layout, ROW_TOP_10 falls back to the V3 featured row, so both constants
            // can address the same row.
            ROW_TOP_10 -> activity.bindingV2?.rvTop10 ?: activity.bindingV3?.rvFeatured
            ROW_FEATURED -> activity.bindingV3?.rvFeatured
            else -> null
        } ?: return
        rv.scrollToPosition(0)
        // Scrolling first attaches position 0, and the delay lets layout finish. If the holder is
        // still absent, the focus request is skipped.
        rv.postDelayed({ rv.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }, focusDelayMs.toLong())
    }

    private fun itemAt(rv: RecyclerView, position: Int): NavigationItem? {
        // Only ItemListAdapter and StreamAdapter expose items. Any other adapter, or a NO_POSITION
        // index (getOrNull(-1)), yields null and nothing is reported.
        val items = (rv.adapter as? ItemListAdapter<*>)?.items ?: (rv.adapter as? StreamAdapter<*>)?.items ?: return null
        val id = when (val item = items.getOrNull(position)) {
            is VodStream -> item.streamId
            is Series -> item.seriesId
            else -> return null
        }
        // Example: with saved last-watched id 42, a VodStream with streamId 42 gives
        // NavigationItem(42, TYPE_LAST_WATCHED). A Series with seriesId 42 also matches, because
        // only the number is compared.
        val type = if (id == CacheManager.loadLastWatchedId(activity)) TYPE_LAST_WATCHED else TYPE_CONTENT
        return NavigationItem(id, type)
    }
}
