package com.example.unitv.utils

import com.example.unitv.models.LiveStream
import com.example.unitv.models.Series
import com.example.unitv.models.UserInfo
import com.example.unitv.models.VodCategory
import com.example.unitv.models.VodStream

/** The session's catalogue in memory, filled from CacheManager or a session load. */
object AppCache {
    var userInfo: UserInfo? = null
    var liveCategories: List<VodCategory>? = null
    var liveStreams: List<LiveStream>? = null
    var vodCategories: List<VodCategory>? = null
    var vodStreams: List<VodStream>? = null
    var seriesCategories: List<VodCategory>? = null
    var series: List<Series> = emptyList()
}
