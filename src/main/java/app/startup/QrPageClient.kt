/*
 * The kind chooses the behaviour. Kind 0 keeps only the default WebViewClient handling, and the
 * one-argument constructor serves it by passing no fragment.
 */
package app.startup

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import app.vod.ui.WebPlayerFragment

/**
 * The page client of the app's WebViews: kind 0 the QR view (pages stay inside the view), kind 1
 * WebPlayerFragment, whose progress bar hides when a page has finished.
 */
class QrPageClient(
    private val fragment: WebPlayerFragment?,
    private val kind: Int,
) : WebViewClient() {

    constructor(kind: Int) : this(null, kind)

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        when (kind) {
            // With no fragment or no progress bar, this line does nothing.
            1 -> fragment?.progressBar?.visibility = View.GONE
        }
    }
}
