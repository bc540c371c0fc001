/*
 * Downloads a small JSON document and returns its theme_id as an Int, or null when the download,
 * the parsing or the number conversion fails. fetch blocks, with 5-second connect and read
 * timeouts, so callers run it off the main thread.
 */
package com.example.unitv.utils

import android.util.Log
import org.json.JSONObject
import java.net.URL

class ThemeFetcher {
    fun fetch(): Int? {
        return try {
            Log.d("ThemeManager", "Buscando tema remoto...")
            val url = URL(Constants.url("https://panel.example/ibo4/get_theme.php"))
            val conn = url.openConnection().apply {
                connectTimeout = 5000
                readTimeout = 5000
            }
            val json = conn.getInputStream()
                .bufferedReader()
                .use { it.readText() }
                .trim()
            val themeId = JSONObject(json)
                .getString("theme_id")
                .toInt()
            Log.d("ThemeManager", "Tema remoto encontrado: $themeId")
            themeId
        } catch (e: Exception) {
            Log.e("ThemeManager", "Falha ao buscar tema remoto: ${e.message}")
            null
        }
    }
}
