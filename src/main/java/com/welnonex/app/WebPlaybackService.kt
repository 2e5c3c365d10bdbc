/*
 * Mirrors the playback state of a web player as an Android media session and a media notification.
 * Each update intent carries a snapshot that drives, in turn, the wake lock, the session state and
 * metadata, artwork loading and the notification. A missing or media-less snapshot stops the
 * service instead. Taps on the session, the notification or the media keys are not acted on here;
 * they are rebroadcast inside the package as command strings for the player to handle. Artwork is
 * fetched on one background thread and applied on the main thread only while its URL is still
 * current.
 */
package com.welnonex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Base64

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.Executors

class WebPlaybackService : Service() {
    companion object {
        /**
         * One id is shared by startForeground, notify and cancel, so each update replaces the same
         * notification rather than posting another.
         */
        private const val NOTIFICATION_ID = 2001
        /**
         * Used both when the channel is created in onCreate and when each notification is built;
         * the two must match for the notification to appear on Android O and later.
         */
        private const val CHANNEL_ID = "welnonex_playback"
    }

    private val notificationManager by lazy { NotificationManagerCompat.from(this) }
    /**
     * A single thread runs artwork loads one at a time in submit order. shutdownNow in onDestroy
     * marks it shut down, and queued main-thread callbacks check that.
     */
    private val artworkExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val powerManager by lazy { getSystemService(Context.POWER_SERVICE) as PowerManager }

    /**
     * Assigned in onCreate; releaseWakeLock checks isInitialized before touching it.
     */
    private lateinit var playbackWakeLock: PowerManager.WakeLock
    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Holds the latest snapshot that has media, and is null after a stop. The artwork callback
     * redraws from it, so it redraws nothing once playback has stopped.
     */
    private var currentSnapshot: PlaybackSnapshot? = null
    /**
     * Holds the URL of the cover that is loaded or loading, and is empty when there is none. It
     * dedupes loads and is compared to drop stale results.
     */
    private var artworkUrl: String = ""
    private var artworkBitmap: Bitmap? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // Not reference-counted, so a single release frees it no matter how often it was acquired.
        playbackWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:playback").apply {
            setReferenceCounted(false)
        }
        // Session callbacks only forward commands to the player; the state they show changes only
        // when the next snapshot arrives.
        mediaSession = MediaSessionCompat(this, "WelnoNexPlayback").apply {
            @Suppress("DEPRECATION")
            setFlags(
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS or
                    MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
            )
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() {
                    dispatchCommand(WebPlaybackBridge.COMMAND_PLAY)
                }

                override fun onPause() {
                    dispatchCommand(WebPlaybackBridge.COMMAND_PAUSE)
                }

                override fun onSkipToNext() {
                    dispatchCommand(WebPlaybackBridge.COMMAND_NEXT)
                }

                override fun onSkipToPrevious() {
                    dispatchCommand(WebPlaybackBridge.COMMAND_PREVIOUS)
                }

                override fun onSeekTo(pos: Long) {
                    // A negative seek target is clamped, so -500 ms is sent as 0.
                    dispatchCommand(WebPlaybackBridge.COMMAND_SEEK_TO, pos.coerceAtLeast(0L))
                }

                // Only the two custom actions added in updateMediaSession are forwarded; any other
                // action string is ignored.
                override fun onCustomAction(action: String?, extras: Bundle?) {
                    when (action) {
                        WebPlaybackBridge.COMMAND_TOGGLE_LIKE -> dispatchCommand(WebPlaybackBridge.COMMAND_TOGGLE_LIKE)
                        WebPlaybackBridge.COMMAND_TOGGLE_REPEAT -> dispatchCommand(WebPlaybackBridge.COMMAND_TOGGLE_REPEAT)
                    }
                }

                // The player is told to stop first, then the service tears down its own state and
                // notification.
                override fun onStop() {
                    dispatchCommand(WebPlaybackBridge.COMMAND_STOP)
                    stopSelfSafely(removeNotification = true)
                }
            })
            // Activated here so media buttons reach the session. updateMediaSession activates it
            // again, because stopSelfSafely deactivates it.
            isActive = true
        }
    }

    /**
     * Only the three known actions do anything. A null or unknown intent, such as the null one a
     * sticky restart delivers, is ignored, but START_STICKY is still returned.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            WebPlaybackBridge.ACTION_UPDATE_PLAYBACK -> {
                val snapshot = PlaybackSnapshot.fromIntent(intent)
                if (snapshot == null || !snapshot.hasMedia) {
                    stopSelfSafely(removeNotification = true)
                } else {
                    // Stored before the artwork load starts so its callback can redraw from it.
                    // The notification is built with whatever cover is cached now and redrawn when
                    // the new one arrives.
                    currentSnapshot = snapshot
                    updateWakeLock(snapshot.isPlaying)
                    updateMediaSession(snapshot)
                    maybeLoadArtwork(snapshot)
                    showOrUpdateNotification(snapshot)
                }
            }

            WebPlaybackBridge.ACTION_PLAYBACK_COMMAND -> {
                // A missing extra becomes an empty string, which dispatchCommand drops.
                dispatchCommand(intent.getStringExtra(WebPlaybackBridge.EXTRA_COMMAND).orEmpty())
            }

            WebPlaybackBridge.ACTION_STOP_NOTIFICATION -> {
                // Reached from the notification's delete intent when the user dismisses it.
                dispatchCommand(WebPlaybackBridge.COMMAND_STOP)
                stopSelfSafely(removeNotification = true)
            }
        }

        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * shutdownNow stops queued loads, and the posted callbacks see isShutdown and skip their work.
     */
    override fun onDestroy() {
        releaseWakeLock()
        artworkExecutor.shutdownNow()
        mediaSession.release()
        super.onDestroy()
    }

    private fun maybeLoadArtwork(snapshot: PlaybackSnapshot) {
        // A blank URL clears the cover at once. Any load still in flight then finds artworkUrl
        // changed and is discarded.
        if (snapshot.artworkUrl.isBlank()) {
            artworkUrl = ""
            artworkBitmap = null
            return
        }

        // The same URL, loaded or still loading, starts no new download, so repeated position
        // updates for one track cost nothing. A failed load keeps the URL, so it is not retried
        // until the URL changes.
        if (snapshot.artworkUrl == artworkUrl) return

        // Set before the task is queued so the callback can tell whether it is still current.
        artworkUrl = snapshot.artworkUrl
        artworkExecutor.execute {
            // A failed load clears the cover too, so the previous track's bitmap does not stay.
            val bitmap = runCatching { loadArtworkBitmap(snapshot.artworkUrl, snapshot.sourceUrl) }.getOrNull()
            mainHandler.post {
                // Applied on the main thread, and dropped once the URL has changed or been cleared
                // or the service is destroyed. Reads the latest snapshot, so the newest state is
                // redrawn; after a stop it is null and nothing is redrawn.
                if (artworkExecutor.isShutdown || artworkUrl != snapshot.artworkUrl) return@post
                artworkBitmap = bitmap
                currentSnapshot?.let {
                    updateMediaSession(it)
                    showOrUpdateNotification(it)
                }
            }
        }
    }

    private fun loadArtworkBitmap(rawUrl: String, sourceUrl: String): Bitmap? {
        // Data URIs are decoded in place with no network call. Only the text after the first
        // "base64," is used; with no such marker the result is null. Invalid Base64 throws, and
        // the caller's runCatching absorbs it.
        if (rawUrl.startsWith("data:image", ignoreCase = true)) {
            val encoded = rawUrl.substringAfter("base64,", "")
            if (encoded.isBlank()) return null
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            return ByteArrayInputStream(bytes).use(BitmapFactory::decodeStream)
        }

        val resolvedUrl = resolveArtworkUrl(rawUrl, sourceUrl)
        // Connect and read each time out after 10,000 ms. Any exception, including a failed cast
        // for a non-HTTP URL, is absorbed by the caller's runCatching.
        val connection = (URL(resolvedUrl).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("User-Agent", "Mozilla/5.0 WelnoNexAndroid/4.0")
            if (sourceUrl.isNotBlank()) {
                // The page URL is sent as the referrer only when one is known.
                setRequestProperty("Referer", sourceUrl)
            }
        }

        // HTTP error responses throw here, and the caller's runCatching absorbs them; undecodable
        // bytes yield a null bitmap. Either way the connection is released.
        return try {
            connection.inputStream.use(BitmapFactory::decodeStream)
        } finally {
            connection.disconnect()
        }
    }

    // Resolves relative and protocol-relative artwork URLs against the page URL; falls back to the raw URL on error.
    private fun resolveArtworkUrl(rawUrl: String, sourceUrl: String): String {
        return runCatching {
            val isProtocolRelative = rawUrl.startsWith("//")
            // A blank page URL falls back to a fixed default base, so relative paths still resolve
            // to some absolute URL.
            val base = URI(sourceUrl.ifBlank { "https://app.example/" })
            // A URL starting with "//" gets only the page's scheme prefixed, so on an https page
            // it becomes https: plus the raw text.
            if (isProtocolRelative) {
                "${base.scheme}:$rawUrl"
            } else {
                // Absolute URLs come back unchanged. A relative path such as img/c.jpg on a page
                // at /a/b resolves to /a/img/c.jpg on the same host.
                base.resolve(rawUrl).toString()
            }
        }.getOrElse { rawUrl }
    }

    private fun updateMediaSession(snapshot: PlaybackSnapshot) {
        mediaSession.isActive = true

        // Only playing or paused is reported; the snapshot has no buffering or stopped state.
        val state = if (snapshot.isPlaying) {
            PlaybackStateCompat.STATE_PLAYING
        } else {
            PlaybackStateCompat.STATE_PAUSED
        }

        // A speed of 1 with the elapsed-realtime timestamp lets controllers advance the position
        // between updates; a speed of 0 freezes it while paused.
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_SEEK_TO
                )
                .setState(
                    state,
                    snapshot.positionMs,
                    if (snapshot.isPlaying) 1f else 0f,
                    SystemClock.elapsedRealtime()
                )
                .addCustomAction(
                    PlaybackStateCompat.CustomAction
                        .Builder(
                            WebPlaybackBridge.COMMAND_TOGGLE_LIKE,
                            if (snapshot.isLiked) getString(R.string.notification_unlike) else getString(R.string.notification_like),
                            if (snapshot.isLiked) R.drawable.ic_favorite else R.drawable.ic_favorite_border
                        )
                        .build()
                )
                .addCustomAction(
                    PlaybackStateCompat.CustomAction
                        .Builder(
                            WebPlaybackBridge.COMMAND_TOGGLE_REPEAT,
                            getRepeatActionLabel(snapshot.repeatMode),
                            getRepeatActionIcon(snapshot.repeatMode)
                        )
                        .build()
                )
                .build()
        )

        // A blank title falls back to the app name, just as in the notification title and the
        // queue item.
        val metadataBuilder = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, snapshot.title.ifBlank { getString(R.string.app_name) })
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, snapshot.artist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, snapshot.album)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, snapshot.durationMs)
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, snapshot.sourceUrl)

        // Cover keys are added only once a bitmap is loaded, so a cleared cover leaves no image in
        // the new metadata.
        artworkBitmap?.let {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, it)
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, it)
        }

        mediaSession.setMetadata(metadataBuilder.build())
        // The queue has a single item with id 1 that describes only the current track.
        mediaSession.setQueue(
            listOf(
                MediaSessionCompat.QueueItem(
                    MediaDescriptionCompat.Builder()
                        .setTitle(snapshot.title.ifBlank { getString(R.string.app_name) })
                        .setSubtitle(snapshot.artist)
                        .build(),
                    1L
                )
            )
        )
    }

    /**
     * While playing, the service runs in the foreground. When paused, it leaves the foreground but
     * keeps the notification shown.
     */
    private fun showOrUpdateNotification(snapshot: PlaybackSnapshot) {
        val notification = buildNotification(snapshot)

        if (snapshot.isPlaying) {
            runCatching {
                // If promotion to the foreground throws, the same notification is still posted as
                // an ordinary one.
                ServiceCompat.startForeground(
                    this,
                    NOTIFICATION_ID,
                    notification,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The media-playback type exists from Android Q; older versions take 0.
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    } else {
                        0
                    }
                )
            }.onFailure {
                notificationManager.notify(NOTIFICATION_ID, notification)
            }
        } else {
            runCatching {
                @Suppress("DEPRECATION")
                stopForeground(STOP_FOREGROUND_DETACH)
                notificationManager.notify(NOTIFICATION_ID, notification)
            }.onFailure {
                // If detaching fails, the notification is removed entirely and posted again.
                @Suppress("DEPRECATION")
                stopForeground(STOP_FOREGROUND_REMOVE)
                notificationManager.cancel(NOTIFICATION_ID)
                notificationManager.notify(NOTIFICATION_ID, notification)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun buildNotification(snapshot: PlaybackSnapshot): Notification {
        // Content text is the artist, else the album, else the app name. Subtext is the album if
        // set, else the app name when an artist exists, else none. With artist A and no album, the
        // text is A and the subtext is the app name. With no artist and album B, both show B.
        val primaryText = snapshot.artist.ifBlank { snapshot.album.ifBlank { getString(R.string.app_name) } }
        val secondaryText = when {
            snapshot.album.isNotBlank() -> snapshot.album
            snapshot.artist.isNotBlank() -> getString(R.string.app_name)
            else -> null
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(snapshot.title.ifBlank { getString(R.string.app_name) })
            .setContentText(primaryText)
            .setSubText(secondaryText)
            .setContentIntent(createContentIntent())
            .setDeleteIntent(createServicePendingIntent(WebPlaybackBridge.ACTION_STOP_NOTIFICATION))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(snapshot.isPlaying)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setColor(Color.parseColor("#111111"))
            .setColorized(true)
            .setLargeIcon(artworkBitmap)
            .addAction(android.R.drawable.ic_media_previous, getString(R.string.notification_previous), createCommandPendingIntent(WebPlaybackBridge.COMMAND_PREVIOUS))
            .addAction(
                if (snapshot.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                if (snapshot.isPlaying) getString(R.string.notification_pause) else getString(R.string.notification_play),
                createCommandPendingIntent(WebPlaybackBridge.COMMAND_TOGGLE_PLAY_PAUSE)
            )
            .addAction(android.R.drawable.ic_media_next, getString(R.string.notification_next), createCommandPendingIntent(WebPlaybackBridge.COMMAND_NEXT))
            .addAction(
                if (snapshot.isLiked) R.drawable.ic_favorite else R.drawable.ic_favorite_border,
                if (snapshot.isLiked) getString(R.string.notification_unlike) else getString(R.string.notification_like),
                createCommandPendingIntent(WebPlaybackBridge.COMMAND_TOGGLE_LIKE)
            )
            .addAction(
                getRepeatActionIcon(snapshot.repeatMode),
                getRepeatActionLabel(snapshot.repeatMode),
                createCommandPendingIntent(WebPlaybackBridge.COMMAND_TOGGLE_REPEAT)
            )
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
            )
            .build()
    }

    /**
     * Intents that differ only in extras count as the same PendingIntent, so each command needs
     * its own request code. Otherwise FLAG_UPDATE_CURRENT would overwrite the extra and every
     * button would send the last command built.
     */
    private fun createCommandPendingIntent(command: String): PendingIntent {
        val intent = Intent(this, WebPlaybackService::class.java).apply {
            action = WebPlaybackBridge.ACTION_PLAYBACK_COMMAND
            putExtra(WebPlaybackBridge.EXTRA_COMMAND, command)
        }

        return PendingIntent.getService(
            this,
            command.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * The action already separates these intents; its hash keeps their request codes distinct too.
     */
    private fun createServicePendingIntent(action: String): PendingIntent {
        val intent = Intent(this, WebPlaybackService::class.java).apply {
            this.action = action
        }

        return PendingIntent.getService(
            this,
            action.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Uses a fixed request code. The clear-top and single-top flags bring back an existing
     * activity instance instead of stacking a new one.
     */
    private fun createContentIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        return PendingIntent.getActivity(
            this,
            1001,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Commands are broadcast for the player rather than applied here; a blank command is dropped.
     * setPackage limits delivery to receivers in this package, and the seek extra is added only
     * when a position is given.
     */
    private fun dispatchCommand(command: String, seekPositionMs: Long? = null) {
        if (command.isBlank()) return

        val intent = Intent(WebPlaybackBridge.ACTION_PLAYBACK_COMMAND).apply {
            setPackage(packageName)
            putExtra(WebPlaybackBridge.EXTRA_COMMAND, command)
            seekPositionMs?.let { putExtra(WebPlaybackBridge.EXTRA_SEEK_POSITION_MS, it) }
        }
        sendBroadcast(intent)
    }

    /**
     * State is cleared first, so a pending artwork callback sees the URL changed or the snapshot
     * null and redraws nothing.
     */
    private fun stopSelfSafely(removeNotification: Boolean) {
        currentSnapshot = null
        artworkBitmap = null
        artworkUrl = ""
        mediaSession.isActive = false
        releaseWakeLock()

        if (removeNotification) {
            @Suppress("DEPRECATION")
            stopForeground(STOP_FOREGROUND_REMOVE)
            notificationManager.cancel(NOTIFICATION_ID)
        }

        // stopSelf without a start id stops the service no matter which start requests came after.
        stopSelf()
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O; older versions use the priority set on the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notification_channel_description)
        }

        // Creating a channel that already exists is allowed, and the system keeps the user's
        // settings for it.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun updateWakeLock(isPlaying: Boolean) {
        if (isPlaying) {
            if (!playbackWakeLock.isHeld) {
                // The timeout is 10 × 60 × 1000 = 600,000 ms, or ten minutes. Because it is only
                // acquired when not held, updates do not extend it; once it lapses, the next
                // playing update acquires it again.
                playbackWakeLock.acquire(10 * 60 * 1000L)
            }
        } else {
            releaseWakeLock()
        }
    }

    private fun releaseWakeLock() {
        // Safe to call before the lock exists or after it has timed out.
        if (::playbackWakeLock.isInitialized && playbackWakeLock.isHeld) {
            playbackWakeLock.release()
        }
    }

    private fun getRepeatActionLabel(repeatMode: String): String {
        // Any mode other than all or one, including empty, gets the off label.
        return when (repeatMode) {
            WebPlaybackBridge.REPEAT_MODE_ALL -> getString(R.string.notification_repeat_all)
            WebPlaybackBridge.REPEAT_MODE_ONE -> getString(R.string.notification_repeat_one)
            else -> getString(R.string.notification_repeat_off)
        }
    }

    private fun getRepeatActionIcon(repeatMode: String): Int {
        // The icon only separates repeat-one from the rest; all and off share an icon and differ
        // only in their label.
        return if (repeatMode == WebPlaybackBridge.REPEAT_MODE_ONE) {
            R.drawable.ic_repeat_one
        } else {
            R.drawable.ic_repeat
        }
    }

}
