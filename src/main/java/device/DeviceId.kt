package device

import android.content.Context
import android.provider.Settings
import java.util.UUID

/** The device id: Android's ANDROID_ID, else an id made once and kept in "PREF_PANEL". */
object DeviceId {
    fun get(ctx: Context): String {
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank()) return androidId
        val prefs = ctx.getSharedPreferences("PREF_PANEL", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
    }
}
