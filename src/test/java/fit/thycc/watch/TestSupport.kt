package fit.thycc.watch

import android.os.Looper
import android.webkit.CookieManager
import fit.thycc.watch.stubs.SiteStandIn
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app that Robolectric created from the manifest. */
val app: ThyccWatchApp get() = RuntimeEnvironment.getApplication() as ThyccWatchApp

/** Runs the main looper until [done] holds, while the app's background work goes on. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(10)
    }
}

/** Opens the app as Android does, with its base_url setting pointing at [site]. */
fun launch(site: SiteStandIn): MainActivity {
    app.prefs.baseUrl = site.baseUrl
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Signs in on the site as the WebView would, leaving the session cookie in CookieManager. */
fun signIn(site: SiteStandIn, email: String = "ann@example.com") {
    val conn = URL("${site.baseUrl}/login.php").openConnection() as HttpURLConnection
    conn.instanceFollowRedirects = false
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.outputStream.use { it.write("email=$email&password=secret".toByteArray()) }
    val cookie = conn.getHeaderField("Set-Cookie").substringBefore(';')
    conn.disconnect()
    CookieManager.getInstance().setCookie(site.baseUrl, cookie)
}
