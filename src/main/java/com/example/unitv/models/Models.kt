package com.example.unitv.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserInfo(
    val username: String? = null,
    val password: String? = null,
    val status: String? = null,
    val exp_date: Long? = null
) : Serializable

data class UserApiResponse(
    @SerializedName("user_info") val userInfo: UserInfo? = null
)

/** A category of live channels, movies or series: the app's one category type. */
data class VodCategory(
    @SerializedName("category_id") val categoryId: String = "",
    @SerializedName("category_name") val categoryName: String = "",
    @SerializedName("parent_id") val parentId: Int = 0
) : Serializable

typealias SeriesCategory = VodCategory

data class VodStream(
    @SerializedName("stream_id") val streamId: Int = 0,
    val name: String? = null,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    val rating: String? = null,
    val added: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null
) : Serializable {
    fun getStreamIdAsInt(): Int = streamId
}

/**
 * A series of the catalogue, or one episode of a series' info (seasonNumber and episodeNumber set,
 * seriesId holding the episode id). The account server's keys are read by [SeriesTypeAdapter].
 */
data class Series(
    val seriesId: Int = 0,
    val name: String? = null,
    val cover: String? = null,
    val plot: String? = null,
    val cast: String? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    val lastModified: String? = null,
    val rating: String? = null,
    val categoryId: String? = null,
    val categoryName: String? = null,
    val seasonNumber: String = "",
    val episodeNumber: String = "",
    val containerExtension: String? = null
) : Serializable {
    fun getStreamIdAsInt(): Int = seriesId
}

data class SeriesInfo(
    val info: Series = Series(),
    val episodes: Map<String, List<Series>>? = null
)

data class LiveStream(
    @SerializedName("stream_id") val streamId: Int = 0,
    val name: String? = null,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("category_id") val categoryId: String? = null
) : Serializable

/** One channel of the live list: the streams that share a display name. */
data class LogicalChannel(
    val displayName: String,
    val streams: List<LiveStream>
)

data class AppInfoModel(
    val mac_address: String? = null,
    val device_key: String? = null,
    val expiredDate: String? = null,
    val note_title: String? = null,
    val note_content: String? = null,
    val qr_url_short: String? = null,
    val result: List<UrlModel> = emptyList()
) {
    data class UrlModel(
        val id: Int = 0,
        val playlist_name: String? = null,
        val url: String? = null
    )
}
