/*
 * Persists catalogue lists, user info, a splash flag and the last watched id in the AppCache
 * SharedPreferences file, storing each list as a Gson JSON string under its own key. Every save
 * has a matching load that reads the same key. Loads return null when the key was never written;
 * otherwise Gson rebuilds the value through a TypeToken. Writes go through the KTX edit block,
 * which applies asynchronously but updates the in-memory preferences at once, so a load right
 * after a save already sees the new value. clearCatalogue removes the list keys and user_info
 * together but keeps the splash flag and the last watched id.
 */
package com.example.unitv.utils

import android.content.Context
import androidx.core.content.edit
import com.example.unitv.models.LiveStream
import com.example.unitv.models.UserInfo
import com.example.unitv.models.Series as Serie
import com.example.unitv.models.VodCategory as Category
import com.example.unitv.models.VodStream as Movie
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object CacheManager {

    /**
     * A single Gson instance serves every save and load, since Gson holds no per-call state.
     */
    private val gson = Gson()

    /**
     * Salva as categorias no SharedPreferences como uma string JSON.
     * @param context O contexto da aplicação.
     * @param categories A lista de categorias a ser salva.
     */
    fun saveCategories(context: Context, categories: List<Category>) {
        val sharedPrefs = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        // An empty list is stored as "[]", so a later load returns an empty list rather than null.
        val json = gson.toJson(categories)
        // Live, VOD and series categories all share the Category alias (VodCategory) but live
        // under three separate keys.
        sharedPrefs.edit { putString("categories", json) }
    }

    /**
     * Salva os streams (canais) no SharedPreferences como uma string JSON.
     * @param context O contexto da aplicação.
     * @param streams A lista de streams a ser salva.
     */
    fun saveStreams(context: Context, streams: List<LiveStream>) {
        val sharedPrefs = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        val json = gson.toJson(streams)
        sharedPrefs.edit { putString("streams", json) }
    }

    /**
     * Writes the movie list under vod_streams, the key loadVodStreams reads.
     */
    fun saveVodStreams(context: Context, streams: List<Movie>) {
        val sharedPrefs = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        val json = gson.toJson(streams)
        sharedPrefs.edit { putString("vod_streams", json) }
    }

    /**
     * Stores VOD categories under vod_categories, kept apart from the live "categories" key.
     */
    fun saveVodCategories(context: Context, categories: List<Category>) {
        val sharedPrefs = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        val json = gson.toJson(categories)
        sharedPrefs.edit { putString("vod_categories", json) }
    }

    /**
     * Writes the series list under the series key, which loadSeries reads.
     */
    fun saveSeries(context: Context, series: List<Serie>) {
        val sharedPrefs = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        val json = gson.toJson(series)
        sharedPrefs.edit { putString("series", json) }
    }

    /**
     * Stores series categories under series_categories, which loadSeriesCategories reads.
     */
    fun saveSeriesCategories(context: Context, categories: List<Category>) {
        val sharedPrefs = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        val json = gson.toJson(categories)
        sharedPrefs.edit { putString("series_categories", json) }
    }

    /**
     * Salva os dados do usuário (UserInfo) no SharedPreferences.
     * @param context O contexto da aplicação.
     * @param userInfo O objeto UserInfo a ser salvo.
     */
    fun saveUserInfo(context: Context, userInfo: UserInfo?) {
        val sharedPrefs = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        // A null userInfo is written as the text "null"; loadUserInfo then gets null back from
        // Gson instead of finding the key absent.
        val json = gson.toJson(userInfo)
        sharedPrefs.edit { putString("user_info", json) }
    }


    //--------------------------------------------------------------------------------
    // --- FUNÇÕES PARA CARREGAR DADOS DO CACHE ---
    //--------------------------------------------------------------------------------

    /**
     * Carrega a lista de categorias do SharedPreferences.
     * @return Uma lista de [Category], ou nulo se não houver cache.
     */
    fun loadCategories(context: Context): List<Category>? {
        val sharedPrefs = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        // The null default separates "never saved" from a saved value.
        val json = sharedPrefs.getString("categories", null)
        return if (json != null) {
            // The anonymous subclass captures List<Category> at runtime; without it Gson would
            // build a list of generic maps instead of Category objects. Corrupt stored JSON makes
            // fromJson throw, and the exception reaches the caller.
            val type = object : TypeToken<List<Category>>() {}.type
            gson.fromJson(json, type)
        } else {
            null
        }
    }

    /**
     * Same pattern as loadCategories, using the vod_streams key and the Movie (VodStream) element
     * type.
     */
    fun loadVodStreams(context: Context): List<Movie>? {
        val sharedPrefs = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        val json = sharedPrefs.getString("vod_streams", null)
        return if (json != null) {
            val type = object : TypeToken<List<Movie>>() {}.type
            gson.fromJson(json, type)
        } else null
    }

    fun loadVodCategories(context: Context): List<Category>? {
        val sharedPrefs = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        val json = sharedPrefs.getString("vod_categories", null)
        return if (json != null) {
            val type = object : TypeToken<List<Category>>() {}.type
            gson.fromJson(json, type)
        } else null
    }

    fun loadSeries(context: Context): List<Serie>? {
        val sharedPrefs = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        val json = sharedPrefs.getString("series", null)
        return if (json != null) {
            val type = object : TypeToken<List<Serie>>() {}.type
            gson.fromJson(json, type)
        } else null
    }

    fun loadSeriesCategories(context: Context): List<Category>? {
        val sharedPrefs = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        val json = sharedPrefs.getString("series_categories", null)
        return if (json != null) {
            val type = object : TypeToken<List<Category>>() {}.type
            gson.fromJson(json, type)
        } else null
    }

    /**
     * Carrega a lista de streams (canais) do SharedPreferences.
     * @return Uma lista de [LiveStream], ou nulo se não houver cache.
     */
    fun loadStreams(context: Context): List<LiveStream>? {
        val sharedPrefs = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        val json = sharedPrefs.getString("streams", null)
        // TypeToken é necessário para informar ao Gson o tipo de lista genérica que queremos desserializar.
        return if (json != null) {
            val type = object : TypeToken<List<LiveStream>>() {}.type
            gson.fromJson(json, type)
        } else {
            null
        }
    }

    /**
     * Carrega os dados do usuário do SharedPreferences.
     * @return Um objeto [UserInfo], ou nulo se não houver cache.
     */
    fun loadUserInfo(context: Context): UserInfo? {
        val sharedPrefs = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        val json = sharedPrefs.getString("user_info", null)
        return if (json != null) {
            // UserInfo is not generic, so its class is enough; a stored "null" yields null.
            gson.fromJson(json, UserInfo::class.java)
        } else {
            null
        }
    }

    /** The show-splash flag that SettingsFragment sets; null when it was never set. */
    fun getShowSplash(context: Context): Boolean? {
        val sharedPrefs = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        // The contains check lets an unset flag return null while a flag stored as false returns
        // false.
        return if (sharedPrefs.contains("show_splash")) sharedPrefs.getBoolean("show_splash", false) else null
    }

    fun setShowSplash(context: Context, show: Boolean) {
        context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit { putBoolean("show_splash", show) }
    }

    fun saveLastWatchedId(context: Context, id: Int) {
        context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit { putInt("last_watched_id", id) }
    }

    /**
     * Returns -1 when nothing was saved, so a saved id of -1 looks the same as no id.
     */
    fun loadLastWatchedId(context: Context): Int =
        context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).getInt("last_watched_id", -1)

    /** Drops every cached list and the cached user; the show-splash flag is kept. */
    fun clearCatalogue(context: Context) {
        // All seven removals run in one editor and are applied together.
        context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit {
            listOf("categories", "streams", "vod_streams", "vod_categories", "series", "series_categories", "user_info")
                .forEach { remove(it) }
        }
    }
}
