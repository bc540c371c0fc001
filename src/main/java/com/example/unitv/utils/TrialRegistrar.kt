/*
 * Posts this device's id as a form field to the trial-registration endpoint and reports whether a
 * new trial was accepted. register returns true only for a 2xx reply whose JSON does not set
 * alreadyExists to true. A missing body, an existing registration, unparsable JSON or any
 * exception gives false. The call is synchronous.
 */
package com.example.unitv.utils

import device.DeviceId
import com.example.unitv.activities.LoginActivity
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class TrialRegistrar(private val activity: LoginActivity) {
    fun register(): Boolean {
        return try {
            val deviceId = DeviceId.get(activity)
            val client = OkHttpClient()
            val formBody = okhttp3.FormBody.Builder()
                .add("device_id", deviceId)
                .build()
            val request = Request.Builder()
                .url(Constants.url("https://trials.example/api/registrar_teste.php"))
                .post(formBody)
                .build()
            val response = client.newCall(request).execute()
            // The body is parsed before the status is checked, so a non-2xx reply with valid JSON
            // still reaches the last step and yields false.
            val body = response.body?.string() ?: return false
            // JSON parsing p/ saber alreadyExists
            val json = JSONObject(body)
            if (json.optBoolean("alreadyExists", false)) return false
            response.isSuccessful
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
