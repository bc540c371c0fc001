/*
 * Wraps a list of backdrop images, which defaults to an empty list.
 */
package com.example.unitv.network

data class TmdbImagesResponse(
    val backdrops: List<TmdbImage> = emptyList()
)
