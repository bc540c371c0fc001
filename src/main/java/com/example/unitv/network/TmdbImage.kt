/*
 * Holds one image entry: a file path plus optional language, rating and size.
 */
package com.example.unitv.network

data class TmdbImage(
    val file_path: String,
    val iso_639_1: String? = null,
    val vote_average: Double? = null,
    val width: Int? = null,
    val height: Int? = null
)
