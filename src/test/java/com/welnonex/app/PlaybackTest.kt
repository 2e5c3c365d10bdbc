/*
 * Checks the playback path end to end: metadata answers from the page drive WebPlaybackService,
 * whose foreground notification and media session mirror the page, and whose controls turn back
 * into scripts evaluated on the page. playingApp finishes the page load and answers the newest
 * metadata poll as playing at 10 s, after which startPlaybackService builds the service from the
 * intent the app last started. scriptsAfter clears the recorded evaluations, runs an action and
 * idles, so it returns only the scripts that action caused. elapse moves the looper clock forward
 * so that a fresh poll exists to be answered.
 */
package com.welnonex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.PlaybackState
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val metadataScript = WebPlaybackBridge.metadataScript

    private fun playingApp(artworkUrl: String = ""): MainActivity {
        val activity = startApp().get()
        activity.loadPage()
        activity.page.answer(metadataScript, pageState(playing = true, positionMs = 10_000, artworkUrl = artworkUrl))
        return activity
    }

    private fun scriptsAfter(activity: MainActivity, action: () -> Unit): List<String> {
        activity.page.evaluations.clear()
        action()
        idleMain()
        return activity.page.evaluations.map { it.script }
    }

    @Test
    fun pagePlaybackIsMirroredIntoTheNotificationAndMediaSession() {
        val activity = playingApp()
        val service = startPlaybackService().get()

        val notification = service.notification!!
        assertEquals("Low Tide", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Sine Quartet", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Tones", notification.extras.getString(Notification.EXTRA_SUB_TEXT))
        // The labels follow the snapshot: playing shows Pause, and repeat mode all is shown as
        // Repeat all.
        assertEquals(listOf("Previous", "Pause", "Next", "Like", "Repeat all"), notification.actions.map { it.title })
        val session = RecordingMediaSession.latest!!
        assertEquals("Low Tide", session.lastMetadata!!.getString(MediaMetadata.METADATA_KEY_TITLE))
        assertEquals("Sine Quartet", session.lastMetadata!!.getString(MediaMetadata.METADATA_KEY_ARTIST))
        assertEquals("Tones", session.lastMetadata!!.getString(MediaMetadata.METADATA_KEY_ALBUM))
        assertEquals(PlaybackState.STATE_PLAYING, session.lastState!!.state)

        val host = shadowOf(app as android.app.Application)
        // Moving from 10 s to 13 s while playing stays under the 15 s sync threshold, so no new
        // service start is sent.
        elapse(1500)
        activity.page.answer(metadataScript, pageState(playing = true, positionMs = 13_000))
        assertNull(host.nextStartedService)

        elapse(1500)
        // Losing media while not playing stops the service.
        activity.page.answer(metadataScript, pageState(playing = false, hasMedia = false))
        assertEquals(WebPlaybackService::class.java.name, host.nextStoppedService.component!!.className)
    }

    @Test
    fun notificationAndMediaSessionControlsReachThePage() {
        val activity = playingApp()
        val controller = startPlaybackService()
        // The action's PendingIntent holds the intent the service would receive, and the test
        // delivers that intent directly.
        val next = controller.get().notification!!.actions.first { it.title == "Next" }.actionIntent

        assertTrue(WebPlaybackBridge.commandScript("next") in scriptsAfter(activity) {
            controller.deliver(shadowOf(next).savedIntent)
        })
        // Seek positions pass through unchanged, here 90 500 ms from the media session callback.
        assertTrue(WebPlaybackBridge.commandScript("seek_to", 90_500) in scriptsAfter(activity) {
            RecordingMediaSession.latest!!.lastCallback!!.onSeekTo(90_500)
        })
        assertEquals(emptyList<String>(), scriptsAfter(activity) {
            // A command intent with no command extra is ignored, so no script at all is evaluated.
            controller.deliver(Intent(app, WebPlaybackService::class.java).setAction(WebPlaybackBridge.ACTION_PLAYBACK_COMMAND))
        })
    }

    @Test
    fun dismissingTheNotificationStopsThePageAndRemovesIt() {
        val activity = playingApp()
        val controller = startPlaybackService()
        // The delete intent is the one sent when the user swipes the notification away.
        val dismiss = controller.get().notification!!.deleteIntent

        assertTrue(WebPlaybackBridge.commandScript("stop") in scriptsAfter(activity) {
            controller.deliver(shadowOf(dismiss).savedIntent)
        })
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun artworkFromDataUrlsAndPagePathsBecomesTheLargeIcon() {
        // The data URL artwork is decoded by the app; awaitMain is needed because the large icon
        // is set from work on other threads.
        val activity = playingApp(artworkUrl = "data:image/png;base64,$PNG_BASE64")
        val fromData = startPlaybackService().get()
        awaitMain { fromData.notification?.getLargeIcon() != null }

        val referers = mutableListOf<String?>()
        // A local HTTP server on a free port serves the cover and records the Referer header of
        // each request.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/covers/5.png") { exchange ->
            referers += exchange.requestHeaders.getFirst("Referer")
            val png = java.util.Base64.getDecoder().decode(PNG_BASE64)
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            val pageUrl = "http://127.0.0.1:${server.address.port}/album/5"
            elapse(1500)
            // The relative artwork path resolves against the page's source URL, so ../covers/5.png
            // from /album/5 fetches /covers/5.png.
            activity.page.answer(metadataScript, pageState(playing = true, artworkUrl = "../covers/5.png", sourceUrl = pageUrl))
            val fromPath = startPlaybackService().get()
            awaitMain { fromPath.notification?.getLargeIcon() != null }
            // Exactly one fetch was made, and it sent the page URL as Referer.
            assertEquals(listOf(pageUrl), referers)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun pollerFollowsForegroundPlayingAndIdleCadence() {
        val controller = startApp()
        val page = controller.get().page
        // Lets 10 s pass so the earlier cadence settles, then returns only the gaps between
        // metadata polls within the next ms.
        fun gapsOver(ms: Long): List<Long> {
            elapse(10_000)
            page.evaluations.clear()
            elapse(ms)
            return page.timesOf(metadataScript).zipWithNext { a, b -> b - a }
        }

        // In the foreground and not yet playing, polls come every 1.5 s, so 6 s gives three gaps.
        assertEquals(listOf(1500L, 1500L, 1500L), gapsOver(6000))
        page.answer(metadataScript, pageState(playing = true))
        controller.pause()
        // Playing with the activity paused, polls come every 6 s, so 18 s gives two gaps.
        assertEquals(listOf(6000L, 6000L), gapsOver(18_000))
        page.answer(metadataScript, pageState(playing = false))
        // Not playing while in the background slows polling to 10 s.
        assertEquals(listOf(10_000L, 10_000L), gapsOver(30_000))
    }

    companion object {
        /** A 1x1 PNG image. */
        const val PNG_BASE64 =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="
    }
}
