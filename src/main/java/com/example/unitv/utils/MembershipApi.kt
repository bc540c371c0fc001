package com.example.unitv.utils

import retrofit2.Response
import retrofit2.http.GET

/** The panel's expiry alert (VencimentoAlertHelper). */
interface MembershipApi {
    @GET("alert_status.php")
    suspend fun getAlertStatus(): Response<VencimentoAlertHelper.AlertaStatusResponse>
}
