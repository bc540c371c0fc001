package com.example.unitv.utils

import java.net.URI

object Constants {
    const val KEY_FAVORITES = "favorites_container"
    const val KEY_RECENTS = "recents_container"
    const val KEY_REC_UNWATCHED_MOVIES = "rec_unwatched_movies"
    const val KEY_REC_UNWATCHED_SERIES = "rec_unwatched_series"
    const val KEY_REC_UNWATCHED_FINISHED_SERIES = "rec_unwatched_finished_series"

    /** JVM system property whose value (e.g. http://127.0.0.1:8089) replaces the host of every fixed URL. */
    const val HOSTS_PROPERTY = "unitv.hosts"

    /**
     * The code's fixed URL, or the same path and query on the host that [HOSTS_PROPERTY] names.
     * Read at each use, so a changed property takes effect on the next request.
     */
    fun url(fixed: String): String {
        val base = System.getProperty(HOSTS_PROPERTY)?.trim()?.trimEnd('/')
        if (base.isNullOrEmpty()) return fixed
        val uri = URI(fixed)
        return base + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
    }
}
