/*
 * Formats a subscription expiry timestamp into a MainActivity label and, when expiry falls today
 * or tomorrow, launches ExpiryAlertTask on the main dispatcher. It also wraps a Retrofit
 * MembershipApi call whose reply maps onto AlertaStatusResponse. showExpiration sets TextView text
 * directly, so it must run on the main thread.
 */
package com.example.unitv.utils

import android.widget.TextView
import com.example.unitv.activities.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class VencimentoAlertHelper(
    val activity: MainActivity
) {

    /**
     * Built once per helper; Retrofit requires the base URL to end in a slash.
     */
    private val api: MembershipApi = Retrofit.Builder()
        .baseUrl(Constants.url("https://panel.example/ibo4/"))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(MembershipApi::class.java)

    private var statusText: String? = null
    private var messageText: String? = null

    data class AlertaStatusResponse(
        val status: String,
        val message: String
    )

    suspend fun fetchAlertStatus(): AlertaStatusResponse? {
        return try {
            val resp = api.getAlertStatus()
            // A non-2xx reply and a thrown exception both give null, so callers cannot tell them
            // apart.
            if (resp.isSuccessful) resp.body() else null
        } catch (e: Exception) {
            null
        }
    }

//--------------------------------------------------------------------------------
// LÓGICA DE EXIBIÇÃO DA EXPIRAÇÃO E DO POP-UP
//--------------------------------------------------------------------------------
    fun showExpiration(
        expiration: Long?,
        tvExpiration: TextView
    ) {
        // Without a timestamp the label shows N/A and no day count or alert follows.
        if (expiration == null) {
            tvExpiration.text = "Expiração: N/A"
            return
        }

        val df = java.text.SimpleDateFormat(
            "dd/MM/yyyy HH:mm:ss",
            java.util.Locale.getDefault()
        )

        // Converte timestamp UNIX (em segundos) → formato brasileiro
        val expData = java.util.Date(expiration * 1000L)

        // Atualiza o TextView mostrando data real de expiração
        tvExpiration.text = "Expiração: ${df.format(expData)}"

        // --- CÁLCULO DE DIAS RESTANTES (compara só as datas, sem hora) ---
        val agora = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }

        // Both calendars are cut to local midnight, so the hour of expiry does not change the day
        // count.
        val expDateCal = java.util.Calendar.getInstance().apply {
            time = expData
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }

        val diffMillis = expDateCal.timeInMillis - agora.timeInMillis
        // Integer division truncates: expiry tomorrow gives 86_400_000 / 86_400_000 = 1, while a
        // 23-hour day across a clock change gives 0.
        val diffDias = (diffMillis / (1000 * 60 * 60 * 24)).toInt()

        // 0 means today and 1 means tomorrow; past expiries are negative and raise no alert.
        if (diffDias in 0..1) {
            // ExpiryAlertTask serves as the coroutine block and receives the helper, the day count
            // and the raw seconds timestamp.
            CoroutineScope(Dispatchers.Main).launch(block = ExpiryAlertTask(this@VencimentoAlertHelper, diffDias, expiration))
        }
    }
}
