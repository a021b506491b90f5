/*
 * Runs a single screen that swaps one content frame between a WebView showing the site and an
 * inflated watch-control panel, following the state flow of WatchViewModel. Tab buttons only ask
 * the view model to change tab; the collector started in onCreate reacts by building or reusing
 * the matching view, rebinding the watch panel on later emissions, and restyling both tabs. The
 * WebView and the watch panel are each built once and kept in fields, so switching tabs reattaches
 * them rather than recreating them. WebView history is saved inside the instance state and
 * restored only when the WebView is first built. File chooser requests from the page go through
 * one pending callback to the photo picker or a content fallback.
 */
package fit.thycc.watch

import android.Manifest
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.android.material.switchmaterial.SwitchMaterial

import fit.thycc.watch.data.AppPrefs
import fit.thycc.watch.sync.SessionApiClient
import fit.thycc.watch.sync.warmCookieManager
import fit.thycc.watch.ui.AppTab
import fit.thycc.watch.ui.UiState
import fit.thycc.watch.ui.WatchViewModel

import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * The WebView's own saved state is nested as a separate bundle under this key inside the
         * activity's instance state.
         */
        private const val KEY_WEBVIEW_STATE = "thycc_webview_state"
    }

    private lateinit var vm: WatchViewModel
    private lateinit var content: FrameLayout
    private lateinit var tabSite: Button
    private lateinit var tabWatch: Button
    private var webView: WebView? = null
    private var watchView: View? = null
    /**
     * Null after creation or recreation, so the first emitted state always builds and attaches a
     * view.
     */
    private var displayedTab: AppTab? = null
    /**
     * Set in onCreate and cleared by showSite on first use; the WebView field is never reset, so
     * it is consumed at most once.
     */
    private var restoredWebViewState: Bundle? = null

    /**
     * At most one page chooser callback is held; each result handler takes it and nulls the field
     * before answering, so no callback is answered twice.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Results are ignored; the request is fired from onCreate on each creation.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { }

    /**
     * A null uri means the picker was cancelled, so nothing is imported.
     */
    private val gbExportPicker =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) vm.importGadgetbridgeExport(uri)
        }

    private val pickVisualMedia =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            val cb = filePathCallback
            // Clearing the field before answering keeps a re-entrant chooser from seeing a stale
            // callback; a null array tells the WebView the choice was cancelled.
            filePathCallback = null
            cb?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
        }

    private val pickContentFallback =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            val cb = filePathCallback
            filePathCallback = null
            cb?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        warmCookieManager(this)
        // Cookies are accepted app-wide before any WebView exists, so the session set by the
        // site's login is stored.
        CookieManager.getInstance().setAcceptCookie(true)
        setContentView(R.layout.activity_main)
        // Read before collection starts so that showSite finds it when the first SITE state
        // arrives.
        restoredWebViewState = savedInstanceState?.getBundle(KEY_WEBVIEW_STATE)

        vm = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application),
        )[WatchViewModel::class.java]

        content = findViewById(R.id.content)
        tabSite = findViewById(R.id.tabSite)
        tabWatch = findViewById(R.id.tabWatch)
        tabSite.setOnClickListener { vm.selectTab(AppTab.SITE) }
        // A status refresh is requested on every tap, even when the watch tab is already shown.
        tabWatch.setOnClickListener {
            vm.refreshGadgetbridgeStatus()
            vm.selectTab(AppTab.WATCH)
        }

        requestRuntimePermissions()

        // Collection stops below STARTED and restarts on return; because displayedTab survives, a
        // restart on the same tab only rebinds.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                vm.state.collect { st ->
                    if (displayedTab != st.tab) {
                        displayedTab = st.tab
                        when (st.tab) {
                            AppTab.SITE -> showSite()
                            AppTab.WATCH -> showWatch(st)
                        }
                    } else if (st.tab == AppTab.WATCH) {
                        bindWatch(st)
                    }
                    styleTabs(st.tab)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // If the site tab was never opened nothing is saved, and the next build loads the base
        // URL.
        val web = webView ?: return
        val b = Bundle()
        web.saveState(b)
        outState.putBundle(KEY_WEBVIEW_STATE, b)
    }

    /**
     * The selected tab gets the green background with ink text; the other gets the panel
     * background with normal text.
     */
    private fun styleTabs(tab: AppTab) {
        val green = ContextCompat.getColor(this, R.color.thycc_green)
        val panel = ContextCompat.getColor(this, R.color.thycc_panel)
        val ink = ContextCompat.getColor(this, R.color.thycc_ink)
        val text = ContextCompat.getColor(this, R.color.thycc_text)
        tabSite.backgroundTintList = ColorStateList.valueOf(
            if (tab == AppTab.SITE) green else panel,
        )
        tabSite.setTextColor(if (tab == AppTab.SITE) ink else text)
        tabWatch.backgroundTintList = ColorStateList.valueOf(
            if (tab == AppTab.WATCH) green else panel,
        )
        tabWatch.setTextColor(if (tab == AppTab.WATCH) ink else text)
    }

    private fun showSite() {
        // Created only on the first call; later calls reuse the same WebView with its page and
        // back history.
        val web = webView ?: WebView(this).also { wv ->
            wv.settings.javaScriptEnabled = true
            wv.settings.domStorageEnabled = true
            wv.settings.allowFileAccess = true
            wv.settings.mediaPlaybackRequiresUserGesture = false
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
            wv.webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams,
                ): Boolean {
                    // An earlier unanswered chooser is answered with null before being replaced,
                    // so the WebView is not left waiting on it.
                    this@MainActivity.filePathCallback?.onReceiveValue(null)
                    this@MainActivity.filePathCallback = filePathCallback
                    // Returning true promises the WebView an answer through the stored callback;
                    // if launching fails the callback is answered with null and false is returned.
                    // Only images are offered, whatever fileChooserParams asks for.
                    return try {
                        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(
                                this@MainActivity,
                            )
                        ) {
                            pickVisualMedia.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        } else {
                            pickContentFallback.launch("image/*")
                        }
                        true
                    } catch (_: Exception) {
                        this@MainActivity.filePathCallback?.onReceiveValue(null)
                        this@MainActivity.filePathCallback = null
                        false
                    }
                }
            }
            wv.webViewClient = object : WebViewClient() {
                // Only the site's own hosts (the base URL's host and its www. form) load in the
                // WebView; other hosts are not loaded.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    val host = request.url.host ?: return false
                    val siteHost = Uri.parse(vm.state.value.baseUrl).host
                    return host != siteHost && host != "www.$siteHost"
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // Flushing first writes out cookies the page just set, before the login cookie
                    // check runs.
                    CookieManager.getInstance().flush()
                    val u = url.lowercase()
                    // Needs the login cookie and a URL that is a known app page or any page other
                    // than login, register or verify. Example: ".../login.php" makes every clause
                    // false, so no sign-in is reported even with the cookie.
                    val looksAuthed = SessionApiClient.hasLoginCookie(vm.state.value.baseUrl) &&
                        (
                            u.contains("/app.php") ||
                                u.contains("/account.php") ||
                                u.contains("/metrics.php") ||
                                u.contains("/import.php") ||
                                (!u.contains("/login.php") && !u.contains("/register.php") && !u.contains("/verify-"))
                            )
                    // Can fire on every finished page while signed in, not once per login.
                    if (looksAuthed) vm.onWebViewPossiblySignedIn()
                }
            }
            val restored = restoredWebViewState
            restoredWebViewState = null
            if (restored != null && wv.restoreState(restored) != null) {
                // page restored
            } else {
                wv.loadUrl(vm.state.value.baseUrl.trimEnd('/') + "/")
            }
            webView = wv
        }
        attachContent(web)
    }

    private fun showWatch(st: UiState) {
        // Listeners are wired only at inflation; all changing text is filled in by bindWatch.
        val view = watchView ?: layoutInflater.inflate(R.layout.view_watch, content, false).also { v ->
            v.findViewById<Button>(R.id.btnConnectKey).setOnClickListener {
                vm.refreshSessionAndProvision()
            }
            v.findViewById<Button>(R.id.btnRefreshKey).setOnClickListener { vm.forceRotateKey() }
            v.findViewById<Button>(R.id.btnGbOpen).setOnClickListener {
                vm.openOrInstallGadgetbridge()
            }
            v.findViewById<Button>(R.id.btnGbSync).setOnClickListener {
                vm.triggerGadgetbridgeSync()
            }
            v.findViewById<Button>(R.id.btnGbImport).setOnClickListener {
                // The wildcard type lets export files with unrecognised MIME types still be
                // chosen.
                gbExportPicker.launch(
                    arrayOf(
                        "application/octet-stream",
                        "application/x-sqlite3",
                        "application/vnd.sqlite3",
                        "application/zip",
                        "*/*",
                    ),
                )
            }
            v.findViewById<Button>(R.id.btnScan).setOnClickListener { vm.scan() }
            v.findViewById<Button>(R.id.btnPull).setOnClickListener { vm.pullSample() }
            v.findViewById<Button>(R.id.btnSimulate).setOnClickListener { vm.simulate() }
            v.findViewById<Button>(R.id.btnSync).setOnClickListener { vm.syncToThycc() }
            v.findViewById<SwitchMaterial>(R.id.switchAutoSync).setOnCheckedChangeListener { _, isChecked ->
                vm.setAutoSyncEnabled(isChecked)
            }
            watchView = v
        }
        // Bound before attaching so the panel shows current state when it appears.
        bindWatch(st)
        attachContent(view)
    }

    private fun attachContent(child: View) {
        // A view already in the frame is left in place; otherwise the frame is emptied so it holds
        // only the new child.
        if (child.parent === content) return
        content.removeAllViews()
        content.addView(child, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun bindWatch(st: UiState) {
        // Returns quietly until showWatch has inflated the panel.
        val v = watchView ?: return
        v.findViewById<TextView>(R.id.keyStatus).text = buildString {
            append(
                when {
                    st.signedInEmail.isNotBlank() -> "Signed in: ${st.signedInEmail}"
                    else -> "Not signed in yet"
                },
            )
            append("\n")
            append(
                when {
                    // Only the key prefix is shown, followed by an ellipsis.
                    st.hasApiKey -> "Key ready: ${st.apiKeyPrefix}…"
                    else -> "Key not created yet"
                },
            )
        }
        val gbStatus = v.findViewById<TextView>(R.id.gbStatus)
        gbStatus.text = when {
            // A blank label falls back to "installed". Example: installed, blank label, source GB
            // gives "Gadgetbridge found: installed · source: GB export".
            st.gadgetbridgeInstalled ->
                "Gadgetbridge found: ${st.gadgetbridgeLabel.ifBlank { "installed" }}" +
                    if (st.watchSource == AppPrefs.SOURCE_GADGETBRIDGE) " · source: GB export" else ""
            else ->
                "Gadgetbridge not installed — tap Open / install GB (F-Droid)."
        }
        v.findViewById<TextView>(R.id.deviceStatus).text =
            if (st.deviceAddress.isBlank()) {
                "No device selected"
            } else {
                "${st.deviceName}\n${st.deviceAddress}"
            }
        // Heart rate is truncated, so 72.8 shows as "72"; minutes round to one decimal in the
        // default locale, so 12.345 shows as "12.3".
        v.findViewById<TextView>(R.id.sampleStatus).text = st.lastSample?.let { sample ->
            val hr = sample.avgHeartRate?.toInt()?.toString() ?: "—"
            "Last sample: ${sample.steps} steps · ${"%.1f".format(sample.activeMinutes)} min · HR $hr"
        } ?: "No sample yet"
        val autoSwitch = v.findViewById<SwitchMaterial>(R.id.switchAutoSync)
        // The listener is detached while setting the value, so a state-driven change does not call
        // setAutoSyncEnabled back; it is touched only when the values differ.
        if (autoSwitch.isChecked != st.autoSyncEnabled) {
            autoSwitch.setOnCheckedChangeListener(null)
            autoSwitch.isChecked = st.autoSyncEnabled
            autoSwitch.setOnCheckedChangeListener { _, isChecked -> vm.setAutoSyncEnabled(isChecked) }
        }
        v.findViewById<TextView>(R.id.status).text = st.message
        val list = v.findViewById<LinearLayout>(R.id.scanList)
        // Rows are rebuilt from scratch on every bind; each row's click captures its own device.
        list.removeAllViews()
        st.devices.forEach { dev ->
            list.addView(
                TextView(this).apply {
                    text = "${dev.name}  ·  ${dev.rssi} dBm"
                    setTextColor(ContextCompat.getColor(this@MainActivity, R.color.thycc_text))
                    setPadding(0, 24, 0, 24)
                    setOnClickListener { vm.selectDevice(dev) }
                },
            )
        }
    }

    private fun requestRuntimePermissions() {
        val perms = buildList {
            // Android 12 and later scan and connect with the Bluetooth permissions; earlier
            // versions need fine location instead. Notification permission is only asked on
            // Android 13 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }.toTypedArray()
        if (perms.isNotEmpty()) permissionLauncher.launch(perms)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val web = webView
        // Back walks WebView history only while the site tab is showing; on the watch tab, or with
        // no history, the default handling runs.
        if (vm.state.value.tab == AppTab.SITE && web != null && web.canGoBack()) {
            web.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
