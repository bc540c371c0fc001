/*
 * Fetches a maintenance JSON document and copies its button flags and message into the shared
 * ActivityHelper state. check blocks on the state's client, so callers run it off the main thread;
 * any exception is printed and stops the remaining assignments at that point.
 */
package com.example.unitv.utils

import com.google.gson.JsonParser
import helpers.ActivityHelper
import okhttp3.Request

class MaintenanceChecker(private val state: ActivityHelper) {
    fun check() {
        try {
            val request = Request.Builder()
                .url(Constants.url("https://panel.example/ibo4/maintenance.json"))
                .build()

            // Usar o cliente síncrono
            val resp = state.client.newCall(request).execute()
            // With no body the method returns without touching the state.
            val json = resp.body?.string() ?: return
            val obj = JsonParser.parseString(json).asJsonObject
            // A missing key gives false, which hides that button.
            state.showChannels = obj["btnCanais"]?.asBoolean ?: false
            state.showMovies   = obj["btnFilmes"]?.asBoolean ?: false
            state.showSeries   = obj["btnSeries"]?.asBoolean  ?: false
            // puxa a mensagem ou mantém a atual
            state.message = obj["message"]?.asString ?: state.message
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
