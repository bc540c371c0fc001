/*
 * Hosts a WebView that opens a fixed address when the view is created and lets the user load any
 * typed address with a button. onCreateView binds the views, starts a GIF loader, sets up the
 * WebView, then posts a delayed main-thread task on the shared handler that hides the overlay and
 * reloads. onDestroyView clears that handler before tearing the WebView down, so the delayed task
 * cannot touch a destroyed view. Back presses are passed on to the next handler in the dispatcher.
 */
package app.vod.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import app.startup.QrPageClient
import com.bumptech.glide.Glide
import com.example.unitv.R
import com.example.unitv.utils.Constants

/**
 * Fragmento que carrega e exibe uma página web dentro de um WebView.
 */
class WebPlayerFragment : Fragment() {

    lateinit var webView: WebView
    lateinit var edtUrl: EditText
    lateinit var btnCarregar: Button
    lateinit var progressBar: ProgressBar
    lateinit var layoutContainer: LinearLayout
    lateinit var imgGifLoader: ImageView
    /**
     * Bound to the main looper so the delayed visibility changes and reload run on the UI thread;
     * onCreateView posts to it and onDestroyView empties it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * A getter, so Constants.url is called again on each read; it is read twice below, for the
     * text field and the first load.
     */
    val url get() = Constants.url("https://streaming-panel.example/api/webview.php")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to viewLifecycleOwner, so it is dropped with the view; turning itself off before
        // redispatching stops the same callback from catching the press again.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                isEnabled = false
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
        })
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_web_player, container, false)

        // Inicializa as views
        webView = root.findViewById(R.id.webView)
        edtUrl = root.findViewById(R.id.edtUrl)
        btnCarregar = root.findViewById(R.id.btnCarregar)
        progressBar = root.findViewById(R.id.progressBar)
        layoutContainer = root.findViewById(R.id.layoutContainer)

        // Carrega o GIF com Glide
        imgGifLoader = root.findViewById(R.id.imgGifLoader)
        Glide.with(this)
            .asGif()
            .load(R.drawable.loader)
            .into(imgGifLoader)

        // ===== Configura o WebView =====
        webView.settings.apply {
            // JavaScript is on, which is why onCreateView carries the SetJavaScriptEnabled
            // suppression.
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
            allowFileAccess = false
            javaScriptCanOpenWindowsAutomatically = false
        }

        // === Eventos de carregamento ===
        webView.webChromeClient = WebChromeHelper(this)
        webView.webViewClient = QrPageClient(this, 1)

        // === Ações do botão “Carregar” ===
        btnCarregar.setOnClickListener {
            // Trimmed first, so input made only of spaces takes the toast branch and loads
            // nothing.
            val target = edtUrl.text.toString().trim()
            if (target.isNotEmpty()) {
                webView.loadUrl(target)
            } else {
                Toast.makeText(requireContext(), "Digite uma URL válida.", Toast.LENGTH_SHORT).show()
            }
        }

        edtUrl.setText(url)
        webView.loadUrl(url)

        // After 3000 ms the loading overlay is hidden and the page is reloaded, whether or not the
        // first load has finished. onDestroyView removes it if the view goes first.
        handler.postDelayed({
            progressBar.visibility = View.GONE
            layoutContainer.visibility = View.GONE
            webView.reload()
        }, 3000)

        return root
    }

    override fun onDestroyView() {
        // A null token removes every pending callback and message on this handler, including the
        // 3000 ms reload task.
        handler.removeCallbacksAndMessages(null)
        try {
            // Loads a blank page and swaps in no-op clients before destroy, so no further page
            // events reach this fragment; any Throwable is swallowed so super.onDestroyView still
            // runs.
            webView.apply {
                stopLoading()
                loadUrl("about:blank")
                clearHistory()
                clearCache(false)
                removeAllViews()
                webChromeClient = object : WebChromeClient() {}
                webViewClient = object : WebViewClient() {}
                destroy()
            }
        } catch (_: Throwable) { }
        super.onDestroyView()
    }
}
