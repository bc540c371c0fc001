package app.vod.ui

import android.webkit.WebChromeClient
import android.webkit.WebView

/** Shows the page's load progress in the fragment's progress bar. */
class WebChromeHelper(private val fragment: WebPlayerFragment) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        fragment.progressBar.progress = newProgress
    }
}
