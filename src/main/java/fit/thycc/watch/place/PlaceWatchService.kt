/*
 * Foreground service that keeps location updates coming while alerts are enabled. On start it
 * shows the ongoing notification, registers a broadcast PendingIntent for updates, and asks for
 * one immediate fix. onDestroy unregisters that same PendingIntent. A disabled setting, no enabled
 * provider, or a SecurityException from the location calls stops the service.
 */
package fit.thycc.watch.place

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import fit.thycc.watch.MainActivity
import fit.thycc.watch.R
import fit.thycc.watch.data.AppPrefs

class PlaceWatchService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = AppPrefs(this)
        if (!prefs.aisleAlertsEnabled) {
            stopSelf()
            return START_NOT_STICKY
        }
        PlaceAlerts.ensureChannels(this)
        val notification = ongoing()
        // API 29 and later also receive the location foreground-service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(PlaceAlerts.ONGOING_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(PlaceAlerts.ONGOING_ID, notification)
        }
        val manager = getSystemService(LocationManager::class.java)
        val provider = when {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> {
                stopSelf()
                return START_NOT_STICKY
            }
        }
        try {
            // The interval 5 * 60 * 1000 is 300000 ms, a five-minute minimum, and a minimum
            // distance of 0 applies no distance filter. Both calls throw SecurityException when
            // location permission is missing.
            manager.requestLocationUpdates(provider, 5 * 60 * 1000L, 0f, locationPendingIntent())
            PlaceAlerts.requestNow(this)
        } catch (e: SecurityException) {
            stopSelf()
            return START_NOT_STICKY
        }
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then reruns with a null intent, which it never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        // removeUpdates matches the registration because locationPendingIntent rebuilds an equal
        // PendingIntent with the same request code and target.
        getSystemService(LocationManager::class.java).removeUpdates(locationPendingIntent())
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun locationPendingIntent(): PendingIntent {
        // Mutable so the system can attach the location extra.
        return PendingIntent.getBroadcast(
            this,
            41,
            Intent(this, PlaceLocationReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
    }

    private fun ongoing(): Notification {
        val open = PendingIntent.getActivity(
            this,
            1,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, PlaceAlerts.CHANNEL_WATCH)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Watching for a food stop")
            .setContentText("Thycc will ask if you should buy food when you arrive at one.")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }
}
