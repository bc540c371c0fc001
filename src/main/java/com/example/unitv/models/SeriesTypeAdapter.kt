package com.example.unitv.models

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Reads the account server's series and episodes into [Series]: a series carries series_id and
 * name, an episode id, title, season and episode_num. Numbers and strings are both accepted.
 */
class SeriesTypeAdapter : TypeAdapter<Series>() {

    override fun read(reader: JsonReader): Series? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val element = JsonParser.parseReader(reader)
        if (!element.isJsonObject) return null
        val obj = element.asJsonObject
        fun text(vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
            obj.get(key)?.takeUnless { it.isJsonNull || !it.isJsonPrimitive }?.asString
        }
        return Series(
            seriesId = text("series_id", "id")?.trim()?.toIntOrNull() ?: 0,
            name = text("name", "title"),
            cover = text("cover", "movie_image"),
            plot = text("plot", "description"),
            cast = text("cast"),
            genre = text("genre"),
            releaseDate = text("releaseDate", "release_date"),
            lastModified = text("last_modified"),
            rating = text("rating"),
            categoryId = text("category_id"),
            categoryName = text("category_name"),
            seasonNumber = text("season").orEmpty(),
            episodeNumber = text("episode_num").orEmpty(),
            containerExtension = text("container_extension")
        )
    }

    /** Writes the model's own field names, as the app's caches store it. */
    override fun write(writer: JsonWriter, value: Series?) {
        Gson().toJson(value, Series::class.java, writer)
    }
}
