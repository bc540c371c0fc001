package com.example.unitv.utils

import android.content.Context
import org.json.JSONArray

/** Continue watching of series ("series_continue"). */
object SeriesContinueWatching {
    /** Drops a series: its "s_<id>" entry and its id in the "order" array. */
    fun remove(ctx: Context, seriesId: String) {
        val prefs = ctx.getSharedPreferences("series_continue", Context.MODE_PRIVATE)
        val order = try {
            JSONArray(prefs.getString("order", "[]") ?: "[]")
        } catch (e: Exception) {
            JSONArray()
        }
        val kept = JSONArray()
        for (i in 0 until order.length()) {
            if (order.optString(i) != seriesId) kept.put(order.optString(i))
        }
        prefs.edit().remove("s_$seriesId").putString("order", kept.toString()).apply()
    }
}
