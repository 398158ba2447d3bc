/*
 * Hosts the MarsTube web player in a WebView and connects it to a Media3 MediaController bound to
 * PlaybackService. The page drives playback by calling window.MTNative (the Bridge). Those calls
 * move to the UI thread and act on the controller; for example, setQueue leads to applyQueue,
 * which builds MediaItems. Player events, page loads, onResume and a 500 ms ticker call pushState,
 * which turns controller state into JSON with buildState, caches it in lastState and passes it to
 * window.MTNativeEvent. Hardware keys and Back are routed either to the controller or to page
 * hooks (MTDpadCenter, MTBack) before the default handling. onDestroy stops the ticker and
 * releases the controller before it destroys the WebView.
 */
package sk.ixdalia.marstube

import android.Manifest
import android.annotation.SuppressLint
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import org.json.JSONArray
import org.json.JSONObject

/**
 * Hlavná aktivita.
 *
 * Obsahuje WebView so stránkou MarsTube. Drží MediaController a JS bridge
 * (window.MTNative) synchronizuje stav prehrávača (pozícia, dĺžka, repeat,
 * shuffle, play/pause) s webovým UI každých 500 ms pri prehrávaní.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Holds the WebView and, while a fullscreen video is shown, the custom view stacked above it.
     */
    private lateinit var root: FrameLayout
    private lateinit var webView: WebView

    /**
     * Stays null until the async build in connectController completes, and stays null if that
     * build fails, so every use checks for null first.
     */
    private var controller: MediaController? = null
    /**
     * Non-null exactly while a fullscreen custom view is attached; pushState, dispatchKeyEvent and
     * onBackPressed change their behaviour on it.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Comma-joined media ids of the last queue passed to setMediaItems; applyQueue compares
     * against it to avoid rebuilding the playlist, and stop resets it to empty.
     */
    private var queueSignature: String = ""
    /**
     * Volatile because Bridge.getState reads it on the WebView's JavaScript bridge thread while
     * pushState writes it on the main thread; the initial value tells the page there is no queue
     * yet.
     */
    @Volatile private var lastState: String = "{\"has\":false}"
    /**
     * Set by Bridge.dpadCenterViaJs on the bridge thread and read in dispatchKeyEvent on the main
     * thread; nothing here sets it back to false.
     */
    @Volatile private var dpadViaJs = false
    /**
     * True when the device reports the leanback feature or is currently in television UI mode;
     * lazy so the lookup happens once, after the activity has a context.
     */
    private val isTvDevice: Boolean by lazy {
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)

        root = FrameLayout(this).apply {
            setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.mt_bg))
        }

        // ── WebView ──
        webView = WebView(this).apply {
            setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.mt_bg))
            isFocusable = true
            isFocusableInTouchMode = true
        }
        root.addView(webView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        setContentView(root)

        // ── Nastavenia WebView ──
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportZoom(false)
            builtInZoomControls = false
            // Appends an app marker and, on TV, a TV marker so the server and page can detect the
            // host, e.g. "<default UA> MarsTubeApp/1.2 MarsTubeTV".
            userAgentString = "$userAgentString MarsTubeApp/${BuildConfig.VERSION_NAME}" + if (isTv()) " MarsTubeTV" else ""
        }
        CookieManager.getInstance().setAcceptCookie(true)

        // Registered before the first loadUrl below, so the first page already sees
        // window.MTNative.
        webView.addJavascriptInterface(Bridge(), "MTNative")
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                // Subframe navigations are always left to the WebView.
                if (!request.isForMainFrame) return false
                val uri = request.url
                val home = Uri.parse(startUrl())
                // interné (file:// error strana + doména home) navigujeme priamo,
                // externé linky otvoríme v systémovom prehliadači.
                if (uri.scheme == "file" || uri.host == home.host) return false
                return try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    true
                } catch (e: Exception) {
                    false
                }
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                if (request.isForMainFrame) {
                    view.loadUrl("file:///android_asset/offline.html")
                }
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Gives every freshly loaded page the current player state without waiting for a
                // player event.
                pushState()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second fullscreen request while one is open is refused at once by telling the
                // caller it was hidden.
                if (customView != null) { callback.onCustomViewHidden(); return }
                customView = view; customViewCallback = callback
                root.addView(view, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // Hiding the WebView pairs with pushState skipping JavaScript while customView is
                // set.
                webView.visibility = View.GONE
                setImmersiveMode(true)
            }
            override fun onHideCustomView() {
                // Reverses onShowCustomView, then notifies the callback so the page leaves its
                // fullscreen state.
                customView?.let { root.removeView(it) }
                customView = null
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
                webView.visibility = View.VISIBLE
                setImmersiveMode(false)
            }
        }

        // A saved bundle restores the history that onSaveInstanceState stored; otherwise the start
        // URL is loaded.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            webView.loadUrl(startUrl())
        }

        askNotificationPermission()
        connectController()
        // The ticker reposts itself every 500 ms until onDestroy removes it.
        handler.post(ticker)
    }

    private fun isTv(): Boolean = isTvDevice

    private fun startUrl(): String = "https://player.example/play/"

    /**
     * Replaces the stored intent so later getIntent calls return the newest one.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent) }

    // ── MediaController ──────────────────────────────────────────────────

    private fun connectController() {
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        // Runs on the main executor, so the controller is assigned and used on the UI thread, like
        // every other controller access here.
        future.addListener({
            // If the connection fails, controller stays null: bridge calls then do nothing and
            // media keys fall back to default handling.
            try {
                controller = future.get()
                controller?.addListener(object : Player.Listener {
                    // Each discrete player change is pushed at once; position changes during
                    // playback are covered by the ticker instead.
                    override fun onIsPlayingChanged(isPlaying: Boolean) { pushState() }
                    override fun onPlaybackStateChanged(state: Int) { pushState() }
                    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) { pushState() }
                    override fun onRepeatModeChanged(repeatMode: Int) { pushState() }
                    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) { pushState() }
                })
                // Initial push so the page reflects a session that was already playing before this
                // activity connected.
                pushState()
            } catch (_: Exception) { /* controller nedostupný */ }
        }, ContextCompat.getMainExecutor(this))
    }

    /** JSON stav prehrávača pre JS bridge (window.MTNativeEvent). */
    private fun buildState(): String {
        val c = controller
        return JSONObject().apply {
            // With no controller or an empty queue the page gets only {"has":false}.
            if (c == null || c.mediaItemCount == 0) {
                put("has", false)
            } else {
                // Typical output:
                // {"has":true,"id":"a","index":1,"count":3,"playing":true,"buffering":false,"ended":false,"pos":42000,"dur":180000,"repeat":"all","shuffle":false}.
                put("has", true)
                put("id", c.currentMediaItem?.mediaId ?: "")
                put("index", c.currentMediaItemIndex)
                put("count", c.mediaItemCount)
                put("playing", c.isPlaying)
                put("buffering", c.playbackState == Player.STATE_BUFFERING)
                put("ended", c.playbackState == Player.STATE_ENDED)
                put("pos", c.currentPosition)
                // An unknown duration (C.TIME_UNSET, e.g. before the item is prepared) is reported
                // as 0 rather than as the sentinel value.
                put("dur", if (c.duration == C.TIME_UNSET) 0L else c.duration)
                // Uses the same strings that setRepeat and applyQueue accept.
                put("repeat", when (c.repeatMode) {
                    Player.REPEAT_MODE_ONE -> "one"
                    Player.REPEAT_MODE_ALL -> "all"
                    else -> "off"
                })
                put("shuffle", c.shuffleModeEnabled)
            }
        }.toString()
    }

    /** Pushne stav do window.MTNativeEvent(state) v JS bridge. Pri otvorenom
     *  fullscreen videu nijaký JS neposielame. */
    fun pushState() {
        // lastState is refreshed even in fullscreen, so getState stays current while the push
        // itself is skipped.
        lastState = buildState()
        if (customView != null) return
        // The && guard makes this a no-op on pages without MTNativeEvent; the JSON is inserted
        // directly as an object literal argument.
        webView.evaluateJavascript("window.MTNativeEvent&&window.MTNativeEvent($lastState)", null)
    }

    /** Periodické posielanie stavu počas prehrávania. */
    private val ticker = object : Runnable {
        override fun run() {
            // Pushes only while playing, but keeps rescheduling so ticking resumes as soon as
            // playback starts again.
            if (controller?.isPlaying == true) pushState()
            handler.postDelayed(this, 500)
        }
    }

    private fun applyQueue(json: String, index: Int, repeat: String, shuffle: Boolean) {
        val c = controller ?: return
        val arr = JSONArray(json)
        // Two items with ids "a" and "b" give "a,b"; an item without an id contributes an empty
        // segment.
        val ids = (0 until arr.length()).joinToString(",") { arr.getJSONObject(it).optString("id") }
        // Repeat and shuffle are applied before the branch below, so a call with an unchanged
        // queue still updates them.
        c.repeatMode = when (repeat) {
            "one" -> Player.REPEAT_MODE_ONE
            "all" -> Player.REPEAT_MODE_ALL
            else -> Player.REPEAT_MODE_OFF
        }
        c.shuffleModeEnabled = shuffle
        // Rovnaká fronta → len seekTo bez nového setMediaItems.
        if (ids == queueSignature && c.mediaItemCount == arr.length()) {
            c.seekTo(index, 0)
            c.play()
            return
        }
        val items = ArrayList<MediaItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val id = o.optString("id")
            val meta = MediaMetadata.Builder()
                .setTitle(o.optString("title"))
                .setArtist(o.optString("artist"))
                .setAlbumTitle("MarsTube")
                .apply {
                    val th = o.optString("thumb")
                    // Artwork is set only for a non-empty thumb URL.
                    if (th.isNotEmpty()) setArtworkUri(Uri.parse(th))
                }
                .build()
            // Bez https URL streamujeme zo serverového endpointu (play.php).
            var streamUrl = o.optString("url")
            // A missing or non-https URL falls back to the server endpoint; e.g. id "x y" becomes
            // "<startUrl>play.php?id=x%20y&mode=audio".
            if (!streamUrl.startsWith("https://")) {
                streamUrl = "${startUrl()}play.php?id=${Uri.encode(id)}&mode=audio"
            }
            items.add(MediaItem.Builder()
                .setMediaId(id)
                .setUri(streamUrl)
                .setMediaMetadata(meta)
                .build())
        }
        // The index is clamped to the list: 7 with three items becomes 2, and an empty list gives
        // 0; playback starts at 0 ms.
        c.setMediaItems(items, index.coerceIn(0, (items.size - 1).coerceAtLeast(0)), 0)
        // Recorded only after setMediaItems succeeds; a JSON error earlier throws out of
        // applyQueue and leaves the old signature.
        queueSignature = ids
        c.prepare()
        c.play()
    }

    private fun setImmersiveMode(on: Boolean) {
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        if (on) {
            // While hidden, the bars can reappear briefly with a swipe.
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun askNotificationPermission() {
        // Only on Android 13 and later, where POST_NOTIFICATIONS is a runtime permission, and only
        // when it is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    // TV záloha: keď JS zavolá dpadCenterViaJs(), DPAD_CENTER posielame
    // do window.MTDpadCenter a natívne ho nespracúvame.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Consumes both the down and up events of DPAD_CENTER so the native click never fires; the
        // page hook runs once per press, on the first ACTION_DOWN.
        if (dpadViaJs && customView == null && event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
                webView.evaluateJavascript("window.MTDpadCenter&&window.MTDpadCenter()", null)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    // ── Hardvérové media klávesy → MediaController (PlaybackService) ──
    // Play/pause, next/prev a pretáčanie o 15 s. Keď nemáme žiadnu frontu,
    // padneme späť na predvolené správanie.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Without a controller or a queue, every key goes to default handling.
        val c = controller ?: return super.onKeyDown(keyCode, event)
        if (c.mediaItemCount <= 0) return super.onKeyDown(keyCode, event)
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                if (c.isPlaying) c.pause() else c.play()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> { c.play(); return true }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> { c.pause(); return true }
            // Reuses the Bridge's skip logic; its runOnUiThread call runs immediately because this
            // already runs on the main thread.
            KeyEvent.KEYCODE_MEDIA_NEXT -> { Bridge().next(); return true }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> { Bridge().prev(); return true }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                // Example: 10 000 ms plus 15 s gives 25 000 ms; rewinding from 8 000 ms is clamped
                // to 0.
                c.seekTo(c.currentPosition + 15_000); return true
            }
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                c.seekTo(maxOf(0L, c.currentPosition - 15_000)); return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    // ── Systémové tlačidlo späť ──

    private fun isIndexPage(): Boolean {
        // With no loaded URL the page counts as not the index, so Back falls through to history or
        // exit.
        val current = webView.url ?: return false
        val uri = Uri.parse(current)
        val home = Uri.parse(startUrl())
        if (uri.host != home.host) return false
        // A home path of "/play/" trims to "/play", which matches "/play", "/play/" and
        // "/play/index.php"; the query string is ignored.
        val start = (home.path ?: "").trimEnd('/')
        val now = (uri.path ?: "").trimEnd('/')
        return now == start || now == "$start/index.php"
    }

    private fun exitApp() { finish() }

    private var exitDialog: AlertDialog? = null
    private fun confirmExit() {
        // Stops repeated Back presses from stacking dialogs.
        if (exitDialog?.isShowing == true) return
        exitDialog = AlertDialog.Builder(this, R.style.Theme_MarsTube_Dialog)
            .setTitle(R.string.exit_title)
            .setMessage(R.string.exit_message)
            .setPositiveButton(R.string.exit_yes) { _, _ -> exitApp() }
            .setNegativeButton(R.string.exit_no, null)
            .create().also { dlg ->
                dlg.show()
                // Focus na bezpečnú možnosť (Nie).
                dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.requestFocus()
            }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("GestureBackNavigation")
    override fun onBackPressed() {
        // fullscreen video otvorené → zavrieť fullscreen
        if (customView != null) {
            // Goes through the client's onHideCustomView so the teardown matches the
            // page-initiated path.
            webView.webChromeClient?.onHideCustomView()
            return
        }
        // 1) web má vlastné dialógy → MTBack() zavrie vrchný dialóg a vráti
        //    true; ak nie je otvorený žiadny, vráti false.
        webView.evaluateJavascript(
            "(function(){return !!(window.MTBack&&window.MTBack());})()"
        ) { res ->
            if (res == "true") return@evaluateJavascript
            // 2) indexová stránka → opýtať sa na koniec; 3) web history → späť
            if (isIndexPage()) confirmExit()
            else if (webView.canGoBack()) webView.goBack()
            else exitApp()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView history in the same bundle that onCreate passes to restoreState.
        webView.saveState(outState)
    }

    /**
     * Pushes state on return so the page catches up on changes made while the activity was in the
     * background.
     */
    override fun onResume() { super.onResume(); webView.onResume(); pushState() }
    override fun onPause() { super.onPause() }

    override fun onDestroy() {
        // The ticker is removed first so it cannot call pushState on a destroyed WebView; the
        // bridge is detached and the view removed before destroy().
        handler.removeCallbacks(ticker)
        controller?.release(); controller = null
        // Pred destroy() odpojíme bridge od WebView.
        webView.removeJavascriptInterface("MTNative")
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    // ── JavaScript bridge (window.MTNative) ──

    inner class Bridge {
        /**
         * WebView calls these methods on its own bridge thread; those that touch views or the
         * controller hop to the UI thread with runOnUiThread.
         */
        @JavascriptInterface fun isApp() = true
        @JavascriptInterface fun isTv(): Boolean = this@MainActivity.isTv()
        @JavascriptInterface fun dpadCenterViaJs() { dpadViaJs = true }
        @JavascriptInterface fun supportsRadio(): Boolean = true

        @JavascriptInterface
        fun showKeyboard() {
            runOnUiThread {
                webView.requestFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Waits 90 ms after requesting focus before asking the input method to show.
                webView.postDelayed({ imm.showSoftInput(webView, 0) }, 90)
            }
        }

        @JavascriptInterface
        fun hideKeyboard() {
            runOnUiThread {
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(webView.windowToken, 0)
            }
        }

        @JavascriptInterface
        fun setKeepAwake(on: Boolean) {
            runOnUiThread {
                if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        /**
         * Reads only the volatile cache, so it needs no hop to the UI thread.
         */
        @JavascriptInterface fun getState(): String = lastState

        @JavascriptInterface
        fun setQueue(json: String, index: Int, repeat: String, shuffle: Boolean) {
            runOnUiThread {
                // Malformed queue JSON is swallowed; the page gets no error and the previous queue
                // keeps playing.
                try { applyQueue(json, index, repeat, shuffle) } catch (e: Exception) { /* ignoruj */ }
            }
        }
        @JavascriptInterface fun pause() { runOnUiThread { controller?.pause() } }
        @JavascriptInterface fun resume() { runOnUiThread { controller?.play() } }
        @JavascriptInterface fun seekTo(ms: Long) { runOnUiThread { controller?.seekTo(ms) } }

        @JavascriptInterface fun next() {
            runOnUiThread {
                val c = controller ?: return@runOnUiThread
                // At the end of the queue it wraps to the first item only with repeat-all;
                // otherwise it does nothing.
                if (c.hasNextMediaItem()) c.seekToNextMediaItem()
                else if (c.repeatMode == Player.REPEAT_MODE_ALL) c.seekTo(0, 0)
            }
        }
        @JavascriptInterface fun prev() {
            runOnUiThread {
                val c = controller ?: return@runOnUiThread
                // Past 5 s, or on the first item, it restarts the current item; e.g. at 3 000 ms
                // on item 2 it moves to item 1.
                if (c.currentPosition > 5000 || !c.hasPreviousMediaItem()) c.seekTo(0)
                else c.seekToPreviousMediaItem()
            }
        }
        /**
         * Any unrecognised mode string means repeat off.
         */
        @JavascriptInterface fun setRepeat(mode: String) { runOnUiThread { controller?.repeatMode = when(mode){"one"->Player.REPEAT_MODE_ONE;"all"->Player.REPEAT_MODE_ALL;else->Player.REPEAT_MODE_OFF} } }
        @JavascriptInterface fun setShuffle(on: Boolean) { runOnUiThread { controller?.shuffleModeEnabled = on } }
        /**
         * Clearing the items and the signature lets the following pushState report {"has":false},
         * and the next setQueue rebuilds the playlist.
         */
        @JavascriptInterface fun stop() { runOnUiThread { controller?.stop(); controller?.clearMediaItems(); queueSignature = ""; pushState() } }
    }
}
