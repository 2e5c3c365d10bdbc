/*
 * Starts the app from its launcher intent under Robolectric and checks the WebView setup that the
 * other tests rely on: JavaScript, the user agent suffix, the four page-facing interfaces, a
 * download listener and a first metadata poll.
 */
package com.welnonex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherIntentStartsTheAppWithItsBridgeWebViewSetUp() {
        assertEquals(MainActivity::class.java.name, launcherIntent().component!!.className)
        val activity = startApp().get()
        val webView = activity.bridge.webView

        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith("WelnoNexAndroid/4.0"))
        listOf("WelnoNexAuth", "WelnoNexExternal", "WelnoNexSystemUi", "WelnoNexDownloads").forEach {
            assertNotNull(it, activity.page.getJavascriptInterface(it))
        }
        assertNotNull(activity.page.downloadListener)
        // A non-empty list of times means startup evaluated the metadata script at least once.
        assertTrue(activity.page.timesOf(WebPlaybackBridge.metadataScript).isNotEmpty())
    }
}
