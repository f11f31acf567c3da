/*
 * Takes any navigation that starts inside a popup WebView and destroys the popup. The URL is then
 * loaded in the main WebView if isTrustedUrl accepts it, or passed to openExternal otherwise.
 */
package com.lanvafen.app

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class PopupWebViewClient(
    private val popup: WebView,
    private val activity: MainActivity
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        popup.destroy()
        if (activity.isTrustedUrl(url)) {
            activity.webView.loadUrl(url)
        } else {
            activity.openExternal(url)
        }
        return true
    }
}
