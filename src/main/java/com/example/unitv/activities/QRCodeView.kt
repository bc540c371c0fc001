/*
 * A WebView that shows the account activation QR code and starts loading it as soon as it is
 * constructed. All setup happens in the init block: touch, focus and accessibility are switched
 * off, the settings are fixed, the clients are attached and the page is requested. Creating the
 * view, for example from a layout, is therefore enough to start the request.
 */
package com.example.unitv.activities

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import app.startup.QrPageClient
import com.example.unitv.utils.Constants

// -----------------------------------------------------------------------
// QRCodeView — WebView que exibe o QR Code de ativação da conta.
// -----------------------------------------------------------------------
class QRCodeView(
    context: Context,
    attrs: AttributeSet?
) : WebView(context, attrs) {

    /**
     * This is a getter, not a stored value, so Constants.url runs again on each read. The log line
     * and loadUrl each read it once.
     */
    private val pageUrl get() = Constants.url("https://qr.example/api/qr.php")

    init {
        // Remover foco e interações
        isFocusable              = false
        isFocusableInTouchMode   = false
        isClickable              = false
        isLongClickable          = false
        isEnabled                = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

        settings.apply {
            javaScriptEnabled               = true
            domStorageEnabled               = true
            loadsImagesAutomatically        = true
            useWideViewPort                 = true
            loadWithOverviewMode            = true
            setSupportZoom(false)
            builtInZoomControls             = false
            displayZoomControls             = false
            // With no cache, every new instance fetches the page from the network again.
            cacheMode                       = WebSettings.LOAD_NO_CACHE
            mixedContentMode                = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            textZoom                        = 100
        }

        webChromeClient = WebChromeClient()
        webViewClient   = QrPageClient(0)

        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        Log.d("QRCodeView", "Carregando QR: $pageUrl")
        loadUrl(pageUrl)
    }
}
