package com.welnonex.app

import android.app.Application
import android.app.Notification
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.database.Cursor
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.time.Duration

// The host's parts that Robolectric lacks, played by the tests: the WebView's page (JavaScript
// answers, load progress), its ServiceWorkerController, the system's media session binder and
// the media store.

/** Records every evaluateJavascript call with its clock time, and reports a finished page load. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    class Evaluation(val script: String, val callback: ValueCallback<String>?, val timeMs: Long)

    val evaluations = mutableListOf<Evaluation>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        evaluations += Evaluation(script, callback, SystemClock.uptimeMillis())
    }

    @Implementation
    fun getProgress(): Int = 100

    fun timesOf(script: String) = evaluations.filter { it.script == script }.map { it.timeMs }

    /** Answers the newest evaluation of [script] as the page would, with the JSON of its value. */
    fun answer(script: String, jsonValue: String) {
        evaluations.last { it.script == script }.callback!!.onReceiveValue(jsonValue)
        idleMain()
    }
}

@Implements(ServiceWorkerController::class)
class NoServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException()

            override fun setServiceWorkerClient(client: ServiceWorkerClient?) = Unit
        }
    }
}

/** Keeps what the app gives its framework media session. */
@Implements(MediaSession::class)
class RecordingMediaSession : ShadowMediaSession() {
    var lastMetadata: MediaMetadata? = null
    var lastState: PlaybackState? = null
    var lastCallback: MediaSession.Callback? = null

    @Implementation
    fun setMetadata(value: MediaMetadata?) { lastMetadata = value }

    @Implementation
    fun setPlaybackState(value: PlaybackState?) { lastState = value }

    @Implementation
    fun setCallback(value: MediaSession.Callback?, handler: Handler?) {
        lastCallback = value
        latest = this
    }

    companion object {
        /** The session that was last given a callback. */
        var latest: RecordingMediaSession? = null
    }
}

/** The media store's content provider, keeping rows and their files. */
class MediaStoreProvider : ContentProvider() {
    val rows = mutableMapOf<Long, ContentValues>()
    private val files = mutableMapOf<Long, File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows[id] = ContentValues(values)
        files[id] = File.createTempFile("media", ".bin")
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        rows[ContentUris.parseId(uri)]?.putAll(values) ?: return 0
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val id = ContentUris.parseId(uri)
        files.remove(id)?.delete()
        return if (rows.remove(id) != null) 1 else 0
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    fun bytesOf(id: Long) = files.getValue(id).readBytes()
}

val app: Context get() = RuntimeEnvironment.getApplication()

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

/** Starts MainActivity as the system would, from [intent]. */
fun startApp(intent: Intent = launcherIntent()): ActivityController<MainActivity> {
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
        packageName = "com.google.android.webview"
        versionName = "131.0.6778.200"
    })
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

val MainActivity.page: RecordingWebView get() = Shadow.extract(bridge.webView)

/** Calls a method of one of the objects that MainActivity registers on its WebView, as the page would. */
fun MainActivity.callFromPage(bridgeName: String, method: String, vararg args: Any?): Any? {
    val target = page.getJavascriptInterface(bridgeName)
    val function = target.javaClass.methods.first { it.name == method }.apply { isAccessible = true }
    return function.invoke(target, *args).also { idleMain() }
}

/** Finishes the page load, as the WebView reports it to Capacitor's bridge. */
fun MainActivity.loadPage() {
    page.webViewClient.onPageFinished(bridge.webView, "https://localhost/")
    idleMain()
}

/** Starts WebPlaybackService with the intent the app sent it last. */
fun startPlaybackService(): ServiceController<WebPlaybackService> {
    val intent = shadowOf(app as Application).nextStartedService
    return Robolectric.buildService(WebPlaybackService::class.java, intent).create().startCommand(0, 1)
}

fun ServiceController<WebPlaybackService>.deliver(intent: Intent) = withIntent(intent).startCommand(0, 2).also { idleMain() }

val WebPlaybackService.notification: Notification?
    get() = shadowOf(this).lastForegroundNotification

/** Idles the main looper until [done] holds, for work that the app runs on its own threads. */
fun awaitMain(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
        idleMain()
    }
}

/** The JSON encoding of the metadata script's string result, as the page's player would give it. */
fun pageState(
    playing: Boolean,
    hasMedia: Boolean = true,
    positionMs: Long = 0,
    artworkUrl: String = "",
    sourceUrl: String = "https://localhost/",
): String = JSONObject.quote(
    JSONObject()
        .put("hasMedia", hasMedia).put("isPlaying", playing).put("isLiked", false).put("repeatMode", "all")
        .put("title", "Low Tide").put("artist", "Sine Quartet").put("album", "Tones")
        .put("artworkUrl", artworkUrl).put("durationMs", 180_000).put("positionMs", positionMs)
        .put("sourceUrl", sourceUrl).toString(),
)

fun elapse(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
