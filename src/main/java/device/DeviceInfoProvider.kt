package device

import android.content.Context
import android.content.SharedPreferences
import com.example.unitv.models.AppInfoModel
import com.google.gson.Gson

/** The activation panel's store "PREF_PANEL": the saved AppInfo (APP_INFO_MODEL) and playlist state. */
class DeviceInfoProvider(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("PREF_PANEL", Context.MODE_PRIVATE)
    val gson = Gson()

    fun saveAppInfo(info: AppInfoModel) {
        prefs.edit().putString("APP_INFO_MODEL", gson.toJson(info)).apply()
    }
}
