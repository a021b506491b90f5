/*
 * Keeps the app's settings and sign-in state in two SharedPreferences files. Tokens and their
 * expiry go to an encrypted file; the server base, token prefix, device pairing, toggles, last
 * place and notification times go to a plain private file. Each property reads its store on every
 * access and writes through apply, so no value is cached in this object. Building an instance also
 * copies the values it keeps from an older plain file and then empties that file.
 */
package fit.thycc.watch.data

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

class AppPrefs(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Declared before the init block because Kotlin runs property initializers and init blocks in
     * declaration order, and the migration needs both stores to exist.
     */
    private val secure: SharedPreferences = createSecurePrefs(appContext)
    private val plain = appContext.getSharedPreferences(PREFS_PLAIN, Context.MODE_PRIVATE)

    init {
        // Runs on every construction. After the first run the legacy file is empty, so each later
        // check finds nothing and no writes happen.
        migrateLegacyPlaintextSecrets()
    }

    /**
     * Unlike the device and email setters, the base, token and prefix setters trim whitespace
     * before saving.
     */
    var baseUrl: String
        get() = plain.getString(KEY_BASE, DEFAULT_PUBLIC_BASE) ?: DEFAULT_PUBLIC_BASE
        set(value) = plain.edit().putString(KEY_BASE, value.trim()).apply()

    var accessToken: String
        get() = secure.getString(KEY_ACCESS, "") ?: ""
        set(value) = secure.edit().putString(KEY_ACCESS, value.trim()).apply()

    var refreshToken: String
        get() = secure.getString(KEY_REFRESH, "") ?: ""
        set(value) = secure.edit().putString(KEY_REFRESH, value.trim()).apply()

    /**
     * Epoch seconds. 0 means no expiry is known, and accessLikelyExpired treats that case
     * separately.
     */
    var accessExpiresAt: Long
        get() = secure.getLong(KEY_ACCESS_EXP, 0L)
        set(value) = secure.edit().putLong(KEY_ACCESS_EXP, value).apply()

    /**
     * Kept in the plain store, so clearTokens has to remove it there in a separate edit.
     */
    var accessPrefix: String
        get() = plain.getString(KEY_ACCESS_PREFIX, "") ?: ""
        set(value) = plain.edit().putString(KEY_ACCESS_PREFIX, value.trim()).apply()

    /** Alias for [accessToken]. */
    var apiKey: String
        get() = accessToken
        set(value) {
            accessToken = value
        }

    /** Alias for [accessPrefix]. */
    var apiKeyPrefix: String
        get() = accessPrefix
        set(value) {
            accessPrefix = value
        }

    var deviceAddress: String
        get() = plain.getString(KEY_ADDR, "") ?: ""
        set(value) = plain.edit().putString(KEY_ADDR, value).apply()

    var deviceName: String
        get() = plain.getString(KEY_NAME, "Thycc FIT Watch") ?: "Thycc FIT Watch"
        set(value) = plain.edit().putString(KEY_NAME, value).apply()

    /**
     * Made lazily on first read and then reused. A stored blank value counts as missing and gets
     * replaced by a new random UUID.
     */
    val installId: String
        get() {
            val existing = plain.getString(KEY_INSTALL, null)
            if (!existing.isNullOrBlank()) return existing
            val fresh = UUID.randomUUID().toString()
            plain.edit().putString(KEY_INSTALL, fresh).apply()
            return fresh
        }

    var signedInEmail: String
        get() = plain.getString(KEY_EMAIL, "") ?: ""
        set(value) = plain.edit().putString(KEY_EMAIL, value).apply()

    /** Whether automatic sync is enabled. */
    var autoSyncEnabled: Boolean
        get() = plain.getBoolean(KEY_AUTO_SYNC, false)
        set(value) = plain.edit().putBoolean(KEY_AUTO_SYNC, value).apply()

    /** Whether the food-stop watch (PlaceWatchService) is enabled. */
    var aisleAlertsEnabled: Boolean
        get() = plain.getBoolean(KEY_AISLE_ALERTS, false)
        set(value) = plain.edit().putBoolean(KEY_AISLE_ALERTS, value).apply()

    /** [SOURCE_BLE] or [SOURCE_GADGETBRIDGE]. */
    var watchSource: String
        get() = plain.getString(KEY_WATCH_SOURCE, SOURCE_BLE) ?: SOURCE_BLE
        set(value) = plain.edit().putString(KEY_WATCH_SOURCE, value).apply()

    /** URI of the Gadgetbridge export. */
    var gadgetbridgeExportUri: String
        get() = plain.getString(KEY_GB_EXPORT_URI, "") ?: ""
        set(value) = plain.edit().putString(KEY_GB_EXPORT_URI, value).apply()

    /**
     * Both tokens must be non-blank, so holding only an access token reports no credentials.
     */
    fun hasCredentials() = accessToken.isNotBlank() && refreshToken.isNotBlank()

    /** Alias for [hasCredentials]. */
    fun hasApiKey() = hasCredentials()

    fun clearTokens() {
        // Tokens live in the secure store and the prefix in the plain one, so clearing takes two
        // separate edits that are not atomic together.
        secure.edit()
            .remove(KEY_ACCESS)
            .remove(KEY_REFRESH)
            .remove(KEY_ACCESS_EXP)
            .apply()
        plain.edit().remove(KEY_ACCESS_PREFIX).apply()
    }

    fun storeIssuedTokens(
        accessToken: String,
        refreshToken: String,
        accessExpiresAtEpochSec: Long,
        accessPrefix: String,
    ) {
        // Each assignment goes through its property setter, so every value is saved by its own
        // apply and the strings are trimmed.
        this.accessToken = accessToken
        this.refreshToken = refreshToken
        accessExpiresAt = accessExpiresAtEpochSec
        this.accessPrefix = accessPrefix
    }

    fun accessLikelyExpired(skewSeconds: Long = 60L): Boolean {
        val exp = accessExpiresAt
        // With no known expiry, the token counts as expired only when it is blank.
        if (exp <= 0L) return accessToken.isBlank()
        val nowSec = System.currentTimeMillis() / 1000L
        // Expires early by the skew. With exp = 1000 and the default 60, now = 940 gives true and
        // now = 939 gives false.
        return nowSec >= exp - skewSeconds
    }

    /** Stores the last classified place. */
    fun rememberPlace(latitude: Double, longitude: Double, label: String) {
        // Coordinates are saved as strings because SharedPreferences has no Double type.
        // shouldSkipPlace parses them back.
        plain.edit()
            .putString(KEY_PLACE_LAT, latitude.toString())
            .putString(KEY_PLACE_LON, longitude.toString())
            .putString(KEY_PLACE_LABEL, label)
            .apply()
    }

    /** True while a fix lies within [PLACE_SKIP_METERS] of the last classified place. */
    fun shouldSkipPlace(latitude: Double, longitude: Double): Boolean {
        // No stored place, or a value that does not parse, means nothing to compare against, so
        // the fix is never skipped.
        val lat = plain.getString(KEY_PLACE_LAT, null)?.toDoubleOrNull() ?: return false
        val lon = plain.getString(KEY_PLACE_LON, null)?.toDoubleOrNull() ?: return false
        val meters = FloatArray(1)
        // distanceBetween writes the distance in meters into meters[0]. 99.9 m skips and exactly
        // 100 m does not, because the comparison is strict.
        Location.distanceBetween(lat, lon, latitude, longitude, meters)
        return meters[0] < PLACE_SKIP_METERS
    }

    /** Records when a prompt was shown for [key]. */
    fun rememberNotified(key: String) {
        // Each key gets its own entry, made from the prefix plus the caller's key, so different
        // prompts are timed independently.
        plain.edit().putLong(KEY_NOTIFIED + key, System.currentTimeMillis()).apply()
    }

    /** True within [NOTIFY_WINDOW_MS] after a prompt for [key] was shown. */
    fun recentlyNotified(key: String): Boolean {
        val at = plain.getLong(KEY_NOTIFIED + key, 0L)
        // A missing entry reads as 0 and gives false. The window is 4 h = 14,400,000 ms, so a
        // prompt 3 h 59 min ago still counts as recent.
        return at > 0L && System.currentTimeMillis() - at < NOTIFY_WINDOW_MS
    }

    private fun migrateLegacyPlaintextSecrets() {
        val legacy = appContext.getSharedPreferences(PREFS_LEGACY, Context.MODE_PRIVATE)
        // A legacy key is never carried over. If one is present, it is deleted and any tokens
        // already in the new stores are cleared too.
        val legacyKey = legacy.getString("api_key", null)
        if (!legacyKey.isNullOrBlank()) {
            legacy.edit().remove("api_key").apply()
            clearTokens()
        }
        // The install id and base are copied only when the new store has none, so values that
        // already exist there win.
        if (legacy.contains(KEY_INSTALL)) {
            val currentInstall = plain.getString(KEY_INSTALL, null)
            if (currentInstall.isNullOrBlank()) {
                plain.edit().putString(KEY_INSTALL, legacy.getString(KEY_INSTALL, null)).apply()
            }
        }
        if (legacy.contains(KEY_BASE)) {
            val currentBase = plain.getString(KEY_BASE, null)
            if (currentBase.isNullOrBlank()) {
                plain.edit().putString(KEY_BASE, legacy.getString(KEY_BASE, null)).apply()
            }
        }
        // Device address, name and email are copied together whenever the legacy file holds an
        // address, overwriting any current values.
        if (legacy.contains(KEY_ADDR)) {
            plain.edit()
                .putString(KEY_ADDR, legacy.getString(KEY_ADDR, ""))
                .putString(KEY_NAME, legacy.getString(KEY_NAME, "Thycc FIT Watch"))
                .putString(KEY_EMAIL, legacy.getString(KEY_EMAIL, ""))
                .apply()
        }
        // Everything else left in the legacy file is dropped, so its contents do not survive
        // migration.
        if (legacy.all.isNotEmpty()) {
            legacy.edit().clear().apply()
        }
    }

    companion object {
        private const val DEFAULT_PUBLIC_BASE = "https://fitness.example"
        const val PLACE_SKIP_METERS = 100f
        /**
         * 4 × 60 × 60 × 1000 = 14,400,000 ms.
         */
        const val NOTIFY_WINDOW_MS = 4 * 60 * 60 * 1000L
        const val CLIENT_HEADER = "ThyccWatch/1"
        const val SOURCE_BLE = ""
        const val SOURCE_GADGETBRIDGE = "gadgetbridge"
        private const val PREFS_PLAIN = "thycc_watch_meta"
        private const val PREFS_LEGACY = "thycc_watch"

        private const val KEY_BASE = "base_url"
        private const val KEY_INSTALL = "install_id"
        private const val KEY_EMAIL = "signed_in_email"
        private const val KEY_AUTO_SYNC = "auto_sync_enabled"
        private const val KEY_AISLE_ALERTS = "aisle_alerts_enabled"
        private const val KEY_PLACE_LAT = "last_place_lat"
        private const val KEY_PLACE_LON = "last_place_lon"
        private const val KEY_PLACE_LABEL = "last_place_label"
        private const val KEY_NOTIFIED = "notified_at_"
        private const val KEY_WATCH_SOURCE = "watch_source"
        private const val KEY_GB_EXPORT_URI = "gadgetbridge_export_uri"
        private const val KEY_ADDR = "device_address"
        private const val KEY_NAME = "device_name"

        private const val KEY_ACCESS = "access_token"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_ACCESS_EXP = "access_expires_at"
        private const val KEY_ACCESS_PREFIX = "access_prefix"

        private fun createSecurePrefs(context: Context): SharedPreferences {
            // The AES256-GCM master key is managed by the androidx.security library. Keys are
            // encrypted with deterministic AES256-SIV so lookups by name still work, and values
            // are encrypted with AES256-GCM.
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            return EncryptedSharedPreferences.create(
                context,
                "thycc_watch_secure",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
    }
}
