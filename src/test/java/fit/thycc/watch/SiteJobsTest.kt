package fit.thycc.watch

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import fit.thycc.watch.data.AppPrefs
import fit.thycc.watch.stubs.SiteStandIn
import fit.thycc.watch.sync.SessionApiClient
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SiteJobsTest {
    /**
     * The WebView is the first child of the content container.
     */
    private fun web(activity: MainActivity) = activity.findViewById<ViewGroup>(R.id.content).getChildAt(0) as WebView

    private fun pageFinished(activity: MainActivity, url: String) {
        val web = web(activity)
        // Calls the client's onPageFinished directly, as the WebView would after a real page load.
        shadowOf(web).webViewClient.onPageFinished(web, url)
    }

    private fun signedInWithTokens(site: SiteStandIn): MainActivity {
        val activity = launch(site).get()
        signIn(site)
        // Provisioning is awaited after app.php finishes. Finishing the login and register pages
        // does not start it, as the last test shows.
        pageFinished(activity, "${site.baseUrl}/app.php")
        waitUntil { app.prefs.hasCredentials() }
        return activity
    }

    @Test
    fun signingInOnTheSiteCreatesAndStoresWatchTokens() = SiteStandIn().use { site ->
        val activity = signedInWithTokens(site)
        assertEquals("ann@example.com", app.prefs.signedInEmail)
        activity.openWatchTab("Watch tokens ready")
        val key = activity.text(R.id.keyStatus)
        // The key line shows the signed-in email, then the stored access prefix followed by an
        // ellipsis.
        assertEquals("Signed in: ann@example.com\nKey ready: ${app.prefs.accessPrefix}…", key)
        assertTrue(app.prefs.accessPrefix.isNotBlank())
    }

    @Test
    fun siteNavigationStaysOnTheSiteBacksAndSurvivesRecreation() = SiteStandIn().use { site ->
        val controller = launch(site)
        val web = web(controller.get())
        val client = shadowOf(web).webViewClient
        // A result of true means the app cancels the load in the WebView; false keeps the page in
        // it.
        fun cancels(url: String) = client.shouldOverrideUrlLoading(web, request(url))
        assertFalse(cancels("${site.baseUrl}/metrics.php"))
        assertFalse(cancels("http://www.127.0.0.1/app.php"))
        assertTrue(cancels("https://elsewhere.example/"))

        shadowOf(web).pushEntryToHistory("${site.baseUrl}/")
        shadowOf(web).pushEntryToHistory("${site.baseUrl}/app.php")
        // With two entries in history, a back press makes the WebView go back once.
        controller.get().onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)

        shadowOf(web).pushEntryToHistory("${site.baseUrl}/account.php")
        // Recreation restores the WebView history, so the current entry is still the account page.
        controller.recreate()
        val restored = web(controller.get())
        assertEquals("${site.baseUrl}/account.php", restored.copyBackForwardList().currentItem!!.url)
    }

    @Test
    fun photoUploadHandsThePickedUriToThePageAndNullOnCancel() = SiteStandIn().use { site ->
        val activity = launch(site).get()
        val web = web(activity)
        val chrome = shadowOf(web).webChromeClient
        val received = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received.add(it) }
        val picked = Uri.parse("content://media/picker/0/photo/7")

        // onShowFileChooser must return true, taking over the callback, and must start a picker
        // for a result.
        assertTrue(chrome.onShowFileChooser(web, callback, ImageParams))
        val launched = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, Intent().setData(picked))
        // A picked photo reaches the callback as a one-element array.
        assertEquals(listOf(picked), received.single()!!.toList())

        assertTrue(chrome.onShowFileChooser(web, callback, ImageParams))
        val again = shadowOf(activity).nextStartedActivityForResult
        // A cancelled pick still answers the callback, with null, so the page is not left waiting.
        // Each chooser call answers exactly once.
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, received.size)
        assertNull(received[1])
    }

    @Test
    fun watchTabRechecksTheSessionAndShowsItsTexts() = SiteStandIn().use { site ->
        val activity = launch(site).get().openWatchTab("Not signed in yet. Use the Site tab")
        // Opening the Watch tab while signed out shows the default text in every status field.
        assertEquals("Not signed in yet\nKey not created yet", activity.text(R.id.keyStatus))
        assertTrue(activity.text(R.id.gbStatus).startsWith("Gadgetbridge not installed"))
        assertEquals("No device selected", activity.text(R.id.deviceStatus))
        assertEquals("No sample yet", activity.text(R.id.sampleStatus))
    }

    @Test
    fun connectAndRotateKey() = SiteStandIn().use { site ->
        app.prefs.signedInEmail = "stale@example.com"
        val signedOut = launch(site).get().openWatchTab()
        signedOut.tap(R.id.btnConnectKey, "Not signed in yet. Use the Site tab")
        assertEquals("", app.prefs.signedInEmail)
        signedOut.tap(R.id.btnRefreshKey, "Not signed in")
        assertFalse(app.prefs.hasCredentials())

        val activity = signedInWithTokens(site).openWatchTab("Watch tokens ready")
        val old = app.prefs.accessToken
        // Connecting again while tokens exist keeps the same access token.
        activity.tap(R.id.btnConnectKey, "Signed in as ann@example.com. Watch tokens ready")
        assertEquals(old, app.prefs.accessToken)

        activity.tap(R.id.btnRefreshKey, "Watch tokens rotated for this install.")
        assertNotEquals(old, app.prefs.accessToken)
        // After rotation the site rejects the old token with 401 and accepts the new one.
        assertEquals(401, syncWith(site, old))
        assertEquals(200, syncWith(site, app.prefs.accessToken))
    }

    @Test
    fun simulateAndPhoneHome() = SiteStandIn().use { site ->
        val signedOut = launch(site).get().openWatchTab()
        // With no tokens it asks to sign in (and re-checks the session at once).
        signedOut.tap(R.id.btnSync, "Not signed in yet. Use the Site tab")
        // The refused sync sent nothing, so the site has no day row.
        assertNull(site.day("ann@example.com", LocalDate.now().toString()))

        val activity = signedInWithTokens(site).openWatchTab("Watch tokens ready")
        // Signed in but with no sample yet, sync asks for one first.
        activity.tap(R.id.btnSync, "Pull or simulate a sample first.")
        activity.tap(R.id.btnSimulate, "Simulated")
        activity.tap(R.id.btnSync, "Synced")
        val day = site.day("ann@example.com", LocalDate.now().toString())!!
        assertTrue(activity.text(R.id.sampleStatus).startsWith("Last sample: ${day.steps} steps"))
        // The status repeats the site's step count and the walking burn. The burn is rounded to a
        // whole number and then written with a trailing .0.
        val kcal = Math.round(day.steps * SiteStandIn.KCAL_PER_STEP)
        assertEquals("Synced ${day.steps} steps to thycc.fit · ~$kcal.0 kcal walking burn", activity.text(R.id.status))

        // An access token that looks expired is refreshed before the sync.
        val before = app.prefs.accessToken
        // An expiry one second after the epoch makes the token look long expired.
        app.prefs.accessExpiresAt = 1L
        activity.tap(R.id.btnSimulate, "Simulated")
        activity.tap(R.id.btnSync, "Synced")
        assertNotEquals(before, app.prefs.accessToken)

        // A token the site rejects is refreshed once and the sync retried.
        app.prefs.accessToken = "twa_revoked"
        activity.tap(R.id.btnSimulate, "Simulated")
        activity.tap(R.id.btnSync, "Synced")
        // After the rejection and a single refresh, the stored token starts with twa_ again.
        assertTrue(app.prefs.accessToken.startsWith("twa_"))
        // The step count in the sample line, between the first colon-space and the next space,
        // must equal the steps the site stored.
        assertEquals(activity.text(R.id.sampleStatus).substringAfter(": ").substringBefore(" "),
            site.day("ann@example.com", LocalDate.now().toString())!!.steps.toString())
    }

    @Test
    fun tokenRepliesAndSessionCookieRules() {
        fun provision(code: Int, body: String): SessionApiClient.ProvisionResult {
            // Port 0 lets the OS pick a free port. The server answers every path with the given
            // code and body.
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { ex ->
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            server.start()
            try {
                val prefs = AppPrefs(app).apply { baseUrl = "http://127.0.0.1:${server.address.port}" }
                return SessionApiClient(prefs).ensureWatchKey()
            } finally {
                server.stop(0)
            }
        }
        // A non-JSON error body gives a message with only the HTTP code.
        assertEquals("HTTP 502", provision(502, "<html>Bad gateway</html>").message)
        // A JSON error body surfaces its error text.
        assertEquals("Rate limited", provision(429, """{"ok":false,"error":"Rate limited"}""").message)
        // An ok reply without a refresh token is still treated as a failure.
        assertEquals("Server did not return watch tokens.", provision(200, """{"ok":true,"data":{"access_token":"a"}}""").message)
        val now = System.currentTimeMillis() / 1000
        val ok = provision(200, """{"ok":true,"data":{"access_token":"a","refresh_token":"r","expires_in":600,"key_prefix":"kp"}}""")
        // expires_in is added to the current time in seconds, and the range allows for the clock
        // moving on by one second.
        assertTrue(ok.ok && ok.keyPrefix == "kp" && ok.accessExpiresAt!! in now + 600..now + 601)

        // This URL only holds cookies; nothing connects to it.
        val base = "http://127.0.0.1:9"
        CookieManager.getInstance().setCookie(base, "a=1")
        // Other cookies on the URL are ignored; only PHPSESSID is read.
        assertNull(SessionApiClient.readPhpSessionId(base))
        CookieManager.getInstance().setCookie(base, "PHPSESSID=abc")
        assertEquals("abc", SessionApiClient.readPhpSessionId(base))
    }

    @Test
    fun aLoginPageWithACookieDoesNotProvision() = SiteStandIn().use { site ->
        val activity = launch(site).get()
        signIn(site)
        pageFinished(activity, "${site.baseUrl}/login.php")
        pageFinished(activity, "${site.baseUrl}/register.php")
        // Twenty short waits give any background provisioning time to run before the test checks
        // that no tokens appeared.
        repeat(20) { waitUntil { true }; Thread.sleep(10) }
        assertFalse(app.prefs.hasCredentials())
    }

    private fun syncWith(site: SiteStandIn, token: String): Int {
        // Posts straight to the site's sync endpoint with the given bearer token and returns only
        // the HTTP status.
        val conn = URL("${site.baseUrl}/api.php?action=watch_sync").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.outputStream.use { it.write("""{"install_id":"i","entry_date":"2026-01-01","steps":1}""".toByteArray()) }
        return conn.responseCode.also { conn.disconnect() }
    }

    /**
     * A main-frame GET with a user gesture and no headers, which is all shouldOverrideUrlLoading
     * is given here.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Chooser params for opening a single image; createIntent returns a plain GET_CONTENT intent.
     */
    private object ImageParams : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }
}
