package com.example.unitv.utils

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CoroutineScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The expiry alert of VencimentoAlertHelper (0 or 1 day left): the panel's alert message, or the
 * helper's own text (day and date of the expiry) when the panel has none.
 */
fun ExpiryAlertTask(
    helper: VencimentoAlertHelper,
    diffDias: Int,
    expiration: Long
): suspend CoroutineScope.() -> Unit = {
    val status = helper.fetchAlertStatus()
    val data = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(expiration * 1000L))
    val own = "Sua assinatura vence ${if (diffDias == 0) "hoje" else "amanhã"} ($data)."
    AlertDialog.Builder(helper.activity)
        .setTitle("Aviso de vencimento")
        .setMessage(status?.message?.takeIf { it.isNotBlank() } ?: own)
        .setPositiveButton("OK", null)
        .show()
}
