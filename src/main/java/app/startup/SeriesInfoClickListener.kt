/*
 * Handles taps on the series info screen, with the constructor's actionId picking the action.
 * Action 0 closes the activity. Action 1 toggles the series as a favorite: it reads the stored
 * favorites, adds or removes this series id, writes the set back as JSON to the "AppFavorites"
 * preferences, then updates the activity's flag and icon. Any other id opens the detail screen for
 * the series.
 */
package app.startup

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import com.example.unitv.activities.InfoSeriesActivity
import com.example.unitv.activities.SeriesDetalheActivity
import com.example.unitv.utils.FavoritesStore

class SeriesInfoClickListener(
    val activity: InfoSeriesActivity,
    val actionId: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        // actionId is fixed when the listener is built, so each instance performs one action;
        // every value other than 0 and 1 falls through to the detail screen.
        when (actionId) {
            0 -> activity.finish()
            1 -> {
                val seriesId = activity.serie.seriesId.toString()
                if (activity.isFavorite) {
                    // The set is a mutable copy of the stored favorites, so removing an absent id
                    // or adding a duplicate leaves it unchanged before it is written back.
                    val favorites = FavoritesStore.getFavoriteSeries(activity).toMutableSet()
                    favorites.remove(seriesId)
                    activity.getSharedPreferences("AppFavorites", Context.MODE_PRIVATE).edit()
                        .putString("favoriteSeries", FavoritesStore.gson.toJson(favorites))
                        .apply()
                    Toast.makeText(activity, "Removido dos favoritos.", Toast.LENGTH_SHORT).show()
                } else {
                    val favorites = FavoritesStore.getFavoriteSeries(activity).toMutableSet()
                    favorites.add(seriesId)
                    activity.getSharedPreferences("AppFavorites", Context.MODE_PRIVATE).edit()
                        .putString("favoriteSeries", FavoritesStore.gson.toJson(favorites))
                        .apply()
                    Toast.makeText(activity, "Adicionado aos favoritos.", Toast.LENGTH_SHORT).show()
                }
                // The flag flips only after the write, so isFavorite must match the stored state
                // before the click; the icon is fully opaque when favorite and dimmed to 0.45
                // otherwise.
                activity.isFavorite = !activity.isFavorite
                activity.imageFav.alpha = if (activity.isFavorite) 1.0f else 0.45f
            }
            else -> {
                val intent = Intent(activity, SeriesDetalheActivity::class.java).apply {
                    putExtra("serie", activity.serie)
                }
                activity.startActivity(intent)
            }
        }
    }
}
