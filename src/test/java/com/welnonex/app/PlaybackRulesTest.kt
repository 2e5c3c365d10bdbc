/*
 * Checks PlaybackSnapshot and WebPlaybackBridge rules that need no running page: when a new
 * snapshot drifts enough to resync, how a WebView result string is parsed, when an intent gives no
 * snapshot and which script each command maps to.
 */
package com.welnonex.app

import android.content.Intent
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    private fun snapshot(playing: Boolean, positionMs: Long) =
        PlaybackSnapshot(true, playing, false, "off", "Low Tide", "Sine Quartet", "Tones", "", 180_000, positionMs, "https://localhost/")

    @Test
    fun playingPositionDriftSyncsFromFifteenSecondsAndPausedFromAnyChange() {
        // While playing, a drift of 10 000 ms (20 000 against 10 000) stays under the threshold
        // and 15 000 ms triggers, while paused even 500 ms does.
        assertFalse(snapshot(true, 20_000).shouldSyncAgainst(snapshot(true, 10_000)))
        assertTrue(snapshot(true, 25_000).shouldSyncAgainst(snapshot(true, 10_000)))
        assertTrue(snapshot(false, 10_500).shouldSyncAgainst(snapshot(false, 10_000)))
        assertFalse(snapshot(false, 10_000).shouldSyncAgainst(snapshot(false, 10_000)))
    }

    @Test
    fun webViewResultsParseFromEncodedOrPlainJsonAndRejectTheRest() {
        val encoded = PlaybackSnapshot.fromWebViewResult(pageState(playing = true, positionMs = 4_000))!!
        assertTrue(encoded.isPlaying)
        assertEquals(4_000L, encoded.positionMs)
        assertEquals("Low Tide", PlaybackSnapshot.fromWebViewResult("""{"title":"Low Tide"}""")!!.title)
        // Blank text and the JSON literal null give no snapshot, but malformed JSON throws instead
        // of returning null.
        assertNull(PlaybackSnapshot.fromWebViewResult(" "))
        assertNull(PlaybackSnapshot.fromWebViewResult("null"))
        assertThrows(JSONException::class.java) { PlaybackSnapshot.fromWebViewResult("{title:") }
    }

    @Test
    fun intentWithoutHasMediaHoldsNoSnapshot() {
        assertNull(PlaybackSnapshot.fromIntent(Intent().putExtra("extra_title", "Low Tide")))
    }

    @Test
    fun unknownCommandsOnlyReadStateAndSeekWithoutPositionGoesToTheStart() {
        assertEquals(WebPlaybackBridge.metadataScript, WebPlaybackBridge.commandScript("shuffle"))
        val seek = WebPlaybackBridge.commandScript(WebPlaybackBridge.COMMAND_SEEK_TO)
        // Seeking without a position builds exactly the script for seeking to 0.
        assertTrue(seek.contains("const targetPositionMs = 0;"))
        assertEquals(WebPlaybackBridge.commandScript(WebPlaybackBridge.COMMAND_SEEK_TO, 0L), seek)
    }
}
