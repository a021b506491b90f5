package fit.thycc.watch.gadgetbridge

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

/**
 * Best-effort bridge to an installed Gadgetbridge (or a compatible fork).
 *
 * What we do:
 *  • detect that Gadgetbridge is installed and can be launched;
 *  • send a forced-sync broadcast so Gadgetbridge pulls the latest watch samples;
 *  • ask Gadgetbridge to run its own "export database".
 *
 * The exported file can then be read with [GadgetbridgeDbReader].
 */
class GadgetbridgeBridge(private val context: Context) {

    data class Install(val packageName: String, val label: String)

    fun findInstall(): Install? {
        val pm = context.packageManager
        /**
         * The first installed package in GadgetbridgePackages.ALL wins, so list order decides
         * between forks installed side by side.
         */
        for (pkg in GadgetbridgePackages.ALL) {
            try {
                // API 33 added the flags overload; older releases only accept the int form.
                val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getApplicationInfo(pkg, PackageManager.ApplicationInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getApplicationInfo(pkg, 0)
                }
                val label = pm.getApplicationLabel(info).toString()
                return Install(pkg, label)
            } catch (_: PackageManager.NameNotFoundException) {
                /* try next fork id */
            }
        }
        return null
    }

    /**
     * Queries the package manager on every read; the result is not cached.
     */
    val isInstalled: Boolean get() = findInstall() != null

    fun openApp(): Boolean {
        val install = findInstall() ?: return false
        val launch = context.packageManager.getLaunchIntentForPackage(install.packageName) ?: return false
        // Needed because context may not be an Activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launch)
        return true
    }

    fun openInstallPage() {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(GadgetbridgePackages.FDROID_PACKAGE_URL),
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Ask Gadgetbridge to sync activity from the paired watch (GB's forced sync).
     */
    fun triggerActivitySync(): Boolean {
        val install = findInstall() ?: return false
        val intent = Intent(GadgetbridgePackages.ACTION_ACTIVITY_SYNC).apply {
            // Limits the broadcast to the detected package, so other apps never receive it.
            setPackage(install.packageName)
            putExtra("dataTypesHex", GadgetbridgePackages.DATA_TYPES_ACTIVITY_HR)
        }
        context.sendBroadcast(intent)
        // True means only that the broadcast was sent; Gadgetbridge gives no reply here.
        return true
    }

    /**
     * Ask Gadgetbridge to export its database.
     */
    fun triggerDatabaseExport(): Boolean {
        val install = findInstall() ?: return false
        val intent = Intent(GadgetbridgePackages.ACTION_TRIGGER_EXPORT).apply {
            setPackage(install.packageName)
        }
        context.sendBroadcast(intent)
        return true
    }
}
