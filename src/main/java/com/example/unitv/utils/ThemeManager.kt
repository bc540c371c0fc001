package com.example.unitv.utils

import android.content.Context
import android.content.SharedPreferences

/** Holds the home's theme choice: "current_theme_id" (1 V1, 2 V2, 3 V3) in "theme_prefs". */
class ThemeManager(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)
}
