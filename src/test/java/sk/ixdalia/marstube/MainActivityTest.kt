/*
 * These tests launch MainActivity from the package's launch intent under Robolectric, with
 * PlaybackService created and its binder registered so that the activity's controller connects to
 * a real media session in the same process. Each test then drives the activity through the
 * page-facing bridge exposed on the WebView as "MTNative", the WebView's clients, key events or
 * back presses. It checks the effect on the player of the service's single session, the loaded
 * URLs, dialogs and window flags. Controller commands and other posted work only land after the
 * main looper is idled, so calls are followed by idle(). The service is torn down after every
 * test.
 */
package sk.ixdalia.marstube

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSessionService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Page the activity is expected to load first; the fallback media URLs in the queue tests are
 * built on this base.
 */
private const val START = "https://player.example/play/"
/**
 * Three items: a carries full metadata and an https url, b has only a title, and c has an http
 * url. The setQueue test shows that b and c both end up at START + play.php?id=<id>&mode=audio,
 * while a's url is used as given.
 */
private const val QUEUE = """[{"id":"a","title":"Pieseň A","artist":"Umelec","thumb":"https://player.example/a.jpg","url":"https://cdn.example/a.mp3"},
    {"id":"b","title":"Pieseň B"},{"id":"c","url":"http://cdn.example/c.mp3"}]"""

/** MainActivity tak, ako ju spúšťa manifest; PlaybackService pripojený ako v Androide. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only a controller here; the service itself is created per test in bindService, so each test
     * gets a fresh player.
     */
    private val service = Robolectric.buildService(PlaybackService::class.java)
    private lateinit var activity: MainActivity
    private lateinit var web: WebView
    /**
     * single() throws unless the service holds exactly one session, so tests also assert
     * implicitly that the activity never opened a second one.
     */
    private val player get() = service.get().sessions.single().player
    private val bridge get() = shadowOf(web).getJavascriptInterface("MTNative") as MainActivity.Bridge

    /**
     * Runs before start(), because the activity connects at setup. Mapping the component name to
     * the service's onBind result makes Robolectric hand that binder to bindService calls, so a
     * controller aimed at PlaybackService reaches this instance.
     */
    @Before fun bindService() {
        service.create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
    }

    @After fun destroyService() { service.destroy() }

    /**
     * setup() drives create, start and resume, then found() caches the views, so every test must
     * call start() before touching activity, web or bridge.
     */
    private fun start(): ActivityController<MainActivity> {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().also { found(it.get()) }
    }

    /**
     * Assumes the content view's first child is a container whose child 0 is the WebView; idle()
     * lets the controller connection and initial loads finish.
     */
    private fun found(a: MainActivity) { activity = a; web = root().getChildAt(0) as WebView; idle() }
    private fun root() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * localConfiguration exists only for items built with a URI; !! fails the test otherwise.
     */
    private fun uri(i: Int) = player.getMediaItemAt(i).localConfiguration!!.uri.toString()

    /**
     * The main flag separates main-frame navigations from subresource requests, which the client
     * under test treats differently.
     */
    private fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * After recreate() the new WebView reports no loaded URL, so a recreated activity does not
     * reload START.
     */
    @Test fun opensStartUrl() {
        val started = start()
        assertEquals(1, service.get().sessions.size) // controller aktivity sa pripojil k relácii
        assertEquals(ContextCompat.getColor(app, R.color.mt_bg), (root().background as ColorDrawable).color)
        assertEquals(START, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" MarsTubeApp/1.0.0"))
        assertTrue(shadowOf(web).getJavascriptInterface("MTNative") is MainActivity.Bridge)
        found(started.recreate().get())
        assertNull(shadowOf(web).lastLoadedUrl)
    }

    /**
     * Same-host pages, the bundled offline page and subframe requests to other hosts all stay in
     * the WebView (false); only a main-frame link to another host is sent out as ACTION_VIEW.
     */
    @Test fun linksToOtherHostsOpenInBrowser() {
        start()
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, request(START + "watch.php?v=1")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("file:///android_asset/offline.html")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://other.example/", main = false)))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/x")))
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://other.example/x", sent.action to sent.dataString)
        // With activity checking on, an intent nothing resolves fails to start, and the client
        // then returns false and keeps the link in the WebView.
        shadowOf(app).checkActivities(true) // žiadny prehliadač
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://other.example/x")))
    }

    /**
     * A failing subresource such as app.js leaves START loaded; only a main-frame error switches
     * to the offline asset, whose link leads back to START.
     */
    @Test fun loadErrorShowsOfflinePage() {
        start()
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        shadowOf(web).webViewClient.onReceivedError(web, request(START + "app.js", main = false), error)
        assertEquals(START, shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onReceivedError(web, request(START), error)
        assertEquals("file:///android_asset/offline.html", shadowOf(web).lastLoadedUrl)
        assertTrue(app.assets.open("offline.html").reader().readText().contains("href=\"$START\""))
    }

    /**
     * While one custom view is shown, a second request is refused by invoking its callback at
     * once. Back then hides the first view, calls its callback, removes it and shows the WebView
     * again.
     */
    @Test fun fullscreenVideoReplacesWebView() {
        start()
        val hidden = mutableListOf<String>()
        val video = View(activity)
        web.webChromeClient!!.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden += "video" })
        assertSame(video, root().getChildAt(1))
        assertEquals(View.GONE, web.visibility)
        web.webChromeClient!!.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback { hidden += "druhé" })
        assertEquals(listOf("druhé"), hidden)
        activity.onBackPressed()
        assertEquals(listOf("druhé", "video"), hidden)
        assertEquals(1, root().childCount)
        assertEquals(View.VISIBLE, web.visibility)
    }

    /**
     * Arguments are the queue JSON, the start index, the repeat name and the shuffle flag.
     */
    @Test fun setQueueLoadsThePlayer() {
        start()
        bridge.setQueue(QUEUE, 1, "all", true); idle()
        val p = player
        assertEquals(listOf("a", "b", "c"), (0 until p.mediaItemCount).map { p.getMediaItemAt(it).mediaId })
        assertEquals(1, p.currentMediaItemIndex)
        assertEquals("https://cdn.example/a.mp3", uri(0))
        assertEquals(START + "play.php?id=b&mode=audio", uri(1))
        assertEquals(START + "play.php?id=c&mode=audio", uri(2))
        with(p.getMediaItemAt(0).mediaMetadata) {
            assertEquals(listOf("Pieseň A", "Umelec", "https://player.example/a.jpg"), listOf(title, artist, artworkUri).map { it.toString() })
        }
        // "all" maps to REPEAT_MODE_ALL, true turns shuffle on, and loading also starts playback.
        assertTrue(p.repeatMode == Player.REPEAT_MODE_ALL && p.shuffleModeEnabled && p.playWhenReady)
        val first = p.getMediaItemAt(0)
        // Same JSON again: the items are not rebuilt, only the index, repeat and shuffle change.
        bridge.setQueue(QUEUE, 2, "off", false); idle()
        assertSame(first, p.getMediaItemAt(0)) // rovnaká fronta → len seek
        assertEquals(2, p.currentMediaItemIndex)
        // Malformed JSON leaves the player untouched, so repeat stays "off" from the previous call
        // rather than becoming "one", and the three items remain.
        bridge.setQueue("{", 0, "one", true); idle()
        assertTrue(p.repeatMode == Player.REPEAT_MODE_OFF && p.mediaItemCount == 3)
    }

    /**
     * Trace of indices: prev at 0 stays at 0, then next three times gives 1, 2 and 2, because
     * repeat off stops at the end. With repeat all from index 1, next, next gives 2 then wraps to
     * 0.
     */
    @Test fun transportFromThePage() {
        start()
        bridge.setQueue(QUEUE, 0, "off", false); idle()
        val p = player
        bridge.pause(); idle(); assertFalse(p.playWhenReady)
        bridge.resume(); idle(); assertTrue(p.playWhenReady)
        bridge.prev(); bridge.next(); bridge.next(); bridge.next(); idle()
        assertEquals(2, p.currentMediaItemIndex)
        bridge.prev(); idle(); assertEquals(1, p.currentMediaItemIndex)
        bridge.setRepeat("all"); bridge.next(); bridge.next(); bridge.setShuffle(true); idle()
        assertTrue(p.currentMediaItemIndex == 0 && p.repeatMode == Player.REPEAT_MODE_ALL && p.shuffleModeEnabled)
        bridge.stop(); idle()
        assertEquals(0, p.mediaItemCount)
        // After stop the queue is empty and the state shrinks to just has:false.
        assertEquals("{\"has\":false}", bridge.getState())
    }

    /**
     * Each player change is pushed to the page as the same JSON that getState returns, wrapped in
     * a guarded call to window.MTNativeEvent.
     */
    @Test fun stateGoesToThePage() {
        start()
        bridge.setQueue(QUEUE, 1, "one", false); idle()
        val js = shadowOf(web).lastEvaluatedJavascript
        val sent = js.substringAfter("window.MTNativeEvent&&window.MTNativeEvent(").removeSuffix(")")
        assertEquals(bridge.getState(), sent)
        val state = JSONObject(sent)
        assertEquals(listOf(true, "b", 1, 3, "one", false),
            listOf("has", "id", "index", "count", "repeat", "shuffle").map { state.get(it) })
        assertTrue(listOf("playing", "buffering", "ended", "pos", "dur").all { state.has(it) })
        // While a fullscreen view is up, a repeat change sends no new event, yet getState still
        // reflects it.
        web.webChromeClient!!.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback {})
        bridge.setRepeat("all"); idle()
        assertEquals(js, shadowOf(web).lastEvaluatedJavascript)
        assertEquals("all", JSONObject(bridge.getState()).get("repeat"))
    }

    /**
     * Media keys are not consumed while the queue is empty; once loaded, pause, play/pause, next,
     * previous, fast forward and rewind are all consumed.
     */
    @Test fun mediaKeysActOnTheQueue() {
        start()
        fun key(code: Int) = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)).also { idle() }
        assertFalse(key(KeyEvent.KEYCODE_MEDIA_NEXT))
        bridge.setQueue(QUEUE, 0, "off", false); idle()
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PAUSE)); assertFalse(player.playWhenReady)
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)); assertTrue(player.playWhenReady)
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_NEXT)); assertEquals(1, player.currentMediaItemIndex)
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PREVIOUS)); assertEquals(0, player.currentMediaItemIndex)
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) && key(KeyEvent.KEYCODE_MEDIA_REWIND))
    }

    /**
     * D-pad center reaches the page only after the page opts in through dpadCenterViaJs; from then
     * on the key is consumed and forwarded as a guarded MTDpadCenter call.
     */
    @Test fun dpadCenterGoesToThePage() {
        start()
        val center = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        activity.dispatchKeyEvent(center)
        assertFalse(shadowOf(web).lastEvaluatedJavascript.contains("MTDpadCenter"))
        bridge.dpadCenterViaJs()
        assertTrue(activity.dispatchKeyEvent(center))
        assertEquals("window.MTDpadCenter&&window.MTDpadCenter()", shadowOf(web).lastEvaluatedJavascript)
    }

    /**
     * The leanback feature must be set before start(), since the TV check and the user agent
     * suffix are fixed at setup.
     */
    @Test fun pageHelpersOnTv() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        start()
        assertTrue(bridge.isTv() && web.settings.userAgentString.endsWith(" MarsTubeApp/1.0.0 MarsTubeTV"))
        val keepOn = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        bridge.setKeepAwake(true); assertTrue(keepOn())
        bridge.setKeepAwake(false); assertFalse(keepOn())
        val imm = shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        // showKeyboard takes effect after a delay, so the looper is advanced by 100 ms;
        // hideKeyboard acts at once.
        bridge.showKeyboard(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(imm.isSoftInputVisible)
        bridge.hideKeyboard(); assertFalse(imm.isSoftInputVisible)
    }

    /**
     * Back first asks the page through evaluateJavascript, and the answer is fed to the captured
     * callback by hand.
     */
    @Test fun backAsksThePageThenLeaves() {
        start()
        fun back(pageAnswer: String) {
            activity.onBackPressed(); shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
        }
        // true means the page handled back: no dialog and the activity stays.
        back("true")
        assertTrue(ShadowDialog.getLatestDialog() == null && !activity.isFinishing)
        val dialog = { ShadowDialog.getLatestDialog() as AlertDialog }
        // On the start page a false answer opens a confirm dialog: the negative button keeps the
        // activity, the positive one finishes it.
        back("false") // indexová stránka
        assertEquals("Nie", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        assertFalse(activity.isFinishing)
        back("false")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(activity.isFinishing)
        shadowOf(activity).resetIsFinishing()
        // On another page with history, false leads to WebView.goBack; without history the
        // activity finishes with no dialog.
        web.loadUrl(START + "watch.php?v=1"); shadowOf(web).setCanGoBack(true)
        back("false")
        assertTrue(shadowOf(web).goBackInvocations == 1 && !activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        back("false")
        assertTrue(activity.isFinishing)
    }

    @Test fun asksForNotifications() {
        start()
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    /**
     * Destroying the activity leaves the session and its three items in the service; only
     * destroying the service releases the player.
     */
    @Test fun serviceOutlivesTheActivity() {
        val started = start()
        bridge.setQueue(QUEUE, 0, "off", false); idle()
        val session = service.get().sessions.single()
        started.pause().stop().destroy(); idle()
        assertEquals(listOf(session), service.get().sessions)
        assertEquals(3, session.player.mediaItemCount)
        service.destroy()
        assertTrue((session.player as ExoPlayer).isReleased)
    }
}
