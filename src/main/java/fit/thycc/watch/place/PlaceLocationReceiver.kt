/*
 * Takes each periodic fix sent through the watch service's location PendingIntent and runs
 * onLocation for it on a worker thread.
 */
package fit.thycc.watch.place

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Build

class PlaceLocationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val location = locationExtra(intent) ?: return
        // goAsync lets the broadcast outlive onReceive, and the finally block releases it even
        // when onLocation throws.
        val pending = goAsync()
        Thread {
            try {
                PlaceAlerts.onLocation(context.applicationContext, location.latitude, location.longitude)
            } finally {
                pending.finish()
            }
        }.start()
    }

    private fun locationExtra(intent: Intent): Location? {
        // A broadcast without a location extra yields null and is ignored.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED, Location::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED)
        }
    }
}
