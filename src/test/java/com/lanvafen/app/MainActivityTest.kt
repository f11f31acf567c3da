/*
 * Drives MainActivity under Robolectric and checks its start URL, WebView settings, permission
 * request, intent-driven loads, and link routing in both the main view and popup windows. request
 * builds a stub WebResourceRequest so shouldOverrideUrlLoading can be called directly, and
 * followInPopup repeats the window handshake a page would trigger before routing a link through
 * the popup's client. Outcomes come from Robolectric shadows: the last URL a WebView loaded, the
 * next started activity and the latest toast.
 */
package com.lanvafen.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * MainActivity's clients read only getUrl; the other members return fixed values.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Starts the app with notifications already allowed, so that it asks for nothing. */
    private fun launch(): MainActivity {
        // The grant must precede buildActivity, because onCreate performs the permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Opens a window the way a page does, then follows a link in it. */
    private fun followInPopup(activity: MainActivity, url: String) {
        // WebViewTransport is an inner class, so it is created from the activity's WebView;
        // onCreateWindow fills in its webView.
        val transport = activity.webView.WebViewTransport()
        // The main-looper handler gives sendToTarget inside onCreateWindow a target to post to.
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(shadowOf(activity.webView).webChromeClient.onCreateWindow(activity.webView, false, true, message))
        val popup = transport.webView
        // true means the popup's client cancels the load in the popup, for trusted and untrusted
        // links alike.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request(url)))
    }

    @Test
    fun launchShowsThePortalAndAsksForNotifications() {
        // No permission is granted here, so the activity is expected to request it; since it asks
        // only on API 33 and up, this test depends on Robolectric running at that level or higher.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // Without intent data the activity loads the launch_url resource, expected to be the
        // portal root.
        assertEquals("https://portal.example/", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.webView.settings.supportMultipleWindows())
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun notificationIntentOpensItsPageAtStartAndWhenOnTop() {
        val start = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/t/1"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        assertEquals("https://portal.example/t/1", shadowOf(controller.get().webView).lastLoadedUrl)

        // newIntent delivers to onNewIntent on the same instance, so the existing WebView loads
        // the second page.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/t/2")))
        assertEquals("https://portal.example/t/2", shadowOf(controller.get().webView).lastLoadedUrl)
    }

    @Test
    fun popupLoadsTrustedUrlsInTheMainViewAndSendsOthersOut() {
        val activity = launch()

        followInPopup(activity, "https://forum.portal.example/p/3")
        // A trusted link from a popup is expected to load in the main view, with no external
        // activity started.
        assertEquals("https://forum.portal.example/p/3", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        followInPopup(activity, "https://other.example/")
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://other.example/", sent.dataString)
        // An untrusted link leaves the main view on its previous page.
        assertEquals("https://forum.portal.example/p/3", shadowOf(activity.webView).lastLoadedUrl)

        // With activities checked and none registered, no app can take the link.
        shadowOf(activity.application).checkActivities(true)
        followInPopup(activity, "https://other.example/")
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mainViewKeepsOnlyHttpsPortalLinks() {
        val activity = launch()
        val client = shadowOf(activity.webView).webViewClient

        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://portal.example/a")))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://m.portal.example/")))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // Rejected in turn: plain http, a host missing the dot before the portal suffix, and a
        // host that only starts with the portal name.
        for (url in listOf("http://portal.example/", "https://evilportal.example/", "https://portal.example.evil.test/")) {
            assertTrue(url, client.shouldOverrideUrlLoading(activity.webView, request(url)))
            assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        }
    }
}
