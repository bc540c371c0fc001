/*
 * A start-only service: binding returns null. Each start saves the extra if it is present, then
 * stops for that start id.
 */
package services

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Records the DNS it is given (the "DNS" extra) as "selected_dns" in "UnitVPrefs" and stops.
 * Changing the system DNS is the device's: an app cannot do it, so nothing more happens here.
 */
class DnsService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra("DNS")?.let {
            getSharedPreferences("UnitVPrefs", MODE_PRIVATE).edit().putString("selected_dns", it).apply()
        }
        stopSelf(startId)
        // If the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY
    }
}
