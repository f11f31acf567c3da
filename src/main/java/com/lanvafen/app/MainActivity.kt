/*
 * Hosts the portal in one WebView with JavaScript and multiple windows enabled, loading the page
 * named by the launching intent's data or else the launch_url resource. The main view's client
 * asks isTrustedUrl about each navigation: https links on the host_name host or its subdomains
 * load in place, and anything else goes to openExternal as an ACTION_VIEW intent. Windows that a
 * page opens get a fresh WebView driven by PopupWebViewClient, which is given this activity.
 * onNewIntent reuses the same webView, so it relies on onCreate having set it.
 */
package com.lanvafen.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

class MainActivity : Activity() {

    /**
     * lateinit, so reading it before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Without this, WebView never calls onCreateWindow below for pages that open new windows.
        webView.settings.setSupportMultipleWindows(true)
        // Portal links stay in the WebView; every other link goes to another app, as in popups.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Returning false lets the WebView load the URL itself; returning true cancels the
                // load.
                if (isTrustedUrl(url)) return false
                openExternal(url)
                return true
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                val popup = WebView(this@MainActivity)
                popup.webViewClient = PopupWebViewClient(popup, this@MainActivity)
                (resultMsg.obj as WebView.WebViewTransport).webView = popup
                resultMsg.sendToTarget()
                return true
            }
        }
        setContentView(webView)
        // A tapped notification starts the activity with the page to open as its data.
        webView.loadUrl(intent.dataString ?: getString(R.string.launch_url))

        // The messaging service shows nothing until this permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only intents carrying data replace the page, and getIntent() still returns the original
        // intent because setIntent is not called.
        intent.dataString?.let { webView.loadUrl(it) }
    }

    /**
     * Accepts https URLs on the portal host and its subdomains, as the messaging service does.
     */
    fun isTrustedUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host.orEmpty()
        val siteHost = getString(R.string.host_name)
        // The suffix check needs the leading dot, so m.portal.example passes while
        // evilportal.example and portal.example.evil.test fail.
        return uri.scheme == "https" && (host == siteHost || host.endsWith(".$siteHost"))
    }

    fun openExternal(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // Thrown when no installed app handles ACTION_VIEW for this URI; the toast replaces a
            // crash.
            Toast.makeText(this, R.string.no_app_found, Toast.LENGTH_SHORT).show()
        }
    }
}
