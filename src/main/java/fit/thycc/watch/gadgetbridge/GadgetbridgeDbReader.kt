/*
 * Turns a Gadgetbridge export the user picked, either a bare SQLite file or a zip holding one,
 * into one WatchSample that totals the current local day. readTodaySample stages the URI's bytes
 * in the cache through copyToCache, which unwraps zips with extractDbFromZip. aggregateToday then
 * opens that copy read-only, sums every activity-sample table and looks up a device label. The
 * copy is deleted whether or not aggregation throws, and every failure is raised through error()
 * with a message meant for the user.
 */
package fit.thycc.watch.gadgetbridge

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import fit.thycc.watch.ble.WatchSample
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.time.LocalDate
import java.time.ZoneId
import java.util.zip.ZipInputStream

/**
 * Reads **today** from a Gadgetbridge `.db` or `.zip` export on this phone — no watch GATT session.
 * We only read what GB already wrote to the file the user picked.
 */
object GadgetbridgeDbReader {

    private const val NOT_MEASURED = -1

    fun readTodaySample(context: Context, uri: Uri): WatchSample {
        val dbFile = copyToCache(context, uri)
        return try {
            aggregateToday(dbFile)
        } finally {
            dbFile.delete()
        }
    }

    private fun copyToCache(context: Context, uri: Uri): File {
        val resolver = context.contentResolver
        // Used only to spot a ".zip" suffix; when the URI has no last path segment it is empty,
        // and detection relies on the magic bytes alone.
        val nameHint = uri.lastPathSegment?.lowercase().orEmpty()
        // The ".raw" and ".db" suffixes keep the staging copy and the result file apart even when
        // both timestamps are equal.
        val raw = File(context.cacheDir, "gb_import_${System.currentTimeMillis()}.raw")
        val cache = File(context.cacheDir, "gb_import_${System.currentTimeMillis()}.db")
        // A null stream leaves the whole use-chain null, so the elvis branch reports the open
        // failure.
        resolver.openInputStream(uri)?.use { input ->
            FileOutputStream(raw).use { input.copyTo(it) }
        } ?: error("Could not open the selected file.")

        // A zip is recognised by its name or by the "PK" magic bytes.
        val isZip = nameHint.endsWith(".zip") ||
            raw.inputStream().use { stream ->
                val sig = ByteArray(2)
                // A file shorter than two bytes reads fewer than 2 and counts as not-zip; the size
                // check below then rejects it.
                stream.read(sig) == 2 && sig[0] == 'P'.code.toByte() && sig[1] == 'K'.code.toByte()
            }

        // The raw copy is removed on every path, while a partly written cache file is removed only
        // when copying or extraction throws, before the exception is rethrown.
        try {
            if (!isZip) {
                raw.copyTo(cache, overwrite = true)
            } else {
                raw.inputStream().use { zipIn -> extractDbFromZip(zipIn, cache) }
            }
        } catch (e: Exception) {
            cache.delete()
            throw e
        } finally {
            raw.delete()
        }
        // Rejects a missing result or one under 64 bytes, for example a zip entry that extracted
        // as empty.
        if (!cache.isFile || cache.length() < 64) {
            cache.delete()
            error("That file does not look like a Gadgetbridge database.")
        }
        return cache
    }

    /**
     * Copies the first matching entry and stops, so later candidates in the archive are ignored;
     * "export/Gadgetbridge" matches through its base name "gadgetbridge".
     */
    private fun extractDbFromZip(input: InputStream, dest: File) {
        ZipInputStream(input).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val baseName = entry.name.substringAfterLast('/').lowercase()
                val isGadgetbridgeDb = !entry.isDirectory && (
                    baseName == "gadgetbridge" ||
                        baseName.endsWith(".db") ||
                        baseName.contains("gadgetbridge")
                    )
                if (isGadgetbridgeDb) {
                    dest.outputStream().use { out -> zis.copyTo(out) }
                    return
                }
                entry = zis.nextEntry
            }
        }
        // Reached only when every entry was checked without a match.
        error("No Gadgetbridge database found inside the zip.")
    }

    private fun aggregateToday(dbFile: File): WatchSample {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // Half-open range [local midnight, next midnight) in epoch seconds; because both ends come
        // from the zone, a daylight-saving day spans 23 or 25 hours.
        val start = today.atStartOfDay(zone).toEpochSecond().toInt()
        val end = today.plusDays(1).atStartOfDay(zone).toEpochSecond().toInt()

        SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            val deviceName = resolveDeviceName(db)
            var steps = 0
            var calories = 0
            var hrSum = 0L
            var hrCount = 0

            for (table in activityTables(db)) {
                val cols = columnSet(db, table)
                // Tables without both required columns are skipped; missing HEART_RATE or
                // ACTIVE_CALORIES columns are filled with -1, which the filters below discard.
                if ("TIMESTAMP" !in cols || "STEPS" !in cols) continue

                val select = buildString {
                    append("SELECT STEPS")
                    if ("HEART_RATE" in cols) append(", HEART_RATE") else append(", -1 AS HEART_RATE")
                    if ("ACTIVE_CALORIES" in cols) append(", ACTIVE_CALORIES") else append(", -1 AS ACTIVE_CALORIES")
                    append(" FROM \"${quoteIdentifier(table)}\" WHERE TIMESTAMP >= ? AND TIMESTAMP < ?")
                }
                db.rawQuery(select, arrayOf(start.toString(), end.toString())).use { c ->
                    val iSteps = c.getColumnIndex("STEPS")
                    val iHr = c.getColumnIndex("HEART_RATE")
                    val iCal = c.getColumnIndex("ACTIVE_CALORIES")
                    while (c.moveToNext()) {
                        val s = c.getInt(iSteps)
                        if (s > 0) steps += s
                        val hr = c.getInt(iHr)
                        // Readings outside 31..239, such as 0, are not counted toward the average.
                        if (hr in 31..239) {
                            hrSum += hr
                            hrCount++
                        }
                        val cal = c.getInt(iCal)
                        if (cal > 0) calories += cal
                    }
                }
            }

            // A day with no positive steps, no positive calories and no valid heart rate is
            // treated as a failed import, not as an empty sample.
            if (steps <= 0 && calories <= 0 && hrCount == 0) {
                error(
                    "No activity for today in that Gadgetbridge export. " +
                        "Sync the watch in GB, export again, then import.",
                )
            }

            // Estimated as one minute per 100 steps, capped at a day's 1440 minutes; 8,500 steps
            // give 85.0. Calories count only toward the empty-day check above.
            val activeMinutes = if (steps > 0) (steps / 100.0).coerceAtMost(1440.0) else 0.0
            // Null when no reading passed the range filter.
            val avgHr = if (hrCount > 0) hrSum.toDouble() / hrCount else null
            return WatchSample(
                steps.coerceAtLeast(0),
                activeMinutes,
                avgHr,
                deviceName,
                "gadgetbridge",
                false,
            )
        }
    }

    /**
     * LIKE matches names with ACTIVITY followed later by SAMPLE, and it ignores ASCII case.
     */
    private fun activityTables(db: SQLiteDatabase): List<String> {
        val out = mutableListOf<String>()
        db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE '%ACTIVITY%SAMPLE%'",
            null,
        ).use { c ->
            while (c.moveToNext()) out.add(c.getString(0))
        }
        return out
    }

    /**
     * Names are uppercased so the membership checks made by callers ignore case.
     */
    private fun columnSet(db: SQLiteDatabase, table: String): Set<String> {
        val cols = HashSet<String>()
        db.rawQuery("PRAGMA table_info(\"${quoteIdentifier(table)}\")", null).use { c ->
            val iName = c.getColumnIndex("name")
            while (c.moveToNext()) cols.add(c.getString(iName).uppercase())
        }
        return cols
    }

    /** Escapes a table name for use inside a double-quoted SQL identifier. */
    private fun quoteIdentifier(name: String): String = name.replace("\"", "\"\"")

    /**
     * Prefers a non-empty ALIAS over NAME and takes the row with the highest id. It falls back to
     * the generic label when the DEVICE table, the NAME column or any non-empty value is missing.
     */
    private fun resolveDeviceName(db: SQLiteDatabase): String {
        val tables = HashSet<String>()
        db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { c ->
            while (c.moveToNext()) tables.add(c.getString(0).uppercase())
        }
        if ("DEVICE" !in tables) return "Gadgetbridge watch"

        val deviceCols = columnSet(db, "DEVICE")
        val label = when {
            "ALIAS" in deviceCols && "NAME" in deviceCols -> "COALESCE(NULLIF(ALIAS,''), NAME)"
            "NAME" in deviceCols -> "NAME"
            else -> return "Gadgetbridge watch"
        }
        val order = when {
            "_ID" in deviceCols -> "_id"
            "ID" in deviceCols -> "ID"
            else -> "ROWID"
        }
        // The label expression is repeated in WHERE so rows whose alias and name are both empty
        // are skipped; ALIAS '' with NAME 'Bip' yields "Bip (Gadgetbridge)".
        db.rawQuery("SELECT $label FROM DEVICE WHERE $label IS NOT NULL AND LENGTH($label) > 0 ORDER BY $order DESC LIMIT 1", null)
            .use { c ->
                if (c.moveToFirst()) {
                    val name = c.getString(0)?.trim().orEmpty()
                    if (name.isNotEmpty()) return "$name (Gadgetbridge)"
                }
            }
        return "Gadgetbridge watch"
    }
}
