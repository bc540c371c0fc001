package com.example.unitv.utils

import android.content.Context

/** The user's settings in "UnitVPrefs": layoutPrincipal picks the login screen (1 Native, 2 UniTV, else Login). */
class SettingsManager(context: Context) {
    private val prefs = context.getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE)

    var layoutPrincipal: Int
        get() = prefs.getInt("layout_principal", 0)
        set(value) = prefs.edit().putInt("layout_principal", value).apply()
}
