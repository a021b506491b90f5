/*
 * Robolectric tests of the place alerts: the location watch service, the rules applied to each
 * location fix, and the question notification the user answers. Before each test, location and
 * notification permissions are granted and GPS is enabled. signedIn gives the install its watch
 * tokens first, because the fixes below reach the site. at() hands a fix straight to
 * PlaceAlerts.onLocation without the service, while the first test goes through the real service
 * and a simulated GPS location.
 */
package fit.thycc.watch

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import fit.thycc.watch.place.PlaceAlerts
import fit.thycc.watch.place.PlaceWatchService
import fit.thycc.watch.stubs.SiteStandIn
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaceJobsTest {
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    private val locations get() = app.getSystemService(LocationManager::class.java)
    /**
     * This is the question notification currently shown under ASK_ID, or null when none is shown.
     */
    private val ask: Notification? get() = shadowOf(notifications).getNotification(PlaceAlerts.ASK_ID)

    // From stubs/places.csv: a food place, and a place that is not one.
    private val market = 40.74200 to -73.98900
    private val gym = 40.74840 to -73.98570

    @Before
    fun locationAllowed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** Signs the install in, so that it has its watch tokens. */
    private fun signedIn(site: SiteStandIn) {
        val activity = launch(site).get().openWatchTab()
        signIn(site)
        activity.tap(R.id.btnConnectKey, "Watch tokens created automatically.")
    }

    private fun at(place: Pair<Double, Double>) = PlaceAlerts.onLocation(app, place.first, place.second)

    @Test
    fun openingTheAppStartsTheWatchAndAnAnswerReachesTheSite() = SiteStandIn().use { site ->
        signedIn(site)
        app.prefs.aisleAlertsEnabled = true
        launch(site)
        // Started services are drained one by one until the place watch service turns up, skipping
        // any others the launch started.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == PlaceWatchService::class.java.name }
        // The service is built from that intent and started. It must go foreground with the
        // ongoing notification and register one GPS update PendingIntent.
        val service = Robolectric.buildService(PlaceWatchService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(PlaceAlerts.ONGOING_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals(1, shadowOf(locations).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size)

        shadowOf(locations).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = market.first
                longitude = market.second
                // Both the wall-clock time and the elapsed-realtime time are set to now, so the
                // fix is current.
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        waitUntil { ask != null }
        assertEquals(
            "You just reached Green Market. Should you be buying food here?",
            ask!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
        )
        assertEquals(listOf("I left", "I'll log it", "I bought it"), ask!!.actions.map { it.title.toString() })

        val bought = ask!!.actions[2].actionIntent
        val checkId = shadowOf(bought).savedIntent.getIntExtra(PlaceAlerts.EXTRA_CHECK_ID, 0)
        bought.send()
        // Sending the action clears the question, and the answer reaches the site under that check
        // id.
        waitUntil { ask == null }
        assertEquals("bought", site.check(checkId)!!.answer)
    }

    @Test
    fun fixRules() = SiteStandIn().use { site ->
        signedIn(site)
        // With aisle alerts still off, a fix is ignored and the site is never called.
        at(market)
        assertEquals(0, site.calls("location_classify"))

        app.prefs.aisleAlertsEnabled = true
        val old = app.prefs.accessToken
        // An expired access token checks that a fix refreshes the token before classifying the
        // place.
        app.prefs.accessExpiresAt = 1L
        at(gym)
        assertNotEquals(old, app.prefs.accessToken)
        // The gym is classified but is not a food place, so no check is made and nothing is asked.
        assertEquals(1 to 0, site.calls("location_classify") to site.calls("location_check"))
        assertNull(ask)

        // A fix just beside the gym does not trigger another classification.
        at(gym.first + 0.0002 to gym.second)
        assertEquals(1, site.calls("location_classify"))

        at(market)
        assertNotNull(ask)
        // The question is dismissed before the same moves are replayed.
        notifications.cancel(PlaceAlerts.ASK_ID)
        at(gym)
        at(market)
        // The second arrival at the market makes a second check call, yet no new question is
        // posted.
        assertEquals(2, site.calls("location_check"))
        assertNull(ask)

        // With the site out of reach, a fix ends quietly.
        app.prefs.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        app.prefs.accessExpiresAt = 1L
        // This fix is a full degree away. With the site unreachable it shows no question, and
        // nothing is thrown out of onLocation.
        at(gym.first + 1 to gym.second)
        assertNull(ask)
    }

    @Test
    fun theServiceStopsItselfWithTheSettingOff() {
        // Started with no sign-in and the setting at its default, the service stops itself.
        val service = Robolectric.buildService(PlaceWatchService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
