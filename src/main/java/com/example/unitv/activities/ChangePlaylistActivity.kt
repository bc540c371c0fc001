package com.example.unitv.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.PlaylistAdapter
import app.startup.ChangePlaylistValidator
import app.startup.PlaylistCredentials
import app.startup.RegisterCallback
import app.startup.StartupBlock
import app.vod.ui.WebPlayerFragment
import device.DeviceMac
import com.example.unitv.R
import com.example.unitv.models.AppInfoModel
import com.example.unitv.utils.AppInfoFetcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import device.DeviceInfoProvider
import java.net.URI

/**
 * ChangePlaylistActivity.kt
 *
 * Activity responsável por:
 * - Registrar o dispositivo (por MAC gerado por DeviceMac + Base64).
 * - Exibir informações do app (mac, device_key, notas, QR, etc).
 * - Listar playlists (result[]) e permitir escolher uma para entrar no app (MainActivity).
 * - Se não houver playlist (result vazio), mostrar uma mensagem + manter QR visível.
 *
 * Observação:
 * - A tela define a "posição da playlist" com base na ordem recebida do servidor (result[]),
 *   salva em SharedPreferences na chave "playlist_position".
 */
@SuppressLint("SetJavaScriptEnabled")
class ChangePlaylistActivity : AppCompatActivity() {

    companion object {
        const val POSICAO_PADRAO = 0
    }

    // Preferências
    private lateinit var prefPanel: DeviceInfoProvider

    private lateinit var recyclerPlaylist: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var txtMac: TextView
    private lateinit var txtKey: TextView
    private lateinit var txtVersion: TextView
    private lateinit var notiTitle: TextView
    private lateinit var notiContent: TextView
    private lateinit var strLink: TextView
    private lateinit var btnPay: Button
    private lateinit var btnWebsite: Button
    private lateinit var btnLogin: Button
    private lateinit var btnWhatsapp: Button
    private lateinit var qrWebView: WebView
    private lateinit var webLogo: WebView

    // Referência para cancelar tarefas quando a tela for fechada
    private var job: Job? = null

    // Adapter da lista (result[] do servidor)
    private var playlistAdapter: PlaylistAdapter? = null

    // MAC do dispositivo (DeviceMac) em Base64
    private lateinit var deviceIdBase64: String

    // Cache do último AppInfoModel recebido (para buscar playlist por posição)
    var appInfo: AppInfoModel? = null

    // Resumo para detectar mudanças
    var appInfoSummary: String = ""
    // Evita recarregar o WebView quando a URL do QR não mudou
    private var lastQrUrl: String = ""

    /**
     * Responsável por registrar o dispositivo usando o MAC gerado.
     * firstTime=true mostra o loading antes do registro.
     */
    suspend fun registerDevice(firstTime: Boolean) {
        // Only the first registration shows the loading indicator; the refresh button passes
        // false.
        if (firstTime) {
            withContext(Dispatchers.Main) {
                setLoading(true)
            }
        }
        val jsonMediaType = AppInfoFetcher.JSON_MEDIA_TYPE
        val mac = deviceIdBase64
        // Detectar tipo de dispositivo
        val deviceType = try {
            val manufacturer = Build.MANUFACTURER.lowercase()
            // A device counts as "tv" when its manufacturer contains "amazon", its model contains
            // "AFT", or the UI mode is television. Any exception here falls back to "mobile".
            val isAmazonDevice = manufacturer.contains("amazon") || Build.MODEL.contains("AFT")
            val uiMode = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK
            val isTvByUiMode = uiMode == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
            if (isAmazonDevice || isTvByUiMode) "tv" else "mobile"
        } catch (_: Exception) {
            "mobile"
        }

        AppInfoFetcher.fetchAppInfo(
            context = this,
            appDeviceIdBase64 = mac,
            deviceType = deviceType,
            callback = RegisterCallback(firstTime, this)
        )
    }

    /**
     * Valida as credenciais da playlist escolhida, salva sua posição e abre o MainActivity.
     */
    private suspend fun activatePlaylist(item: AppInfoModel.UrlModel) {
        val urlRaw = try { item.url } catch (_: Exception) { "" }

        if (urlRaw.isNullOrBlank()) {
            runOnUiThread { showMessage("URL vazia.") }
            return
        }

        // Tenta extrair credenciais para login de reproducao.
        val credenciais = try {
            run {
                val uri = URI(urlRaw.trim())
                // A URL without a host yields no credentials, which leads to the "Playlist
                // inválida" message.
                val host = uri.host ?: return@run null
                val base = buildString {
                    append(uri.scheme ?: "http")
                    append("://")
                    append(host)
                    val port = uri.port
                    if (port != -1) append(":").append(port)
                    append("/")
                }
                val query = uri.query ?: return@run null
                val params = query.split("&")
                    .mapNotNull { pair ->
                        val i = pair.indexOf("=")
                        // Pairs without "=" or with an empty key are dropped. Values are not
                        // URL-decoded, and on a duplicate key toMap keeps the last value.
                        if (i <= 0) null else pair.substring(0, i) to pair.substring(i + 1)
                    }
                    .toMap()

                val user = (params["username"] ?: "").trim()
                val pass = (params["password"] ?: "").trim()
                // Both username and password must be non-blank; otherwise the playlist is treated
                // as invalid and the user is sent to manual login.
                if (user.isBlank() || pass.isBlank()) return@run null

                PlaylistCredentials(
                    baseUrl = base,
                    username = user,
                    password = pass
                )
            }
        } catch (_: Exception) {
            null
        }

        if (credenciais == null) {
            runOnUiThread { showMessage("Playlist inválida. Use login manual.") }
            return
        }

        setLoading(true)
        val loginOk = withContext(Dispatchers.IO) {
            ChangePlaylistValidator(
                baseUrl = credenciais.baseUrl,
                username = credenciais.username,
                password = credenciais.password,
                context = this@ChangePlaylistActivity
            ).execute()
        }
        // Loading is turned off whatever the validator's result, so the buttons are re-enabled on
        // failure too.
        setLoading(false)

        if (loginOk) {
            // Salva a posição correspondente dentro do result[]
            try {
                // The saved position is the index within the cached appInfo.result, matched by id.
                // If appInfo is null or the id is absent, the result is -1 and the previously
                // stored "playlist_position" is left untouched.
                val indexDaPlaylist = appInfo?.result
                    ?.indexOfFirst { it.id == item.id }
                    ?: -1

                if (indexDaPlaylist >= 0) {
                    prefPanel.prefs.edit().putInt("playlist_position", indexDaPlaylist).apply()
                }
            } catch (_: Exception) { /* não bloquear entrada se der erro ao salvar */ }

            // Abrir MainActivity
            val intent = Intent(this@ChangePlaylistActivity, MainActivity::class.java)
            // Clearing the task means Back from MainActivity does not return to this screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        } else {
            runOnUiThread {
                showMessage("Falha ao autenticar lista de reproducao, Consulte seu suporte.")
            }
        }
    }

    /**
     * Monta um "resumo" simples do AppInfo para detectar quando o conteúdo mudou.
     */
    fun buildAppInfoSummary(info: AppInfoModel): String {
        val mac = try { info.mac_address ?: "" } catch (_: Exception) { "" }
        val key = try { info.device_key ?: "" } catch (_: Exception) { "" }
        val expired = try { info.expiredDate ?: "" } catch (_: Exception) { "" }
        val noteTitle = try { info.note_title ?: "" } catch (_: Exception) { "" }
        val noteContent = try { info.note_content ?: "" } catch (_: Exception) { "" }
        val qrUrl = try { info.qr_url_short ?: "" } catch (_: Exception) { "" }
        val results = try { info.result } catch (_: Exception) { emptyList<AppInfoModel.UrlModel>() }
        // Identificadores das playlists separados por vírgula.
        val resultIds = try {
            // Ids are kept in server order, so reordering the playlists alone changes the summary.
            results.joinToString(",") { it.id.toString() }
        } catch (_: Exception) { "" }
        val totalResults = try { results.size } catch (_: Exception) { 0 }
        // Fields are joined by "|" in a fixed order; for example "mac|key|exp|t|c|qr|2|7,9". A
        // null field and an empty field produce the same text.
        return buildString {
            append(mac).append("|")
            append(key).append("|")
            append(expired).append("|")
            append(noteTitle).append("|")
            append(noteContent).append("|")
            append(qrUrl).append("|")
            append(totalResults)
            append("|").append(resultIds)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_change_playlist)

        prefPanel = DeviceInfoProvider(this)

        recyclerPlaylist = findViewById(R.id.recyclerPlaylist)
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)

        txtMac = findViewById(R.id.txt_mac)
        txtKey = findViewById(R.id.txt_key)
        txtVersion = findViewById(R.id.txt_versao)
        notiTitle = findViewById(R.id.noti_title)
        notiContent = findViewById(R.id.noti_content)

        strLink = findViewById(R.id.str_link)

        btnPay = findViewById(R.id.btn_pay)
        btnWebsite = findViewById(R.id.btn_website)

        //Botao para Acesso Manual
        btnLogin = findViewById<Button>(R.id.btn_login)

        //Botao para Whatsapp
        btnWhatsapp = findViewById<Button>(R.id.btn_whatsapp)

        qrWebView = findViewById(R.id.qrWebView)
        webLogo = findViewById(R.id.webLogo)

        qrWebView.settings.javaScriptEnabled = true
        webLogo.settings.javaScriptEnabled = true

        recyclerPlaylist.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        playlistAdapter = PlaylistAdapter { item ->
            // Clique em uma playlist ativa.
            lifecycleScope.launch { activatePlaylist(item) }
        }
        recyclerPlaylist.adapter = playlistAdapter

        txtVersion.text = ""

        // Gera o MAC (DeviceMac + Base64) e apresenta.
        deviceIdBase64 = Base64.encodeToString(DeviceMac.hex(this).trim().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        txtMac.text = DeviceMac.formatted(this)


        // Carrega AppInfo salvo e pre-preenche a tela para nao exibir estado vazio.
        val savedAppInfo = try {
            // A missing, blank or unparseable saved JSON is treated as no saved AppInfo.
            val json = prefPanel.prefs.getString("APP_INFO_MODEL", "") ?: ""
            if (json.isBlank()) null else prefPanel.gson.fromJson(json, AppInfoModel::class.java)
        } catch (_: Exception) {
            null
        }
        if (savedAppInfo != null) {
            appInfo = savedAppInfo
            appInfoSummary = buildAppInfoSummary(savedAppInfo)
            showAppInfo(savedAppInfo)
        } else {
            showMessage("Sem AppInfo salvo. Ative pelo MAC ou faça login manual.")
        }

        // Botões
        btnPay.visibility = View.GONE
        btnPay.text = "Atualizar"
        btnPay.setOnClickListener {
            // Atualiza o AppInfo (rede fora da thread principal, como o StartupBlock).
            lifecycleScope.launch(Dispatchers.IO) {
                registerDevice(false)
            }
        }

        btnWebsite.visibility = View.VISIBLE
        btnWebsite.text = "Site"
        btnWebsite.setOnClickListener {
            // Abre a página web por cima da tela; voltar a fecha.
            supportFragmentManager.beginTransaction()
                .replace(R.id.web_container, WebPlayerFragment())
                .addToBackStack(null)
                .commit()
        }

        //Botao para Acesso Manual
        try {
            btnLogin.visibility = View.VISIBLE
            btnLogin.setOnClickListener {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
        } catch (e: Exception) {
            Log.e("ChangeActivity", "Botão de login não encontrado no XML: ${e.message}")
        }

        //Botao para Whatsapp
        try {
            btnWhatsapp.visibility = View.VISIBLE
            btnWhatsapp.setOnClickListener {
                val numero = "5500000000000"
                val mensagem = "Olá, poderia me ajudar com a ativação?"

                try {
                    // The message is encoded so spaces and accents survive in the query string. If
                    // no app handles the intent, startActivity throws and a toast is shown
                    // instead.
                    val url = "https://api.whatsapp.com/send?phone=$numero&text=" + Uri.encode(mensagem)
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        data = url.toUri()
                    }
                    startActivity(intent)
                } catch (_: Exception) {
                    Toast.makeText(this@ChangePlaylistActivity, "WhatsApp não instalado", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Log.e("ChangeActivity", "Botão de Whatsapp não encontrado no XML: ${e.message}")
        }

        // Any earlier startup job is cancelled before a new one starts. StartupBlock runs off the
        // main thread.
        job?.cancel()
        job = lifecycleScope.launch(Dispatchers.IO) {
            StartupBlock(this@ChangePlaylistActivity).invoke()
        }
    }

    override fun onDestroy() {
        // Cancelling here stops StartupBlock from outliving the activity.
        job?.cancel()
        job = null
        super.onDestroy()
    }

    /**
     * Exibe AppInfo na tela (mac, device_key, notas, QR).
     * Mantém o QR visível e só dispara loadUrl quando o link muda.
     */
    fun showAppInfo(info: AppInfoModel) {
        val mac = try { info.mac_address } catch (_: Exception) { null }
        val key = try { info.device_key } catch (_: Exception) { null }
        // When the server sends no MAC, the locally produced DeviceMac.formatted value is shown instead.
        txtMac.text = mac ?: DeviceMac.formatted(this)
        txtKey.text = key ?: ""

        notiTitle.text = try { info.note_title ?: "" } catch (_: Exception) { "" }
        notiContent.text = try { info.note_content ?: "" } catch (_: Exception) { "" }

        // QR: sempre mostra WebView e evita recarregar se a URL nao mudou.
        val qrUrl = try { info.qr_url_short ?: "" } catch (_: Exception) { "" }
        strLink.text = qrUrl

        // Only http and https URLs are loaded into the QR WebView; any other value is shown as
        // text only.
        if (qrUrl.isNotBlank() && (qrUrl.startsWith("http://") || qrUrl.startsWith("https://"))) {
            qrWebView.visibility = View.VISIBLE
            if (qrUrl != lastQrUrl) {
                // lastQrUrl is updated before loadUrl, so a load that throws is not retried for
                // the same URL.
                lastQrUrl = qrUrl
                try {
                    qrWebView.loadUrl(qrUrl)
                } catch (_: Exception) {
                    // Se o WebView falhar, manter a UI visivel evita tela em branco.
                }
            }
        } else {
            // QR sempre visivel, mesmo sem URL valida.
            qrWebView.visibility = View.VISIBLE
        }

        webLogo.visibility = View.GONE

        val results = try { info.result } catch (_: Exception) { emptyList<AppInfoModel.UrlModel>() }
        // An empty result clears the list and fills the notes only where they are still blank.
        if (results.isEmpty()) {
            // Usuario deve fazer login manual ou aguardar.
            showMessage("Ainda sem playlist para este MAC. Faça login manual ou aguarde.")
            playlistAdapter?.submitList(emptyList())
        } else {
            playlistAdapter?.submitList(results)
            // Mensagens padrao apenas se o AppInfo vier sem nota preenchida
            if (notiTitle.text.toString().isBlank()) notiTitle.text = "Ativado"
            if (notiContent.text.toString().isBlank()) notiContent.text = "Escolha uma playlist para entrar."
        }
    }

    /**
     * Exibe uma mensagem quando não há playlist disponível.
     */
    private fun showMessage(message: String) {
        // Mantem QR sempre visivel mesmo com erro ou sem resultado.
        // Nao sobrescrever notas ja carregadas (AppInfo atual tem prioridade).
        val currentTitle = notiTitle.text?.toString()?.trim() ?: ""
        val currentContent = notiContent.text?.toString()?.trim() ?: ""

        // Existing notes win: the message fills the content only when it is blank, and is shown
        // as a toast over filled notes. The playlist list is kept, so another one can be chosen.
        if (currentTitle.isBlank()) notiTitle.text = "Sem playlist"
        if (currentContent.isBlank()) notiContent.text = message
        else Toast.makeText(this, message, Toast.LENGTH_LONG).show()

        // Mantem QR visivel para o usuario conseguir seguir o fluxo manual.
        qrWebView.visibility = View.VISIBLE
        webLogo.visibility = View.GONE
    }

    // Loading (ProgressBar + disable dos itens interativos)
    fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE

        // Desabilita interações enquanto carrega
        val enabled = !loading
        recyclerPlaylist.isEnabled = enabled
        btnPay.isEnabled = enabled
        btnWebsite.isEnabled = enabled
        // These checks guard against setLoading running before onCreate has assigned the views.
        if (::btnLogin.isInitialized) btnLogin.isEnabled = enabled
        if (::btnWhatsapp.isInitialized) btnWhatsapp.isEnabled = enabled
    }
}
