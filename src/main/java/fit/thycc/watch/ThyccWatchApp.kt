package fit.thycc.watch

import android.app.Application
import fit.thycc.watch.data.AppPrefs

class ThyccWatchApp : Application() {
    lateinit var prefs: AppPrefs
        private set

    override fun onCreate() {
        super.onCreate()
        prefs = AppPrefs(this)
    }
}
