/*
 * Downloads the trial registration list and reports whether this device's id is absent from it.
 * check returns true when no entry matches, and also when the request throws or the body is not a
 * JSON array, so failures count as not registered.
 */
package com.example.unitv.utils

import device.DeviceId
import com.example.unitv.activities.LoginActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Retorna true se o dispositivo ainda não consta no registro de testes
 * (pode prosseguir com o registro de teste).
 */
class TrialRegistrationCheck(private val activity: LoginActivity) {
    fun check(): Boolean {
        return try {
            val deviceId = DeviceId.get(activity)
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(Constants.url("https://trials.example/api/json/registro_testes.json"))
                .build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            // A body that is not an array becomes an empty array, so the loop never runs and the
            // result is true.
            val arr = try { JSONArray(body) } catch (e: Exception) { JSONArray() }
            var found = false
            for (i in 0 until arr.length()) {
                // getJSONObject throws for a non-object element, and the outer catch then returns
                // true.
                val obj = arr.getJSONObject(i)
                if (obj.optString("device_id") == deviceId) {
                    found = true
                    break
                }
            }
            !found
        } catch (e: Exception) {
            e.printStackTrace()
            true
        }
    }
}
