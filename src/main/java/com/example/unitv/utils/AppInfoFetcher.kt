/*
 * Posts a device identifier to the panel's auth endpoint and turns the reply into an AppInfoModel,
 * which is cached in the PREF_PANEL preferences under APP_INFO_MODEL. The request body is a JSON
 * object whose single data field holds the Base64 of an inner JSON carrying the device id and
 * type. fetchAppInfo runs the HTTP call synchronously, so it blocks the calling thread, and it
 * reports its result through the callback rather than a return value. Only a reply without the
 * STORAGE marker clears the cache, and only a successfully parsed model overwrites it.
 */
package com.example.unitv.utils

import android.content.Context
import android.util.Base64
import com.example.unitv.models.AppInfoModel
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.nio.charset.StandardCharsets

object AppInfoFetcher {

    /**
     * Public, so other code can reuse the same JSON media type for request bodies.
     */
    val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    /**
     * Created on first use and then shared by every fetch, so connections and threads are pooled
     * across calls.
     */
    private val CLIENT by lazy { OkHttpClient() }

    /**
     * Busca AppInfoModel; em sucesso salva localmente e entrega ao callback.
     * Em QUALQUER erro (offline, HTTP != 2xx, timeout, 204, JSON inválido), entrega null
     * e NÃO altera o que já está salvo no SharedPreferences.
     */
    fun fetchAppInfo(
        context: Context,
        appDeviceIdBase64: String,
        deviceType: String?,
        callback: (AppInfoModel?) -> Unit
    ) {
        try {
            // Monta o payload (deviceType pode ser null)
            val inner = JSONObject().apply {
                put("app_device_id", appDeviceIdBase64)
                // With org.json, putting a null value removes the key, so a null deviceType leaves
                // device_type out of the payload entirely.
                put("device_type", deviceType)
            }
// 1) inner JSON -> String
            val innerStr = inner.toString()

// 2) Base64 em plaintext UTF-8 com NO_WRAP
            val encoded = Base64.encodeToString(
                innerStr.toByteArray(StandardCharsets.UTF_8),
                Base64.NO_WRAP
            )

// 3) Empacota no formato esperado
            val outer = JSONObject().apply { put("data", encoded) }
            val bodyJson = outer.toString()
            val request = Request.Builder()
                .url(Constants.url("https://panel.example/ibo4/api/auth"))
                .post(bodyJson.toRequestBody(JSON_MEDIA_TYPE))
                .build()

            val resp = CLIENT.newCall(request).execute()
            val raw = resp.body?.string().orEmpty()

            // Mantém o caminho "continua como está" em qualquer erro HTTP
            if (!resp.isSuccessful || raw.isBlank()) {
                callback(null)
                return
            }

            // Extrai um JSON puro do corpo (caso haja lixo ao redor)
            val start = raw.indexOf('{')
            val end = raw.lastIndexOf('}')
            // Example: raw "xx{"a":1}yy" gives start 2 and end 8, so the substring is {"a":1};
            // with no braces the trimmed raw text is used and parsing below fails.
            val jsonOnly = if (start >= 0 && end > start) raw.substring(start, end + 1) else raw.trim()

            // Tenta parsear; se falhar, não toca no storage e congela o estado anterior
            val outerObj = try { JSONObject(jsonOnly) } catch (_: Exception) {
                callback(null)  // JSON inválido -> não altera storage
                return
            }

            // Checagem do selo STORAGE
            val isValidStorage = outerObj.optString("STORAGE", "") == "x_t541"

            // Sem o selo: grava null no SharedPreferences e retorna null
            if (!isValidStorage) {
                try {
                    val gsonEmpty = Gson()
                    context.getSharedPreferences("PREF_PANEL", Context.MODE_PRIVATE)
                        .edit()
                        .putString("APP_INFO_MODEL", gsonEmpty.toJson(null as Any?))
                        .apply()
                } catch (_: Exception) {}
                callback(null) // Sem selo válido
                return
            }

            // Se houve erro dentro do JSON, respeita "falha": NÃO altera storage, e entrega null
            if (outerObj.has("error")) {
                callback(null)
                return
            }

            // data pode vir como String ou como JSONObject aninhado
            val dataAny = outerObj.opt("data")
            // A string is used as-is and a nested object is re-serialized; any other value goes
            // through optString, and a missing key becomes "".
            val dataStr = when (dataAny) {
                is String -> dataAny
                is JSONObject -> dataAny.toString()
                else -> outerObj.optString("data", "")
            }
            val model = if (dataStr.isNotBlank()) {
                try {
                    // A Gson parse failure gives null, so the callback gets null and storage stays
                    // as it was.
                    Gson().fromJson(dataStr, AppInfoModel::class.java)
                } catch (_: Exception) {
                    null
                }
            } else {
                null
            }

            // Persiste APENAS quando obtiver um modelo válido
            if (model != null) {
                try {
                    val gson = Gson()
                    context.getSharedPreferences("PREF_PANEL", Context.MODE_PRIVATE)
                        .edit()
                        .putString("APP_INFO_MODEL", gson.toJson(model))
                        .apply()
                } catch (_: Exception) {
                    // falha de IO não deve quebrar o fluxo
                }
            }
            callback(model)
        } catch (_: Exception) {
            // Qualquer falha entrega null
            callback(null)
        }
    }
}
