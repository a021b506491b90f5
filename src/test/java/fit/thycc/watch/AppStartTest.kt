package fit.thycc.watch

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import androidx.core.content.ContextCompat
import fit.thycc.watch.data.AppPrefs
import fit.thycc.watch.databinding.ActivityMainBinding
import fit.thycc.watch.databinding.ViewWatchBinding
import fit.thycc.watch.stubs.SiteStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun opensOnTheSiteTabLoadingTheBaseUrl() = SiteStandIn().use { site ->
        val activity = launch(site).get()
        val content = activity.findViewById<ViewGroup>(R.id.content)
        val web = content.getChildAt(0) as WebView
        assertEquals("${site.baseUrl}/", shadowOf(web).lastLoadedUrl)
        val green = ContextCompat.getColor(activity, R.color.thycc_green)
        val panel = ContextCompat.getColor(activity, R.color.thycc_panel)
        // Only the tint shows which tab is selected: the Site tab carries the green colour and the
        // Watch tab the panel colour.
        assertEquals(green, activity.findViewById<Button>(R.id.tabSite).backgroundTintList!!.defaultColor)
        assertEquals(panel, activity.findViewById<Button>(R.id.tabWatch).backgroundTintList!!.defaultColor)
    }

    @Test
    fun bindingsBindTheShippedLayouts() {
        // The theme is set on the application context first, because these layouts are inflated
        // outside any activity and would otherwise have no app theme to resolve attributes
        // against.
        val inflater = LayoutInflater.from(app.apply { setTheme(R.style.Theme_ThyccWatch) })
        val main = ActivityMainBinding.inflate(inflater)
        assertEquals(R.id.content, main.content.id)
        assertEquals("Site", main.tabSite.text.toString())
        val watch = ViewWatchBinding.inflate(inflater)
        assertEquals("Phone home", watch.btnSync.text.toString())
        assertEquals(R.id.switchAutoSync, watch.switchAutoSync.id)
        assertEquals(R.id.scanList, watch.scanList.id)
    }

    @Test
    fun oldPlaintextPreferencesAreTakenOver() {
        // Tokens are stored before the legacy file exists, so the asserts below show what the
        // takeover does to them.
        AppPrefs(app).storeIssuedTokens("access", "refresh", 0L, "acc")
        val legacy = app.getSharedPreferences("thycc_watch", Context.MODE_PRIVATE)
        legacy.edit().putString("api_key", "plain-secret").putString("install_id", "old-install")
            .putString("base_url", "https://old.example")
            .putString("device_address", "AA:BB").putString("device_name", "Old watch").commit()
        val prefs = AppPrefs(app)
        assertEquals("old-install", prefs.installId)
        assertEquals("https://old.example", prefs.baseUrl)
        assertEquals("Old watch", prefs.deviceName)
        // The legacy file is emptied once it is read. The tokens stored first are gone too: no
        // credentials and an empty prefix remain, and the old api_key does not become a
        // credential.
        assertTrue(legacy.all.isEmpty())
        assertFalse(prefs.hasCredentials())
        assertEquals("", prefs.accessPrefix)
    }
}
