/*
 * Drives the running activity through the entry points the web page uses, namely the named
 * JavaScript interfaces, the download listener and the back dispatcher, and checks what reaches
 * Android: started intents, window insets, DownloadManager requests, media-store rows and files,
 * permission requests and stopped services. Most tests start through runningApp, which drains the
 * prompt launched on first resume, so later nextStartedActivity reads see only what a page call
 * started. callFromPage idles the main looper after each invocation, so queued work has run before
 * the assertion that follows.
 */
package com.welnonex.app

import android.Manifest
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.WindowInsets
import android.webkit.MimeTypeMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PageCallsTest {
    private val downloads = "WelnoNexDownloads"

    /** The app, started and past its first-resume prompt. */
    private fun runningApp(): MainActivity = startApp().get().also { activity ->
        while (shadowOf(activity).nextStartedActivity != null) Unit
    }

    /**
     * Registers the fake provider under the media store authority, so inserts, writes and deletes
     * there land in its in-memory maps; each test that uses it calls this before starting the app.
     */
    private fun mediaStore() = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)

    /**
     * NO_WRAP keeps each encoded chunk on one line with no trailing newline.
     */
    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    @Test
    fun signInOpensTheGoogleSessionPageWithTheGivenOrDefaultService() {
        val activity = runningApp()
        // The two string arguments act as the auth endpoint and the project id; the path is
        // checked with the query cleared, then each query parameter on its own.
        activity.callFromPage("WelnoNexAuth", "signInWithGoogle", "https://auth.example/v1/", "proj1")
        val opened = shadowOf(activity).nextStartedActivity.data!!
        assertEquals("https://auth.example/v1/account/sessions/oauth2/google", opened.buildUpon().clearQuery().toString())
        assertEquals("proj1", opened.getQueryParameter("project"))
        assertEquals("https://app-site.example/index.html?oauth=1", opened.getQueryParameter("success"))
        assertEquals("https://app-site.example/login.html", opened.getQueryParameter("failure"))

        // An empty endpoint and a project of one space both fall back to defaults, so
        // whitespace-only input counts as missing.
        activity.callFromPage("WelnoNexAuth", "signInWithGoogle", "", " ")
        val fallback = shadowOf(activity).nextStartedActivity.data!!
        assertEquals("https://auth.app-site.example/v1/account/sessions/oauth2/google", fallback.buildUpon().clearQuery().toString())
        assertEquals("YOUR_APPWRITE_PROJECT_ID", fallback.getQueryParameter("project"))
    }

    @Test
    fun externalLinksOpenInABrowserExceptScripts() {
        // A fake activity that handles http and https VIEW intents gives the opened links
        // something to resolve to.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("http")
                addDataScheme("https")
            })
        }
        val activity = runningApp()
        // The javascript: URL is the negative case, so only the two web URLs should come out as
        // started activities.
        listOf("https://www.example.org/artists", "http://www.example.org/about", "javascript:alert(1)").forEach {
            activity.callFromPage("WelnoNexExternal", "openUrl", it)
        }
        // Drains every started activity into a set; the sequence ends at the first null, so order
        // and repeats do not matter.
        val opened = generateSequence { shadowOf(activity).nextStartedActivity?.data?.toString() }.toSet()
        assertEquals(setOf("https://www.example.org/artists", "http://www.example.org/about"), opened)
    }

    @Test
    fun fullscreenCallsHideAndShowTheSystemBars() {
        val activity = runningApp()
        // Only the two bar types are masked out of requestedVisibleTypes, so 0 means both hidden
        // and the full mask means both shown.
        val systemBars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        activity.callFromPage("WelnoNexSystemUi", "setFullscreenEnabled", true)
        assertEquals(0, activity.window.insetsController!!.requestedVisibleTypes and systemBars)
        activity.callFromPage("WelnoNexSystemUi", "setFullscreenEnabled", false)
        assertEquals(systemBars, activity.window.insetsController!!.requestedVisibleTypes and systemBars)
    }

    @Test
    fun backClosesAnOpenFullscreenCoverAndOtherwiseLeaves() {
        val activity = runningApp()
        val isOpen = WebPlaybackBridge.isFullscreenOpenScript
        // Back first asks the page whether a fullscreen cover is open; idling lets that query be
        // evaluated so the test can answer it.
        activity.onBackPressedDispatcher.onBackPressed()
        idleMain()
        // Answering true must lead to the close script with the activity kept; answering false
        // further down must finish it.
        activity.page.answer(isOpen, "true")
        assertEquals(WebPlaybackBridge.closeFullscreenScript, activity.page.evaluations.last().script)
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        idleMain()
        activity.page.answer(isOpen, "false")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun directDownloadsGoToMusicForAudioAndToDownloadsOtherwise() {
        val activity = runningApp()
        // Requests are read back by enqueue order, index 0 for the audio file and 1 for the PDF.
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The last argument is the content length; the user agent given here must be copied into
        // the request headers.
        activity.page.downloadListener.onDownloadStart("https://cdn.example/tracks/song.mp3", "Agent/1", null, "audio/mpeg", 10)
        val audio = shadowOf(manager.getRequest(0))
        // An audio MIME type lands in a WelnoNex folder under Music, while application/pdf goes
        // straight into Download with no subfolder.
        assertTrue(audio.destination.toString().endsWith("/Music/WelnoNex/song.mp3"))
        assertTrue(audio.requestHeaders.any { it.first == "User-Agent" && it.second == "Agent/1" })
        assertEquals("Download saved", ShadowToast.getTextOfLatestToast())

        activity.page.downloadListener.onDownloadStart("https://cdn.example/notes.pdf", "Agent/1", null, "application/pdf", 10)
        assertTrue(shadowOf(manager.getRequest(1)).destination.toString().endsWith("/Download/notes.pdf"))
    }

    @Test
    fun chunkedDownloadLandsInTheMediaStoreAndCancelDeletesIt() {
        val store = mediaStore()
        val activity = runningApp()
        // beginDownload returns an id that each append and finish call must pass back; the colon
        // and question mark in the name each become an underscore.
        val id = activity.callFromPage(downloads, "beginDownload", "My:Song?.mp3", "audio/mpeg") as String
        assertEquals(true, activity.callFromPage(downloads, "appendBase64Chunk", id, base64("hello ")))
        assertEquals(true, activity.callFromPage(downloads, "appendBase64Chunk", id, base64("world")))
        // Finishing must clear IS_PENDING to 0, the media store flag that hides an entry while it
        // is still being written.
        assertEquals(true, activity.callFromPage(downloads, "finishDownload", id))

        // Row 1 is the first insert, because the fake provider numbers rows from its size plus
        // one.
        val row = store.rows.getValue(1)
        assertEquals("My_Song_.mp3", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Music/WelnoNex", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        // Chunks are decoded and appended in call order, so the file reads hello world.
        assertEquals("hello world", String(store.bytesOf(1)))

        // Cancelling an unfinished download deletes its row and file, leaving only row 1.
        val cancelled = activity.callFromPage(downloads, "beginDownload", "b.mp3", "audio/mpeg")
        activity.callFromPage(downloads, "cancelDownload", cancelled)
        assertEquals(setOf(1L), store.rows.keys)
    }

    @Test
    fun chunkedDownloadBelowAndroid10AsksToWriteAndLandsInTheSharedMusicFolder() {
        val activity = runningApp()
        // SDK_INT is a static field shared across the run, so it is set to Android 9 for this
        // block only and reset in finally.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            val id = activity.callFromPage(downloads, "beginDownload", "old.mp3", "audio/mpeg") as String
            // Below Android 10 the media store has no relative paths, so the app is expected to
            // ask for WRITE_EXTERNAL_STORAGE and write the file itself.
            assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in shadowOf(activity).lastRequestedPermission.requestedPermissions)
            assertEquals(true, activity.callFromPage(downloads, "appendBase64Chunk", id, base64("tune")))
            assertEquals(true, activity.callFromPage(downloads, "finishDownload", id))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        // No media store is installed in this test, so the bytes can only be found on disk under
        // the public Music directory.
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        assertEquals("tune", File(music, "WelnoNex/old.mp3").readText())
    }

    @Test
    fun downloadNamesAreSanitisedTypedByExtensionAndUnknownIdsOrBlankChunksRefused() {
        // Registers a flac mapping so a download with a null MIME type can be typed from its
        // extension, which is given in upper case here.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("flac", "audio/flac")
        val store = mediaStore()
        val activity = runningApp()
        // Outer spaces are trimmed and each slash, backslash and pipe becomes an underscore,
        // giving a_b_c_d.FLAC.
        val id = activity.callFromPage(downloads, "beginDownload", " a/b\\c|d.FLAC ", null)
        // A blank name and an empty MIME type fall back to a default name, the generic binary type
        // and a Download subfolder, since the type is not audio.
        activity.callFromPage(downloads, "beginDownload", "  ", "")
        assertEquals("a_b_c_d.FLAC", store.rows.getValue(1).getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("audio/flac", store.rows.getValue(1).getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("welnonex-download", store.rows.getValue(2).getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("application/octet-stream", store.rows.getValue(2).getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Download/WelnoNex", store.rows.getValue(2).getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        // An unknown id, a chunk of only whitespace and finishing an unknown id each return false
        // rather than throwing.
        assertEquals(false, activity.callFromPage(downloads, "appendBase64Chunk", "unknown", base64("x")))
        assertEquals(false, activity.callFromPage(downloads, "appendBase64Chunk", id, " "))
        assertEquals(false, activity.callFromPage(downloads, "finishDownload", "unknown"))
    }

    @Test
    fun backgroundAllowanceIsAskedOnceAndNotificationsWhenPlaying() {
        val controller = startApp()
        val activity = controller.get()
        // The first resume opens the system screen asking to exempt this package from battery
        // optimisation; a later pause and resume must not open it again.
        val prompt = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.action)
        assertEquals(Uri.parse("package:com.welnonex.app"), prompt.data)
        controller.pause().resume()
        assertNull(shadowOf(activity).nextStartedActivity)

        // Notification permission is not requested at startup, only once the page reports that it
        // is playing.
        assertFalse(shadowOf(activity).lastRequestedPermission?.requestedPermissions.orEmpty().contains(Manifest.permission.POST_NOTIFICATIONS))
        activity.page.answer(WebPlaybackBridge.metadataScript, pageState(playing = true))
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun destroyStopsPlaybackCommandsAndUnfinishedDownloads() {
        val store = mediaStore()
        val controller = startApp()
        val activity = controller.get()
        // A playing state starts the playback service and beginDownload leaves a pending row, so
        // destroy has both to clean up.
        activity.page.answer(WebPlaybackBridge.metadataScript, pageState(playing = true))
        activity.callFromPage(downloads, "beginDownload", "half.mp3", "audio/mpeg")
        controller.pause().stop().destroy()

        assertEquals(WebPlaybackService::class.java.name, shadowOf(app as android.app.Application).nextStoppedService.component!!.className)
        // After destroy, a playback command broadcast must not become a command script on the
        // page.
        app.sendBroadcast(Intent(WebPlaybackBridge.ACTION_PLAYBACK_COMMAND).setPackage(app.packageName).putExtra("extra_command", "next"))
        idleMain()
        assertFalse(activity.page.evaluations.any { it.script == WebPlaybackBridge.commandScript("next") })
        // The half-written download's row is gone along with its file.
        assertEquals(0, store.rows.size)
    }
}
