/*
 * Holds one search result: a numeric id plus optional titles, date and popularity.
 */
package com.example.unitv.network

data class TmdbMovie(
    val id: Int,
    val title: String?,
    val original_title: String?,
    val release_date: String? = null,
    val popularity: Double? = null
)
