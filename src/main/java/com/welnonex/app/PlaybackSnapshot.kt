/*
 * Holds one moment of media playback state as an immutable value. It is built either from a JSON
 * result string returned by a WebView script or from Intent extras, and it is written back into
 * Intents under the same private keys. shouldSyncAgainst compares a new snapshot with the previous
 * one, so callers can skip updates when nothing meaningful changed. putIntoIntent and fromIntent
 * round-trip through the shared EXTRA_ keys.
 */
package com.welnonex.app

import android.content.Intent
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.math.abs

data class PlaybackSnapshot(
    val hasMedia: Boolean,
    val isPlaying: Boolean,
    val isLiked: Boolean,
    val repeatMode: String,
    val title: String,
    val artist: String,
    val album: String,
    val artworkUrl: String,
    val durationMs: Long,
    val positionMs: Long,
    val sourceUrl: String
) {
    /**
     * Any change to a flag, text field or URL forces a sync; durationMs is never compared. While
     * playing, position drift below the threshold is ignored: 40_000 versus 52_000 differs by
     * 12_000, so that alone gives false. While paused, any position change syncs, so seeks made
     * while paused still go out.
     */
    fun shouldSyncAgainst(previous: PlaybackSnapshot?): Boolean {
        // With no earlier snapshot to compare against, the first one always syncs.
        if (previous == null) return true

        return hasMedia != previous.hasMedia ||
            isPlaying != previous.isPlaying ||
            isLiked != previous.isLiked ||
            repeatMode != previous.repeatMode ||
            title != previous.title ||
            artist != previous.artist ||
            album != previous.album ||
            artworkUrl != previous.artworkUrl ||
            sourceUrl != previous.sourceUrl ||
            (!isPlaying && positionMs != previous.positionMs) ||
            abs(positionMs - previous.positionMs) >= POSITION_SYNC_THRESHOLD_MS
    }

    /**
     * Writes into the intent it is given and returns that same instance, so the call can be
     * chained.
     */
    fun putIntoIntent(intent: Intent): Intent {
        return intent.apply {
            putExtra(EXTRA_HAS_MEDIA, hasMedia)
            putExtra(EXTRA_IS_PLAYING, isPlaying)
            putExtra(EXTRA_IS_LIKED, isLiked)
            putExtra(EXTRA_REPEAT_MODE, repeatMode)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_ARTIST, artist)
            putExtra(EXTRA_ALBUM, album)
            putExtra(EXTRA_ARTWORK_URL, artworkUrl)
            putExtra(EXTRA_DURATION_MS, durationMs)
            putExtra(EXTRA_POSITION_MS, positionMs)
            putExtra(EXTRA_SOURCE_URL, sourceUrl)
        }
    }

    companion object {
        private const val EXTRA_HAS_MEDIA = "extra_has_media"
        private const val EXTRA_IS_PLAYING = "extra_is_playing"
        private const val EXTRA_IS_LIKED = "extra_is_liked"
        private const val EXTRA_REPEAT_MODE = "extra_repeat_mode"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_ARTIST = "extra_artist"
        private const val EXTRA_ALBUM = "extra_album"
        private const val EXTRA_ARTWORK_URL = "extra_artwork_url"
        private const val EXTRA_DURATION_MS = "extra_duration_ms"
        private const val EXTRA_POSITION_MS = "extra_position_ms"
        private const val EXTRA_SOURCE_URL = "extra_source_url"
        /**
         * This is the position drift, in milliseconds, that shouldSyncAgainst tolerates while
         * playback is running.
         */
        private const val POSITION_SYNC_THRESHOLD_MS = 15_000L

        fun fromIntent(intent: Intent?): PlaybackSnapshot? {
            // The has-media key marks an intent as carrying a snapshot. Any other extra that is
            // absent falls back to false, 0 or an empty string.
            if (intent == null || !intent.hasExtra(EXTRA_HAS_MEDIA)) {
                return null
            }

            return PlaybackSnapshot(
                hasMedia = intent.getBooleanExtra(EXTRA_HAS_MEDIA, false),
                isPlaying = intent.getBooleanExtra(EXTRA_IS_PLAYING, false),
                isLiked = intent.getBooleanExtra(EXTRA_IS_LIKED, false),
                repeatMode = intent.getStringExtra(EXTRA_REPEAT_MODE).orEmpty(),
                title = intent.getStringExtra(EXTRA_TITLE).orEmpty(),
                artist = intent.getStringExtra(EXTRA_ARTIST).orEmpty(),
                album = intent.getStringExtra(EXTRA_ALBUM).orEmpty(),
                artworkUrl = intent.getStringExtra(EXTRA_ARTWORK_URL).orEmpty(),
                durationMs = intent.getLongExtra(EXTRA_DURATION_MS, 0L),
                positionMs = intent.getLongExtra(EXTRA_POSITION_MS, 0L),
                sourceUrl = intent.getStringExtra(EXTRA_SOURCE_URL).orEmpty()
            )
        }

        fun fromWebViewResult(rawValue: String?): PlaybackSnapshot? {
            // A null or blank result, or the literal text null, yields no snapshot rather than an
            // empty one.
            if (rawValue.isNullOrBlank() || rawValue == "null") return null

            // The result may be a JSON string that wraps the object text, so a string token is
            // unwrapped to its contents. Any other value is re-serialised. If the text is
            // malformed or is not an object, the JSONObject constructor throws JSONException to
            // the caller.
            val decodedValue = when (val json = JSONTokener(rawValue).nextValue()) {
                is String -> json
                else -> json.toString()
            }
            val payload = JSONObject(decodedValue)
            // The opt getters turn missing keys into false, an empty string or 0, matching the
            // defaults in fromIntent.
            return PlaybackSnapshot(
                hasMedia = payload.optBoolean("hasMedia", false),
                isPlaying = payload.optBoolean("isPlaying", false),
                isLiked = payload.optBoolean("isLiked", false),
                repeatMode = payload.optString("repeatMode"),
                title = payload.optString("title"),
                artist = payload.optString("artist"),
                album = payload.optString("album"),
                artworkUrl = payload.optString("artworkUrl"),
                durationMs = payload.optLong("durationMs"),
                positionMs = payload.optLong("positionMs"),
                sourceUrl = payload.optString("sourceUrl")
            )
        }
    }
}
