/*
 * Runs as periodic WorkManager work that reads today's sample either from a Gadgetbridge export or
 * straight from a PineTime over BLE, then posts it with ThyccApiClient. The companion schedules or
 * cancels one unique 15-minute job and offers syncNow for a manual send. Read or sync failures
 * return retry, so WorkManager backs off and tries again. A disabled or unconfigured setup returns
 * success, which ends the run without backoff.
 */
package fit.thycc.watch.sync

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fit.thycc.watch.ThyccWatchApp
import fit.thycc.watch.ble.PineTimeBleClient
import fit.thycc.watch.ble.WatchSample
import fit.thycc.watch.data.AppPrefs
import fit.thycc.watch.gadgetbridge.GadgetbridgeBridge
import fit.thycc.watch.gadgetbridge.GadgetbridgeDbReader
import java.util.concurrent.TimeUnit

class WatchSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // The cast throws if the application is not ThyccWatchApp.
        val prefs = (applicationContext as ThyccWatchApp).prefs
        if (!prefs.autoSyncEnabled || !prefs.hasCredentials()) return Result.success()

        val sample = try {
            if (prefs.watchSource == AppPrefs.SOURCE_GADGETBRIDGE) {
                val uriStr = prefs.gadgetbridgeExportUri
                // No export chosen means nothing to read, so the run ends quietly.
                if (uriStr.isBlank()) return Result.success()
                val bridge = GadgetbridgeBridge(applicationContext)
                // Gadgetbridge is asked to sync before its database is read.
                bridge.triggerActivitySync()
                GadgetbridgeDbReader.readTodaySample(applicationContext, Uri.parse(uriStr))
            } else {
                if (prefs.deviceAddress.isBlank()) return Result.success()
                PineTimeBleClient(applicationContext).readSample(prefs.deviceAddress, prefs.deviceName)
            }
        } catch (e: Exception) {
            // Any read failure, BLE or file, leads to a retry.
            return Result.retry()
        }

        return try {
            val result = ThyccApiClient(prefs).syncWatchSample(sample)
            // A failed sync result is retried just like a thrown exception.
            if (result.ok) Result.success() else Result.retry()
        } catch (e: Exception) {
            Result.retry()
        }
    }

    companion object {
        private const val UNIQUE = "thycc_watch_sync"

        fun applyPreference(context: Context, enabled: Boolean) {
            if (enabled) schedule(context) else cancel(context)
        }

        fun schedule(context: Context) {
            val prefs = (context.applicationContext as ThyccWatchApp).prefs
            // Re-checking the preference makes schedule safe to call blindly; with sync off it
            // cancels instead.
            if (!prefs.autoSyncEnabled) {
                cancel(context)
                return
            }
            // 15 minutes is WorkManager's minimum periodic interval; UPDATE replaces the request
            // while keeping the existing schedule.
            val work = PeriodicWorkRequestBuilder<WatchSyncWorker>(15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE,
                ExistingPeriodicWorkPolicy.UPDATE,
                work,
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE)
        }

        /**
         * suspend does not move the blocking network call off the caller's dispatcher, so callers
         * must use a background one.
         */
        suspend fun syncNow(
            context: Context,
            sample: WatchSample,
        ): ThyccApiClient.SyncResult {
            val prefs = (context.applicationContext as ThyccWatchApp).prefs
            return ThyccApiClient(prefs).syncWatchSample(sample)
        }
    }
}
