/*
 * Checks deep links: a VIEW intent for the site's host, with or without www, loads the same path
 * and query on the bridge's local origin, both at launch and when delivered later as a new intent.
 */
package com.welnonex.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SiteLinkTest {
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, MainActivity::class.java)

    @Test
    fun siteLinksOpenOnTheBridgeOriginAndOtherHostsOpenNothing() {
        val controller = startApp(link("https://app-site.example/album/5?y=2"))
        val page = controller.get().page
        assertEquals("https://localhost/album/5?y=2", page.lastLoadedUrl)

        controller.newIntent(link("https://www.app-site.example/artist/3?tab=top"))
        assertEquals("https://localhost/artist/3?tab=top", page.lastLoadedUrl)

        // A foreign host loads nothing, so the last loaded URL stays unchanged.
        controller.newIntent(link("https://elsewhere.example/artist/4"))
        assertEquals("https://localhost/artist/3?tab=top", page.lastLoadedUrl)
    }
}
