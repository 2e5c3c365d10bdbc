/*
 * Hosts the web app in a Capacitor bridge WebView and connects it to native features: JavaScript
 * bridges for sign-in, external links, fullscreen and chunked file saving, plus a media
 * notification service. The bridge is built in load(), where the WebView is configured and the
 * bridge objects are registered. onCreate then sets the system bars, back handling, a not-exported
 * playback command receiver and a self-rescheduling poller on the main looper. Each poll runs a
 * metadata script, and a changed snapshot is stored and sent to WebPlaybackService. Commands that
 * arrive as broadcasts run as scripts, followed by a delayed re-poll. Fullscreen state is read
 * from the page and mirrored in the system bars, and back presses check it first.
 */
package com.welnonex.app

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.getcapacitor.BridgeActivity
import com.getcapacitor.WebViewListener
import com.google.android.material.color.MaterialColors
import java.io.File
import java.io.OutputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class MainActivity : BridgeActivity() {
    /**
     * Set in configureBridgeWebView and replaced by the WebView reported on each page load;
     * methods that may run before that check isInitialized first.
     */
    private lateinit var webView: WebView
    private lateinit var appPreferences: SharedPreferences
    private lateinit var downloadBridge: NativeDownloadBridge

    /**
     * True between onResume and onPause; it selects the faster poll interval and allows the
     * battery prompt when playback is running.
     */
    private var isAppInForeground = false
    /**
     * Set once the notification prompt has been answered; it suppresses further unforced prompts
     * only for this activity instance, because it is not saved anywhere.
     */
    private var notificationPermissionRequested = false
    private var mediaPermissionRequested = false
    /**
     * Last snapshot accepted by pollPlaybackState; new snapshots are compared with it, and it is
     * sent again when notification permission is granted.
     */
    private var lastPlaybackSnapshot: PlaybackSnapshot? = null
    /**
     * Null until the first applySystemUiMode call, so that first call always applies the bars,
     * whichever mode it asks for.
     */
    private var isImmersiveFullscreen: Boolean? = null
    /**
     * Main-looper handler shared by the poller and by every delayed re-poll; onDestroy clears all
     * of its pending work at once.
     */
    private val playbackHandler = Handler(Looper.getMainLooper())

    /**
     * Enabled from the start so every back press goes through the fullscreen check before default
     * handling.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            handleFullscreenAwareBackPress()
        }
    }

    companion object {
        private const val HOME_HOST = "app-site.example"
        private const val HOME_INDEX_URL = "https://app-site.example/index.html"
        private const val HOME_LOGIN_URL = "https://app-site.example/login.html"
        private const val DEFAULT_APPWRITE_ENDPOINT = "https://auth.app-site.example/v1"
        private const val DEFAULT_APPWRITE_PROJECT = "YOUR_APPWRITE_PROJECT_ID"
        private const val JS_AUTH_BRIDGE_NAME = "WelnoNexAuth"
        private const val JS_EXTERNAL_BRIDGE_NAME = "WelnoNexExternal"
        private const val JS_DOWNLOAD_BRIDGE_NAME = "WelnoNexDownloads"
        private const val JS_SYSTEM_UI_BRIDGE_NAME = "WelnoNexSystemUi"
        private const val PREFERENCES_NAME = "welnonex_preferences"
        private const val PREF_BACKGROUND_ALLOWANCE_REQUESTED = "pref_background_allowance_requested"
        private const val BACKGROUND_PLAYING_POLL_INTERVAL_MS = 6000L
        private const val BACKGROUND_IDLE_POLL_INTERVAL_MS = 10000L
    }

    /**
     * JavaScript interface methods are called on a WebView background thread, so each bridge moves
     * to the UI thread before touching the activity or its windows.
     */
    private val authBridge = object {
        @JavascriptInterface
        fun signInWithGoogle(endpoint: String?, project: String?) {
            runOnUiThread {
                launchGoogleSignIn(endpoint, project)
            }
        }
    }

    private val externalLinkBridge = object {
        @JavascriptInterface
        fun openUrl(url: String?) {
            val normalized = url?.trim()
                ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                ?: return

            runOnUiThread {
                openExternalUri(Uri.parse(normalized))
            }
        }
    }

    private val systemUiBridge = object {
        @JavascriptInterface
        fun setFullscreenEnabled(enabled: Boolean) {
            runOnUiThread {
                applySystemUiMode(enabled)
            }
        }
    }

    /**
     * Reposts itself after every run, so polling continues until onDestroy removes the handler's
     * callbacks; the delay is recomputed each time from foreground and playing state.
     */
    private val playbackPoller = object : Runnable {
        override fun run() {
            pollPlaybackState()
            playbackHandler.postDelayed(this, nextPlaybackPollIntervalMs())
        }
    }

    private val webViewListener = object : WebViewListener() {
        // Each page load replaces the cached WebView reference and injects the bootstrap script
        // again for the new page, then reads fullscreen state and polls playback at once.
        override fun onPageLoaded(webView: WebView) {
            this@MainActivity.webView = webView
            webView.evaluateJavascript(WebPlaybackBridge.bootstrapScript, null)
            syncFullscreenModeFromWebView()
            pollPlaybackState()
        }
    }

    /**
     * Created as a field initializer because result launchers have to be registered before the
     * activity is started.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        notificationPermissionRequested = true
        if (granted) {
            // Sends the last snapshot again so the playback service is updated now that
            // notifications may be posted.
            lastPlaybackSnapshot?.let(::syncPlaybackNotification)
        }
    }

    private val mediaPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        mediaPermissionRequested = true
    }

    private val playbackCommandReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val command = intent?.getStringExtra(WebPlaybackBridge.EXTRA_COMMAND).orEmpty()
            // Long.MIN_VALUE marks an absent seek extra: a broadcast without one, or a null
            // intent, ends up as a null position.
            val seekPositionMs = intent?.getLongExtra(
                WebPlaybackBridge.EXTRA_SEEK_POSITION_MS,
                Long.MIN_VALUE,
            ) ?: Long.MIN_VALUE
            // Blank or missing commands are ignored.
            if (command.isNotBlank()) {
                executePlaybackCommand(
                    command = command,
                    seekPositionMs = seekPositionMs.takeUnless { it == Long.MIN_VALUE }
                )
            }
        }
    }

    override fun load() {
        // The listener is added to the builder before super.load() builds the bridge, so page
        // loads from that bridge are reported here.
        bridgeBuilder.addWebViewListener(webViewListener)
        super.load()
        // Preferences and the download bridge must exist before configureBridgeWebView registers
        // the bridge on the WebView.
        appPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
        downloadBridge = NativeDownloadBridge()
        configureBridgeWebView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts with visible system bars; the page can switch later through
        // syncFullscreenModeFromWebView or the system UI bridge.
        applySystemUiMode(fullscreen = false)

        onBackPressedDispatcher.addCallback(this, backPressCallback)
        // RECEIVER_NOT_EXPORTED limits the playback command broadcasts to senders inside this app.
        ContextCompat.registerReceiver(
            this,
            playbackCommandReceiver,
            IntentFilter(WebPlaybackBridge.ACTION_PLAYBACK_COMMAND),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Starts the polling loop; the first run happens once the main looper gets to it.
        playbackHandler.post(playbackPoller)

        // Handles a link that launched the activity; links that arrive later come through
        // onNewIntent.
        handleIncomingMonochromeIntent(intent)
    }

    private fun configureBridgeWebView() {
        webView = bridge.webView
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.addJavascriptInterface(authBridge, JS_AUTH_BRIDGE_NAME)
        webView.addJavascriptInterface(externalLinkBridge, JS_EXTERNAL_BRIDGE_NAME)
        webView.addJavascriptInterface(systemUiBridge, JS_SYSTEM_UI_BRIDGE_NAME)
        webView.addJavascriptInterface(downloadBridge, JS_DOWNLOAD_BRIDGE_NAME)

        // Remote WebView debugging is turned on only for builds flagged as debuggable.
        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        WebView.setWebContentsDebuggingEnabled(isDebuggable)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            allowContentAccess = true
            setSupportMultipleWindows(true)
            userAgentString = "$userAgentString WelnoNexAndroid/4.0"
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, keeps the renderer at important priority, and the false argument keeps
            // that priority even while the WebView is not visible.
            webView.setRendererPriorityPolicy(
                WebView.RENDERER_PRIORITY_IMPORTANT,
                false,
            )
        }

        // Navigations that the WebView treats as downloads go to the system download manager
        // instead of the page.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            enqueueDirectDownload(url, userAgent, contentDisposition, mimeType)
        }
    }

    private fun enqueueDirectDownload(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
    ) {
        // Asks for storage access every time, but does not wait for the answer before queueing the
        // download.
        maybeRequestMediaLibraryPermission(forcePrompt = true)
        // A blank URL or a missing download service ends the call after the permission prompt.
        val normalizedUrl = url?.takeIf { it.isNotBlank() } ?: return
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return
        // URLUtil.guessFileName builds the name from the Content-Disposition header, the URL and
        // the MIME type.
        val filename = URLUtil.guessFileName(normalizedUrl, contentDisposition, mimeType)
        val isAudioDownload = isAudioMimeType(mimeType)
        val requestBuilder = DownloadManager.Request(Uri.parse(normalizedUrl)).apply {
            setTitle(filename)
            setDescription(getString(R.string.app_name))
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Audio goes to a WelnoNex folder under Music; everything else goes straight into
            // Downloads, with no subfolder.
            setDestinationInExternalPublicDir(
                if (isAudioDownload) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_DOWNLOADS,
                if (isAudioDownload) "WelnoNex/$filename" else filename,
            )
            if (!mimeType.isNullOrBlank()) {
                setMimeType(mimeType)
            }
        }
        if (!userAgent.isNullOrBlank()) {
            requestBuilder.addRequestHeader("User-Agent", userAgent)
        }
        // Forwards the WebView's cookies for that URL, because the download manager makes its own
        // request outside the WebView's cookie store.
        CookieManager.getInstance().getCookie(normalizedUrl)?.takeIf { it.isNotBlank() }?.let {
            requestBuilder.addRequestHeader("Cookie", it)
        }

        // Falls back to an external handler when the download manager rejects the request.
        runCatching {
            downloadManager.enqueue(requestBuilder)
            // The toast confirms that the request was queued, not that the file has finished
            // downloading.
            Toast.makeText(this, R.string.download_saved, Toast.LENGTH_SHORT).show()
        }.onFailure {
            openExternalUri(Uri.parse(normalizedUrl))
        }
    }

    override fun onResume() {
        super.onResume()
        // Set before the prompts and the poll so the battery prompt and the next poll interval see
        // the foreground state; the prompts here are unforced, so each is limited by its own flag.
        isAppInForeground = true
        webView.resumeTimers()
        maybeRequestNotificationPermission()
        maybeRequestMediaLibraryPermission()
        maybeRequestBackgroundPlaybackAllowance()
        syncFullscreenModeFromWebView()
        pollPlaybackState()
    }

    override fun onPause() {
        // From here on, the poller uses the slower background intervals.
        isAppInForeground = false
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return this link, not the one that
        // launched the activity.
        setIntent(intent)
        handleIncomingMonochromeIntent(intent)
    }

    override fun onDestroy() {
        // Drops the poller and every delayed re-poll first, so none of them runs against a
        // destroyed activity.
        playbackHandler.removeCallbacksAndMessages(null)
        // Wrapped because unregisterReceiver throws when the receiver is not registered.
        runCatching { unregisterReceiver(playbackCommandReceiver) }
        stopService(Intent(this, WebPlaybackService::class.java))
        // Closes every unfinished download and deletes its partial file or media entry.
        downloadBridge.closeAll()
        super.onDestroy()
    }

    private fun handleIncomingMonochromeIntent(intent: Intent?) {
        // Before the WebView exists there is nothing to navigate, so the link is ignored.
        if (!::webView.isInitialized) return
        val mapped = resolveIncomingMonochromeUrl(intent?.data) ?: return
        // Skips reloading when the WebView already shows the same page, ignoring fragment and
        // trailing slashes.
        if (!urlsMatch(mapped, webView.url)) {
            webView.loadUrl(mapped)
        }
    }

    // Maps a link to the public site onto the bridge's local origin, keeping path and query.
    private fun resolveIncomingMonochromeUrl(uri: Uri?): String? {
        if (uri == null) {
            return null
        }

        // Scheme and host are compared in lower case, so HTTPS links and mixed-case hosts are
        // accepted.
        val scheme = uri.scheme?.lowercase(Locale.US)
        val host = uri.host?.lowercase(Locale.US).orEmpty()
        if (scheme != "https" && scheme != "http") {
            return null
        }

        if (!isInternalMonochromeHost(host)) {
            return null
        }

        // Only scheme and authority come from the bridge's local URL; path and query come from the
        // incoming link, and its fragment is not carried over.
        val localBase = Uri.parse(bridge.localUrl)
        val mappedUrl = Uri.Builder()
            .scheme(localBase.scheme)
            .encodedAuthority(localBase.encodedAuthority)
            .encodedPath(uri.encodedPath?.takeIf { it.isNotBlank() } ?: "/")

        // Every value of a repeated parameter is copied in order, so a=1&a=2 stays a=1&a=2; values
        // are decoded by getQueryParameters and encoded again by appendQueryParameter.
        uri.queryParameterNames.forEach { name ->
            uri.getQueryParameters(name).forEach { value ->
                mappedUrl.appendQueryParameter(name, value)
            }
        }

        return mappedUrl.build().toString()
    }

    private fun pollPlaybackState() {
        // The callback runs on the UI thread with the script result as JSON text; a result that
        // cannot be parsed drops this poll without any effect.
        webView.evaluateJavascript(WebPlaybackBridge.metadataScript) { rawValue ->
            val snapshot = runCatching {
                PlaybackSnapshot.fromWebViewResult(rawValue)
            }.getOrNull() ?: return@evaluateJavascript

            // Unless shouldSyncAgainst accepts the new snapshot against the last one, nothing is
            // stored or sent to the service.
            if (!snapshot.shouldSyncAgainst(lastPlaybackSnapshot)) {
                return@evaluateJavascript
            }

            lastPlaybackSnapshot = snapshot
            // A playing snapshot forces the notification prompt, even if it was asked before or
            // the window lacks focus.
            maybeRequestNotificationPermission(snapshot.isPlaying)
            syncPlaybackNotification(snapshot)
        }
    }

    private fun syncPlaybackNotification(snapshot: PlaybackSnapshot) {
        // Without media there is nothing to show, so the service is stopped.
        if (!snapshot.hasMedia) {
            stopService(Intent(this, WebPlaybackService::class.java))
            return
        }

        // The battery prompt is started only while the user is in the app.
        if (snapshot.isPlaying && isAppInForeground) {
            maybeRequestBackgroundPlaybackAllowance()
        }

        // putIntoIntent returns the intent with the snapshot fields added, and that returned
        // intent is what gets sent.
        val intent = Intent(this, WebPlaybackService::class.java).apply {
            action = WebPlaybackBridge.ACTION_UPDATE_PLAYBACK
        }.let { updatedIntent ->
            snapshot.putIntoIntent(updatedIntent)
        }

        // Playing state uses startForegroundService, which on API 26 and later requires the
        // service to call startForeground promptly; paused state is sent as a plain service start.
        if (snapshot.isPlaying) {
            ContextCompat.startForegroundService(this, intent)
        } else {
            startService(intent)
        }
    }

    private fun executePlaybackCommand(command: String, seekPositionMs: Long? = null) {
        // Posted to the WebView so the script runs on the UI thread.
        webView.post {
            webView.evaluateJavascript(WebPlaybackBridge.commandScript(command, seekPositionMs), null)
            // Re-polls after a delay that depends on the command, so the notification reflects the
            // page's new state; commands not listed wait 350 ms.
            val delay = when (command) {
                WebPlaybackBridge.COMMAND_TOGGLE_REPEAT -> 500L
                WebPlaybackBridge.COMMAND_TOGGLE_LIKE -> 650L
                WebPlaybackBridge.COMMAND_SEEK_TO -> 150L
                else -> 350L
            }
            playbackHandler.postDelayed({ pollPlaybackState() }, delay)
        }
    }

    private fun syncFullscreenModeFromWebView() {
        // Without a WebView the page cannot be asked, so the bars are shown.
        if (!::webView.isInitialized) {
            applySystemUiMode(fullscreen = false)
            return
        }

        webView.post {
            // The result is JSON text, so only a script value of boolean true produces the bare
            // text true; any other value, including null, means not fullscreen.
            webView.evaluateJavascript(WebPlaybackBridge.isFullscreenOpenScript) { rawValue ->
                applySystemUiMode(rawValue == "true")
            }
        }
    }

    private fun applySystemUiMode(fullscreen: Boolean) {
        // A request for the mode already applied is ignored.
        if (isImmersiveFullscreen == fullscreen) {
            return
        }

        isImmersiveFullscreen = fullscreen
        // Content is drawn behind the system bars only in fullscreen.
        WindowCompat.setDecorFitsSystemWindows(window, !fullscreen)
        val controller = WindowCompat.getInsetsController(window, window.decorView) ?: return
        if (fullscreen) {
            // In fullscreen, a swipe shows the bars briefly over the content without leaving the
            // mode.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun handleFullscreenAwareBackPress() {
        if (!::webView.isInitialized) {
            delegateBackPress()
            return
        }

        webView.post {
            // The page's fullscreen state decides the action: outside fullscreen the default back
            // handling runs; in fullscreen with history the WebView goes back; in fullscreen
            // without history the close script runs. Both fullscreen branches re-poll after 150
            // ms.
            webView.evaluateJavascript(WebPlaybackBridge.isFullscreenOpenScript) { rawValue ->
                val isFullscreenOpen = rawValue == "true"
                if (!isFullscreenOpen) {
                    delegateBackPress()
                    return@evaluateJavascript
                }

                if (webView.canGoBack()) {
                    webView.goBack()
                    playbackHandler.postDelayed({ pollPlaybackState() }, 150L)
                    return@evaluateJavascript
                }

                webView.evaluateJavascript(WebPlaybackBridge.closeFullscreenScript, null)
                playbackHandler.postDelayed({ pollPlaybackState() }, 150L)
            }
        }
    }

    // Temporarily disables this callback so the dispatcher runs the default back handling.
    private fun delegateBackPress() {
        // Without disabling this callback first, the dispatcher would call it again and never
        // reach the default handler.
        backPressCallback.isEnabled = false
        onBackPressedDispatcher.onBackPressed()
        backPressCallback.isEnabled = true
    }

    private fun nextPlaybackPollIntervalMs(): Long {
        // Foreground takes priority over playing: a foreground app uses POLL_INTERVAL_MS, while a
        // background app uses 6000 ms when playing and 10000 ms otherwise; a missing snapshot
        // counts as not playing.
        val isPlaying = lastPlaybackSnapshot?.isPlaying == true
        return when {
            isAppInForeground -> WebPlaybackBridge.POLL_INTERVAL_MS
            isPlaying -> BACKGROUND_PLAYING_POLL_INTERVAL_MS
            else -> BACKGROUND_IDLE_POLL_INTERVAL_MS
        }
    }

    private fun maybeRequestNotificationPermission(forcePrompt: Boolean = false) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Unforced prompts run once per activity instance and only while the window has focus;
        // forcePrompt skips both checks, but never the granted check.
        if (notificationPermissionRequested && !forcePrompt) {
            return
        }
        if (!forcePrompt && !hasWindowFocus()) {
            return
        }

        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun maybeRequestMediaLibraryPermission(forcePrompt: Boolean = false) {
        // Uses the same checks as the notification prompt, with the permission picked by API
        // level.
        val permission = requiredMediaPermission()
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return
        }
        if (mediaPermissionRequested && !forcePrompt) {
            return
        }
        if (!forcePrompt && !hasWindowFocus()) {
            return
        }

        mediaPermissionLauncher.launch(permission)
    }

    private fun requiredMediaPermission(): String {
        // API 33 and later ask to read audio media, API 29 to 32 ask to read external storage, and
        // lower versions ask to write it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Manifest.permission.READ_EXTERNAL_STORAGE
        } else {
            // Below Q, downloads are written straight into the shared public folders.
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
    }

    private fun maybeRequestBackgroundPlaybackAllowance(forcePrompt: Boolean = false) {
        val powerManager = getSystemService(PowerManager::class.java) ?: return
        // An app already exempt from battery optimisation has nothing to ask for.
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            return
        }

        val alreadyPrompted = appPreferences.getBoolean(PREF_BACKGROUND_ALLOWANCE_REQUESTED, false)
        if (alreadyPrompted && !forcePrompt) {
            return
        }

        // The flag is written before the launch, so a failed launch still counts as prompted and
        // later resumes do not repeat it.
        appPreferences.edit()
            .putBoolean(PREF_BACKGROUND_ALLOWANCE_REQUESTED, true)
            .apply()

        val directIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:$packageName")
        }

        // The per-app request screen is tried first; if starting it throws, the general
        // optimisation list opens, and if that also fails a toast is shown.
        try {
            startActivity(directIntent)
        } catch (_: Exception) {
            openBatteryOptimizationSettings()
        }
    }

    private fun openBatteryOptimizationSettings() {
        val fallbackIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        try {
            startActivity(fallbackIntent)
        } catch (_: Exception) {
            Toast.makeText(
                this,
                R.string.background_playback_prompt_unavailable,
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    private fun launchGoogleSignIn(endpoint: String?, project: String?) {
        // Trailing slashes are trimmed so the path join has exactly one slash: an endpoint ending
        // in /v1/ becomes /v1 before the OAuth path is added; blank values use the defaults.
        val normalizedEndpoint = endpoint?.takeIf { it.isNotBlank() }?.trimEnd('/')
            ?: DEFAULT_APPWRITE_ENDPOINT
        val normalizedProject = project?.takeIf { it.isNotBlank() } ?: DEFAULT_APPWRITE_PROJECT
        // Success returns to the index page with oauth=1 added, and failure returns to the login
        // page.
        val redirectUrl = Uri.parse(HOME_INDEX_URL)
            .buildUpon()
            .appendQueryParameter("oauth", "1")
            .build()
        val failureUrl = Uri.parse(HOME_LOGIN_URL)

        // appendQueryParameter encodes the redirect URLs, so their own ? and = characters are
        // escaped inside this query.
        val authUrl = Uri.parse("$normalizedEndpoint/account/sessions/oauth2/google")
            .buildUpon()
            .appendQueryParameter("project", normalizedProject)
            .appendQueryParameter("success", redirectUrl.toString())
            .appendQueryParameter("failure", failureUrl.toString())
            .build()

        // The toolbar takes the theme's surface colour, or black when the attribute cannot be
        // resolved.
        val toolbarColor = MaterialColors.getColor(
            window.decorView,
            com.google.android.material.R.attr.colorSurface,
            Color.BLACK,
        )

        val customTabsIntent = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(toolbarColor)
                    .build(),
            )
            .setShowTitle(true)
            .build()

        try {
            // If no activity can take the Custom Tabs intent, launchUrl throws
            // ActivityNotFoundException and the URL is opened with a plain view intent.
            customTabsIntent.launchUrl(this, authUrl)
        } catch (_: ActivityNotFoundException) {
            openExternalUri(authUrl)
        }
    }

    private fun openExternalUri(uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Returns false without starting anything when no activity resolves the intent.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
            return true
        }
        return false
    }

    private fun urlsMatch(first: String?, second: String?): Boolean {
        // A blank or null side never matches, so a WebView without a URL always gets the mapped
        // link loaded.
        if (first.isNullOrBlank() || second.isNullOrBlank()) {
            return false
        }
        return normalizeUrl(first) == normalizeUrl(second)
    }

    private fun normalizeUrl(url: String): String {
        // Drops the fragment and trailing slashes, so a/b/#top and a/b compare equal; a URL that
        // fails to build is compared as given.
        return runCatching {
            Uri.parse(url)
                .buildUpon()
                .fragment(null)
                .build()
                .toString()
                .trimEnd('/')
        }.getOrElse { url }
    }

    private fun isInternalMonochromeHost(host: String): Boolean {
        // Expects a lower-case host; only the bare host and its www form count, and other
        // subdomains do not.
        return host == HOME_HOST || host == "www.$HOME_HOST"
    }

    private fun isAudioMimeType(mimeType: String?): Boolean {
        // Case-insensitive prefix check: AUDIO/MPEG counts, and a null type does not.
        return mimeType?.lowercase(Locale.US)?.startsWith("audio/") == true
    }

    // Receives files from the page as base64 chunks and writes them to shared storage.
    private inner class NativeDownloadBridge {
        /**
         * Keyed by the id that beginDownload returns; concurrent because page calls arrive on a
         * WebView background thread while closeAll runs on the main thread.
         */
        private val pendingDownloads = ConcurrentHashMap<String, PendingDownload>()

        @JavascriptInterface
        fun isNativeDownloadAvailable(): Boolean = true

        @JavascriptInterface
        fun beginDownload(filename: String?, mimeType: String?): String {
            // The permission prompt is posted to the UI thread and not awaited; the output is
            // opened at once, and an empty string is returned if it cannot be created.
            runOnUiThread {
                maybeRequestMediaLibraryPermission(forcePrompt = true)
            }
            val safeFilename = sanitizeFilename(filename)
            val resolvedMimeType = resolveMimeType(safeFilename, mimeType)
            val pendingDownload = createPendingDownload(safeFilename, resolvedMimeType) ?: return ""
            val downloadId = UUID.randomUUID().toString()
            pendingDownloads[downloadId] = pendingDownload
            return downloadId
        }

        @JavascriptInterface
        fun appendBase64Chunk(downloadId: String?, base64Chunk: String?): Boolean {
            // Unknown, blank or already finished ids return false, and so do blank chunks.
            val pendingDownload = downloadId
                ?.takeIf { it.isNotBlank() }
                ?.let(pendingDownloads::get)
                ?: return false
            val chunk = base64Chunk?.takeIf { it.isNotBlank() } ?: return false

            return runCatching {
                // Each chunk is decoded on its own, so the page must split on four-character
                // base64 boundaries and send chunks in order; a malformed chunk returns false but
                // leaves the download open.
                val bytes = Base64.decode(chunk, Base64.DEFAULT)
                pendingDownload.outputStream.write(bytes)
                true
            }.getOrDefault(false)
        }

        @JavascriptInterface
        fun finishDownload(downloadId: String?): Boolean {
            val id = downloadId?.takeIf { it.isNotBlank() } ?: return false
            // Removed before the stream is closed, so a second finish call or a late chunk for
            // this id fails.
            val pendingDownload = pendingDownloads.remove(id) ?: return false
            val result = runCatching {
                pendingDownload.outputStream.flush()
                pendingDownload.outputStream.close()
                // On API 29 and later, clearing IS_PENDING makes the inserted item visible to
                // other apps; below that, the file is handed to the media scanner instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pendingDownload.contentUri != null) {
                    val updateValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.IS_PENDING, 0)
                    }
                    contentResolver.update(pendingDownload.contentUri, updateValues, null, null)
                } else {
                    pendingDownload.legacyFile?.let { file ->
                        MediaScannerConnection.scanFile(
                            this@MainActivity,
                            arrayOf(file.absolutePath),
                            arrayOf(pendingDownload.mimeType),
                            null,
                        )
                    }
                }

                runOnUiThread {
                    Toast.makeText(this@MainActivity, R.string.download_saved, Toast.LENGTH_SHORT).show()
                }
                true
            }

            // On any failure the partial file or media row is deleted and a failure toast is
            // shown.
            return result.getOrElse {
                cleanupPendingDownload(pendingDownload)
                runOnUiThread {
                    Toast.makeText(this@MainActivity, R.string.download_failed, Toast.LENGTH_SHORT).show()
                }
                false
            }
        }

        @JavascriptInterface
        fun cancelDownload(downloadId: String?) {
            // Unknown ids are ignored; otherwise the stream is closed and the partial output
            // deleted.
            val pendingDownload = downloadId
                ?.takeIf { it.isNotBlank() }
                ?.let(pendingDownloads::remove)
                ?: return
            cleanupPendingDownload(pendingDownload)
        }

        fun closeAll() {
            // Each entry is cleaned up and then removed through the iterator.
            val iterator = pendingDownloads.entries.iterator()
            while (iterator.hasNext()) {
                val pendingDownload = iterator.next().value
                cleanupPendingDownload(pendingDownload)
                iterator.remove()
            }
        }

        private fun createPendingDownload(filename: String, mimeType: String): PendingDownload? {
            // Any exception gives null; the returns inside leave createPendingDownload itself,
            // because runCatching is inline.
            return runCatching {
                val isAudio = isAudioMimeType(mimeType)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On API 29 and later, the item goes into the audio or downloads collection
                    // under a WelnoNex folder, marked pending until finishDownload clears the
                    // flag.
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                        put(
                            MediaStore.MediaColumns.RELATIVE_PATH,
                            if (isAudio) {
                                "${Environment.DIRECTORY_MUSIC}/WelnoNex"
                            } else {
                                "${Environment.DIRECTORY_DOWNLOADS}/WelnoNex"
                            },
                        )
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    val collection = if (isAudio) {
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    } else {
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI
                    }
                    val insertedUri = contentResolver.insert(collection, values) ?: return null
                    // If no stream can be opened, the inserted row is deleted so no empty entry
                    // remains.
                    val outputStream = contentResolver.openOutputStream(insertedUri)
                        ?: run {
                            contentResolver.delete(insertedUri, null, null)
                            return null
                        }
                    PendingDownload(insertedUri, outputStream, null, mimeType)
                } else {
                    // Below API 29, writes straight to a file in the public folder, creating the
                    // WelnoNex folder if needed and picking a name not already taken.
                    val baseDirectory = File(
                        Environment.getExternalStoragePublicDirectory(
                            if (isAudio) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_DOWNLOADS,
                        ),
                        "WelnoNex",
                    )
                    baseDirectory.mkdirs()
                    val targetFile = uniqueFile(baseDirectory, filename)
                    PendingDownload(null, targetFile.outputStream(), targetFile, mimeType)
                }
            }.getOrNull()
        }

        private fun cleanupPendingDownload(pendingDownload: PendingDownload) {
            // Each step is wrapped so that a failure, such as closing an already closed stream,
            // does not stop the deletion.
            runCatching { pendingDownload.outputStream.close() }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pendingDownload.contentUri != null) {
                runCatching { contentResolver.delete(pendingDownload.contentUri, null, null) }
            }
            pendingDownload.legacyFile?.let { file ->
                runCatching { file.delete() }
            }
        }

        private fun sanitizeFilename(filename: String?): String {
            val fallback = "welnonex-download"
            // Characters from the set \ / : * ? " < > | become underscores, so a/b:c.mp3 becomes
            // a_b_c.mp3; a null or blank name uses the fallback.
            return filename
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.replace(Regex("""[\\/:*?"<>|]"""), "_")
                ?: fallback
        }

        private fun resolveMimeType(filename: String, mimeType: String?): String {
            if (!mimeType.isNullOrBlank()) {
                return mimeType
            }

            // A given type is used as it is; otherwise the lower-cased extension is looked up, so
            // song.MP3 gives audio/mpeg, and a name with no dot or an unknown extension gives
            // application/octet-stream.
            val extension = filename.substringAfterLast('.', "").lowercase(Locale.US)
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                ?: "application/octet-stream"
        }

        // Appends " (n)" before the extension until the name is free.
        private fun uniqueFile(directory: File, filename: String): File {
            var candidate = File(directory, filename)
            if (!candidate.exists()) {
                return candidate
            }

            // Splits at the last dot: if song.mp3 and song (1).mp3 exist, the result is song
            // (2).mp3; notes becomes notes (1), and archive.tar.gz becomes archive.tar (1).gz.
            val baseName = filename.substringBeforeLast('.', filename)
            val extension = filename.substringAfterLast('.', "")
            var index = 1
            while (candidate.exists()) {
                val nextName = if (extension.isBlank()) {
                    "$baseName ($index)"
                } else {
                    "$baseName ($index).$extension"
                }
                candidate = File(directory, nextName)
                index += 1
            }
            return candidate
        }
    }

    /**
     * createPendingDownload sets exactly one of contentUri and legacyFile: the URI on API 29 and
     * later, the file below that. The mimeType is passed to the media scanner.
     */
    private data class PendingDownload(
        val contentUri: Uri? = null,
        val outputStream: OutputStream,
        val legacyFile: File? = null,
        val mimeType: String = "application/octet-stream",
    )
}
