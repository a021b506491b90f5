package fit.thycc.watch

import android.os.Looper
import android.view.View
import android.widget.TextView
import android.webkit.CookieManager
import androidx.lifecycle.ViewModelProvider
import androidx.work.impl.WorkManagerImpl
import fit.thycc.watch.stubs.SiteStandIn
import fit.thycc.watch.ui.WatchViewModel
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app that Robolectric created from the manifest. */
val app: ThyccWatchApp get() = RuntimeEnvironment.getApplication() as ThyccWatchApp

/** Runs the main looper until [done] holds, while the app's background work goes on. */
fun waitUntil(timeoutMs: Long = 10_000, seen: () -> String = { "" }, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting; saw: ${seen()}" }
        Thread.sleep(10)
    }
}

/**
 * Opens the app as Android does, with its base_url setting pointing at [site]. A real process has
 * one Application, but Robolectric makes one for each test while keeping statics: the view-model
 * factory and WorkManager are let go of the previous test's.
 */
fun launch(site: SiteStandIn): ActivityController<MainActivity> {
    app.prefs.baseUrl = site.baseUrl
    forget(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance")
    forget(WorkManagerImpl::class.java, "sDelegatedInstance", "sDefaultInstance")
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

private fun forget(type: Class<*>, vararg fields: String) = fields.forEach {
    type.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
}

/** Opens the Watch tab and waits for its session check to end with [status]. */
fun MainActivity.openWatchTab(status: String = ""): MainActivity {
    findViewById<View>(R.id.tabWatch).performClick()
    val vm = ViewModelProvider(this)[WatchViewModel::class.java]
    waitUntil(seen = { text(R.id.status) }) { !vm.state.value.busy && text(R.id.status).contains(status) }
    return this
}

/** Taps [button] and waits until the status reads [status]. */
fun MainActivity.tap(button: Int, status: String) {
    findViewById<View>(button).performClick()
    waitUntil(seen = { text(R.id.status) }) { text(R.id.status).contains(status) }
}

fun MainActivity.text(id: Int): String = findViewById<TextView>(id)?.text?.toString().orEmpty()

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
