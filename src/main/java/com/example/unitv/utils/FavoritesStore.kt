package com.example.unitv.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Favourite ids, each kind a JSON set of strings in the "AppFavorites" preferences. */
object FavoritesStore {
    val gson = Gson()

    private fun read(context: Context, key: String): Set<String> {
        val json = context.getSharedPreferences("AppFavorites", Context.MODE_PRIVATE).getString(key, null) ?: return emptySet()
        return try {
            gson.fromJson<Set<String>>(json, object : TypeToken<Set<String>>() {}.type) ?: emptySet()
        } catch (_: Exception) {
            emptySet()
        }
    }

    fun getFavoriteMovieIds(context: Context): Set<String> = read(context, "favoriteMovies")

    fun getFavoriteSeries(context: Context): Set<String> = read(context, "favoriteSeries")

    fun isFavoriteChannel(context: Context, streamId: String): Boolean = streamId in read(context, "favoriteChannels")
}
