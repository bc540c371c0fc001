package com.example.unitv.activities

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.startup.SplashLoader
import app.startup.SplashNavigationRunnable
import com.bumptech.glide.Glide
import device.DeviceMac
import com.example.unitv.R
import device.DeviceInfoProvider
import java.util.Locale
import kotlinx.coroutines.launch

// -----------------------------------------------------------------------
// SplashActivity — Tela inicial com logo animado
// -----------------------------------------------------------------------
class SplashActivity : AppCompatActivity() {

    lateinit var sharedPreferences: SharedPreferences
    lateinit var prefPanel: DeviceInfoProvider
    lateinit var encodedDeviceId: String

    // Detecta Fire TV (Amazon / modelos "AFT") ou modo de UI de televisão
    fun isTvDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
        try {
            val isAmazon = manufacturer.contains("amazon") || Build.MODEL.contains("AFT")
            val uiModeType = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
            if (isAmazon || uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    fun navigateNext() {
        // Posted to the main looper after 1200 ms, so the splash stays up at least that long after
        // this call.
        Handler(Looper.getMainLooper()).postDelayed(SplashNavigationRunnable(this, 0), 1200L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_splash)

        // Exibir logo e iniciar animação
        val ivLogo = findViewById<ImageView>(R.id.iv_splash_logo)
        Glide.with(this)
            .asGif()
            .load(R.drawable.loader_gif)
            .into(ivLogo)

        // Inicializar SharedPreferences e informações do dispositivo
        sharedPreferences = getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE)
        prefPanel = DeviceInfoProvider(this)

        // Identificador do dispositivo (MAC em hex) codificado em Base64
        val deviceMacHex12 = DeviceMac.hex(this).trim()
        // Trimmed and Base64-encoded as UTF-8 with NO_WRAP, so the string never contains line
        // breaks.
        encodedDeviceId =
            Base64.encodeToString(
                deviceMacHex12.toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP
            )

        // sharedPreferences, prefPanel and encodedDeviceId are lateinit and must be set before the
        // loader starts. The loader runs in lifecycleScope, so it is cancelled with the activity.
        lifecycleScope.launch(block = SplashLoader(this@SplashActivity))
    }
}
