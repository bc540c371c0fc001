/*
 * Handles clicks on the movie detail screen, where mode chooses the action: 0 closes the screen, 1
 * opens the player for the current movie and any other value toggles the movie as a favourite. It
 * reads and writes state held on the FilmeDetalhesActivity it was built with, namely vodId,
 * vodName, vodExt, isFavorite and imageFav. Favourites are read through FavoritesStore and written
 * back as a JSON set of ids under the favoriteMovies key of the AppFavorites preferences.
 */
package app.startup

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import com.example.unitv.activities.FilmeDetalhesActivity
import com.example.unitv.activities.VodPlayerActivity
import com.example.unitv.utils.FavoritesStore

class MovieDetailClickListener(
    @JvmField val activity: FilmeDetalhesActivity,
    @JvmField val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                activity.finish()
            }

            1 -> {
                // A vodId of zero or below is treated as missing, and the click then only shows a
                // short message.
                if (activity.vodId <= 0) {
                    Toast.makeText(activity, "VOD inválido.", Toast.LENGTH_SHORT).show()
                } else {
                    // The player receives the name, id and extension as extras under these keys.
                    val intent = Intent(activity, VodPlayerActivity::class.java).apply {
                        putExtra("extra_vod_name", activity.vodName)
                        putExtra("extra_vod_id", activity.vodId)
                        putExtra("extra_vod_ext", activity.vodExt)
                    }
                    activity.startActivity(intent)
                }
            }

            else -> {
                val streamId = activity.vodId
                // Without a positive id the toggle does nothing, leaving both the stored set and
                // the icon unchanged.
                if (streamId > 0) {
                    val isFav = if (activity.isFavorite) {
                        val movieId = streamId.toString()
                        // Ids are stored as strings in a set, so removing an absent id or adding a
                        // present one changes nothing; for example, {12, 40} with id 40 already a
                        // favourite becomes {12}.
                        val favorites = FavoritesStore.getFavoriteMovieIds(activity).toMutableSet()
                        favorites.remove(movieId)
                        PrefsHelper.putString(
                            activity.getSharedPreferences("AppFavorites", Context.MODE_PRIVATE),
                            "favoriteMovies",
                            FavoritesStore.gson.toJson(favorites)
                        )
                        false
                    } else {
                        val movieId = streamId.toString()
                        val favorites = FavoritesStore.getFavoriteMovieIds(activity).toMutableSet()
                        favorites.add(movieId)
                        PrefsHelper.putString(
                            activity.getSharedPreferences("AppFavorites", Context.MODE_PRIVATE),
                            "favoriteMovies",
                            FavoritesStore.gson.toJson(favorites)
                        )
                        true
                    }
                    // The flag on the activity is updated only after the write, so the next click
                    // flips it back; when the movie is not a favourite, the icon is dimmed to 0.45
                    // alpha.
                    activity.isFavorite = isFav
                    activity.imageFav.alpha = if (isFav) 1.0f else 0.45f
                }
            }
        }
    }
}
