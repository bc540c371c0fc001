package com.example.unitv.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.startup.ChangePlaylistValidator
import com.example.unitv.R
import com.example.unitv.utils.TrialRegistrar
import com.example.unitv.utils.TrialRegistrationCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// -----------------------------------------------------------------------
// LoginActivity — Login manual (servidor, usuário, senha) e teste grátis
// -----------------------------------------------------------------------
open class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val edtServer = findViewById<EditText>(R.id.edt_server)
        val edtUser = findViewById<EditText>(R.id.edt_username)
        val edtPassword = findViewById<EditText>(R.id.edt_password)

        // Os campos começam com o último login salvo
        val prefs = getSharedPreferences("UnitVPrefs", MODE_PRIVATE)
        edtServer.setText(prefs.getString("baseUrl", ""))
        edtUser.setText(prefs.getString("username", ""))
        edtPassword.setText(prefs.getString("password", ""))

        findViewById<Button>(R.id.btn_entrar).setOnClickListener {
            val server = edtServer.text.toString().trim()
            val user = edtUser.text.toString().trim()
            val password = edtPassword.text.toString().trim()
            if (server.isEmpty() || user.isEmpty() || password.isEmpty()) {
                showMessage("Preencha servidor, usuário e senha.")
                return@setOnClickListener
            }
            lifecycleScope.launch {
                val ok = withContext(Dispatchers.IO) {
                    ChangePlaylistValidator(server, user, password, this@LoginActivity).execute()
                }
                if (ok) {
                    // Vai direto para a home (o mesmo extra da intro), sem passar pela rota de novo
                    startActivity(
                        Intent(this@LoginActivity, MainActivity::class.java)
                            .putExtra(MainActivity.EXTRA_OPEN_HOME, true)
                    )
                    finish()
                } else {
                    showMessage("Falha ao autenticar. Verifique servidor, usuário e senha.")
                }
            }
        }

        findViewById<Button>(R.id.btn_trial).setOnClickListener {
            lifecycleScope.launch {
                val ok = withContext(Dispatchers.IO) {
                    TrialRegistrationCheck(this@LoginActivity).check() &&
                        TrialRegistrar(this@LoginActivity).register()
                }
                showMessage(
                    if (ok) "Teste grátis ativado para este dispositivo."
                    else "Teste grátis recusado: este dispositivo já foi registrado."
                )
            }
        }
    }

    private fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
