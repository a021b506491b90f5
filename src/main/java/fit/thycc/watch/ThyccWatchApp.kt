/*
 * Creates the shared AppPrefs once per process in onCreate and hands WorkManager a default
 * Configuration through Configuration.Provider.
 */
package fit.thycc.watch

import android.app.Application
import androidx.work.Configuration
import fit.thycc.watch.data.AppPrefs

class ThyccWatchApp : Application(), Configuration.Provider {
    /**
     * Set only in onCreate; reading it before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: AppPrefs
        private set

    override fun onCreate() {
        super.onCreate()
        prefs = AppPrefs(this)
    }

    /** WorkManager is initialised on demand from here, for WatchSyncWorker. */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
