package com.example.unitv.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.unitv.R
import com.example.unitv.models.UserInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// -----------------------------------------------------------------------
// IntroActivity — Mostra o usuário (nome e vencimento) e abre a home
// -----------------------------------------------------------------------
class IntroActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        @Suppress("DEPRECATION")
        val user = intent.getSerializableExtra("USER_INFO") as? UserInfo
        findViewById<TextView>(R.id.txt_intro_name).text = "Bem-vindo, ${user?.username.orEmpty()}"
        // exp_date vem em segundos
        val expiry = user?.exp_date?.takeIf { it > 0L }?.let {
            SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(it * 1000))
        } ?: "-"
        findViewById<TextView>(R.id.txt_intro_expiry).text = "Vencimento: $expiry"

        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(
                Intent(this, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_HOME, true)
            )
            finish()
        }, 2000L)
    }
}
