/*
 * Stand-in for the device: starts the app in its host here, Robolectric, which creates
 * ThyccWatchApp and MainActivity from the manifest, with the app's base_url setting pointed at the
 * site stand-in (or at -Dbase_url) and the food-stop setting from -Daisle_alerts_enabled. Prints
 * what the Site tab and then the Watch tab show, and exits. Not a test (surefire runs it only by
 * name): mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package fit.thycc.watch.stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import fit.thycc.watch.MainActivity
import fit.thycc.watch.R
import fit.thycc.watch.ThyccWatchApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        SiteStandIn().use { site ->
            val app = RuntimeEnvironment.getApplication() as ThyccWatchApp
            app.prefs.baseUrl = System.getProperty("base_url")?.ifBlank { null } ?: site.baseUrl
            app.prefs.aisleAlertsEnabled = System.getProperty("aisle_alerts_enabled").toBoolean()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("== ${app.javaClass.simpleName} / ${activity.javaClass.simpleName}, site at ${app.prefs.baseUrl}")
            println(screen(activity.window.decorView))
            activity.findViewById<View>(R.id.tabWatch).performClick()
            repeat(50) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            println("== Watch tab")
            println(screen(activity.window.decorView))
        }
    }

    private fun screen(view: View): String = buildString {
        if (view.visibility != View.VISIBLE) return@buildString
        when (view) {
            is WebView -> appendLine("[WebView] ${shadowOf(view).lastLoadedUrl}")
            is TextView -> if (view.text.isNotBlank()) appendLine("[${view.javaClass.simpleName}] ${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) append(screen(view.getChildAt(i)))
    }
}
