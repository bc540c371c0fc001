/*
 * Wraps the search results in a list that defaults to empty.
 */
package com.example.unitv.network

data class TmdbSearchResponse(
    val results: List<TmdbMovie> = emptyList()
)
