/*
 * Robolectric tests of the Gadgetbridge hand-off: opening or installing it, asking it to sync and
 * export, importing today's activity from its database export, and the periodic auto-sync job.
 * installGadgetbridge registers a nightly package with a launcher activity in the shadow package
 * manager. export() writes a small SQLite file in the export's table layout, and zipped() wraps
 * such a file in an archive. The import helper presses the Import button, answers the file picker
 * with the file's URI and waits for the status line, so each import runs through the activity's
 * own result handling.
 */
package fit.thycc.watch

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.view.View
import androidx.work.WorkInfo
import androidx.work.WorkManager
import fit.thycc.watch.gadgetbridge.GadgetbridgePackages
import fit.thycc.watch.stubs.SiteStandIn
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GadgetbridgeJobsTest {
    /**
     * The launch and broadcast asserts below expect the app to find and address this nightly
     * package name.
     */
    private val gb = "nodomain.freeyourgadget.gadgetbridge.nightly"

    /** Installs Gadgetbridge (a nightly build) with its launch activity, as the phone would have it. */
    private fun installGadgetbridge() {
        val pm = shadowOf(app.packageManager)
        val launcher = ComponentName(gb, "$gb.activities.ControlCenterv2")
        pm.installPackage(
            PackageInfo().apply {
                packageName = gb
                applicationInfo = ApplicationInfo().apply { packageName = gb; nonLocalizedLabel = "Gadgetbridge" }
            },
        )
        pm.addActivityIfNotPresent(launcher)
        // A MAIN/LAUNCHER filter on the activity lets a launch intent for the package resolve to
        // it.
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** A Gadgetbridge export: today's samples (steps, heart rate), one of yesterday's, a device. */
    private fun export(name: String, today: List<Pair<Int, Int>>): File {
        val file = File(app.filesDir, name)
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE PINE_TIME_ACTIVITY_SAMPLE (TIMESTAMP INTEGER, DEVICE_ID INTEGER, STEPS INTEGER, HEART_RATE INTEGER)")
            db.execSQL("CREATE TABLE DEVICE (_id INTEGER PRIMARY KEY, NAME TEXT, ALIAS TEXT)")
            // The single device row gets _id 1, which every sample row points to. The import shows
            // its alias, not its name.
            db.execSQL("INSERT INTO DEVICE (NAME, ALIAS) VALUES ('InfiniTime', 'My PineTime')")
            // This is local midnight today in epoch seconds. The sample 600 seconds before it
            // falls on yesterday and must be left out.
            val start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
            val insert = "INSERT INTO PINE_TIME_ACTIVITY_SAMPLE VALUES (?, 1, ?, ?)"
            db.execSQL(insert, arrayOf(start - 600, 5000, 90))
            // Today's samples are one minute apart, starting at midnight.
            today.forEachIndexed { i, (steps, hr) -> db.execSQL(insert, arrayOf(start + 60 * i, steps, hr)) }
        }
        return file
    }

    /**
     * The zip puts a non-database entry first, so the importer has to look past it to find the
     * database entry.
     */
    private fun zipped(db: File, entry: String) = File(app.filesDir, "export.zip").also { zip ->
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("notes.txt"))
            out.write("not a database".toByteArray())
            out.putNextEntry(ZipEntry(entry))
            out.write(db.readBytes())
        }
    }

    private fun MainActivity.import(file: File, status: String) {
        findViewById<View>(R.id.btnGbImport).performClick()
        // The Import button starts a picker for a result. That result is answered with the file's
        // URI, as if the user had chosen the file.
        val picker = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitUntil(seen = { text(R.id.status) }) { text(R.id.status).contains(status) }
    }

    /**
     * Today's steps add up to 1200 + 800 + 500 + 0 = 2500. The expected average heart rate of 80
     * comes from 60, 80 and 100 only; counting the -1 reading would give 59.75.
     */
    private val samples = listOf(1200 to 60, 800 to 80, 500 to 100, 0 to -1)

    @Test
    fun openOrInstallGadgetbridge() = SiteStandIn().use { site ->
        val activity = launch(site).get().openWatchTab()
        // With no Gadgetbridge present, the button sends the user to its F-Droid page instead.
        activity.tap(R.id.btnGbOpen, "Install Gadgetbridge from F-Droid")
        assertEquals(GadgetbridgePackages.FDROID_PACKAGE_URL, shadowOf(app).nextStartedActivity.dataString)

        installGadgetbridge()
        activity.tap(R.id.btnGbOpen, "Opened Gadgetbridge.")
        // Once the package is installed, the launch intent goes to the nightly package and its
        // label shows in the status line.
        assertEquals(gb, shadowOf(app).nextStartedActivity.component!!.packageName)
        assertEquals("Gadgetbridge found: Gadgetbridge", activity.text(R.id.gbStatus))
    }

    @Test
    fun askGadgetbridgeToSyncAndExport() = SiteStandIn().use { site ->
        val activity = launch(site).get().openWatchTab()
        activity.tap(R.id.btnGbSync, "Gadgetbridge not installed. Tap Open / install GB first.")
        installGadgetbridge()
        activity.tap(R.id.btnGbSync, "Asked Gadgetbridge to sync activity")
        val sent = shadowOf(app).broadcastIntents.filter { it.`package` == gb }
        // Two broadcasts go to the package, in this order: an activity sync carrying the data-type
        // mask, then an export trigger.
        assertEquals(listOf(GadgetbridgePackages.ACTION_ACTIVITY_SYNC, GadgetbridgePackages.ACTION_TRIGGER_EXPORT), sent.map { it.action })
        assertEquals(GadgetbridgePackages.DATA_TYPES_ACTIVITY_HR, sent[0].getStringExtra("dataTypesHex"))
    }

    @Test
    fun importTodayFromADbOrZipExport() = SiteStandIn().use { site ->
        val activity = launch(site).get().openWatchTab()
        val db = export("Gadgetbridge.db", samples)
        // Only today's rows count: yesterday's 5000 steps and heart rate of 90 would change both
        // figures.
        activity.import(db, "Imported from Gadgetbridge: 2500 steps · 25 active min")
        assertEquals("Last sample: 2500 steps · 25.0 min · HR 80", activity.text(R.id.sampleStatus))
        // The device line takes the DEVICE alias plus a Gadgetbridge tag, and the source is saved
        // as gadgetbridge.
        assertEquals("My PineTime (Gadgetbridge)\ngadgetbridge", activity.text(R.id.deviceStatus))
        assertEquals("gadgetbridge", app.prefs.watchSource)

        // The same database inside a zip, under a path-style entry name, gives the same step
        // count.
        activity.import(zipped(db, "database/Gadgetbridge"), "Imported from Gadgetbridge: 2500 steps")
        // An export holding only yesterday's sample has no activity for today.
        activity.import(export("empty.db", emptyList()), "GB import failed: No activity for today")
        // A six-byte file whose text is only the start of a SQLite header is refused.
        val tiny = File(app.filesDir, "tiny.db").apply { writeText("SQLite") }
        activity.import(tiny, "GB import failed: That file does not look like a Gadgetbridge database.")
        val noDb = File(app.filesDir, "other.zip").also { zip ->
            ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("notes.txt")); it.write(1) }
        }
        // A zip with no database entry reports that none was found inside.
        activity.import(noDb, "GB import failed: No Gadgetbridge database found inside the zip.")
    }

    @Test
    fun autoSyncSchedulesTheWorkerWhichSyncsTheGadgetbridgeExport() = SiteStandIn().use { site ->
        val activity = launch(site).get().openWatchTab()
        // Without tokens the worker ends at once and sends nothing.
        activity.tap(R.id.switchAutoSync, "Auto-update on")
        assertTrue(app.prefs.autoSyncEnabled)
        val work = WorkManager.getInstance(app)
        // The work is registered under the unique name thycc_watch_sync, and the test waits until
        // exactly one entry is enqueued.
        waitUntil { work.getWorkInfosForUniqueWork("thycc_watch_sync").get().singleOrNull()?.state == WorkInfo.State.ENQUEUED }
        activity.tap(R.id.switchAutoSync, "Auto-update off")
        // Turning the switch off cancels that same unique work.
        waitUntil { work.getWorkInfosForUniqueWork("thycc_watch_sync").get().single().state == WorkInfo.State.CANCELLED }
        assertTrue(shadowOf(app).broadcastIntents.none { it.`package` == gb })

        installGadgetbridge()
        signIn(site)
        activity.tap(R.id.btnConnectKey, "Watch tokens created automatically.")
        activity.import(export("Gadgetbridge.db", samples), "Imported from Gadgetbridge")
        // Gadgetbridge is installed, tokens exist and an export has been imported, so this time
        // the worker has something to send.
        activity.tap(R.id.switchAutoSync, "Auto-update on")
        waitUntil { site.day("ann@example.com", LocalDate.now().toString()) != null }
        assertEquals(2500, site.day("ann@example.com", LocalDate.now().toString())!!.steps)
        // The job also asks Gadgetbridge for a fresh activity sync.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == GadgetbridgePackages.ACTION_ACTIVITY_SYNC })
    }
}
