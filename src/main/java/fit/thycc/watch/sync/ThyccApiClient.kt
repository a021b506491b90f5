/*
 * Sends one watch sample as JSON to the site's watch_sync endpoint, authorised with the bearer
 * access token held in AppPrefs. syncWatchSample first refreshes the token if prefs judge it
 * likely expired, then stops with a sign-in message if no token exists. On a failed post it
 * re-issues tokens once through SessionApiClient, stores them and posts again. postSync turns the
 * HTTP status and JSON body into a SyncResult. The calls use OkHttp's blocking execute, so callers
 * must run off the main thread.
 */
package fit.thycc.watch.sync

import fit.thycc.watch.ble.WatchSample
import fit.thycc.watch.data.AppPrefs
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.time.LocalDate
import java.util.concurrent.TimeUnit

class ThyccApiClient(private val prefs: AppPrefs) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val sessionApi = SessionApiClient(prefs)

    fun syncWatchSample(
        sample: WatchSample,
        entryDate: LocalDate = LocalDate.now(),
    ): SyncResult {
        // The refresh runs before the blank-token check, so an expired but refreshable login still
        // produces a usable token.
        ensureFreshAccess()
        if (prefs.accessToken.isBlank()) {
            return SyncResult(false, "Sign in on the Site tab so Watch tokens can be created.")
        }

        var result = postSync(sample, entryDate)
        if (result.ok) return result

        // One retry after re-issuing the watch tokens.
        val refreshed = sessionApi.refreshWatchTokens()
        // A refresh that reports ok but carries no access token counts as failed, and the first
        // post's failure is returned.
        if (refreshed.ok && !refreshed.accessToken.isNullOrBlank()) {
            // A missing refresh token or key prefix is stored as empty and a missing expiry as 0.
            prefs.storeIssuedTokens(
                accessToken = refreshed.accessToken,
                refreshToken = refreshed.refreshToken.orEmpty(),
                accessExpiresAtEpochSec = refreshed.accessExpiresAt ?: 0,
                accessPrefix = refreshed.keyPrefix.orEmpty(),
            )
            result = postSync(sample, entryDate)
        }
        return if (result.ok) result else SyncResult(false, result.message)
    }

    /**
     * Does nothing without credentials or while the token is not judged expired; a failed refresh
     * is ignored and postSync runs with the old token.
     */
    private fun ensureFreshAccess() {
        if (!prefs.hasCredentials()) return
        if (!prefs.accessLikelyExpired()) return
        val refreshed = sessionApi.refreshWatchTokens()
        if (refreshed.ok && !refreshed.accessToken.isNullOrBlank()) {
            prefs.storeIssuedTokens(
                accessToken = refreshed.accessToken,
                refreshToken = refreshed.refreshToken.orEmpty(),
                accessExpiresAtEpochSec = refreshed.accessExpiresAt ?: 0,
                accessPrefix = refreshed.keyPrefix.orEmpty(),
            )
        }
    }

    private fun postSync(sample: WatchSample, entryDate: LocalDate): SyncResult {
        // Trimming keeps a base URL ending in '/' from producing "//api.php".
        val url = prefs.baseUrl.trimEnd('/') + "/api.php?action=watch_sync"
        // Steps and active minutes go both at top level and inside "raw", which also carries the
        // simulated flag and device address.
        val body = JSONObject()
            .put("entry_date", entryDate.toString())
            .put("steps", sample.steps)
            .put("active_minutes", sample.activeMinutes)
            .put("device_name", sample.deviceName)
            .put("install_id", prefs.installId)
            .put("raw", JSONObject()
                .put("steps", sample.steps)
                .put("active_minutes", sample.activeMinutes)
                .put("simulated", sample.simulated)
                .put("address", sample.deviceAddress))

        // A null average heart rate leaves the key out instead of sending JSON null.
        sample.avgHeartRate?.let { body.put("avg_heart_rate", it) }

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer ${prefs.accessToken}")
            .addHeader("Accept", "application/json")
            .addHeader("Content-Type", "application/json")
            .addHeader("X-Thycc-Client", AppPrefs.CLIENT_HEADER)
            .addHeader("X-Thycc-Install-Id", prefs.installId)
            .post(body.toString().toRequestBody(JSON))
            .build()

        // Network exceptions propagate to the caller; use closes the response body.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A body that is not JSON yields null here instead of throwing.
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (!response.isSuccessful) {
                val err = json?.optString("error").orEmpty()
                // The server's "error" text is used if present, otherwise e.g. "HTTP 401".
                return SyncResult(false, err.ifBlank { "HTTP ${response.code}" })
            }
            // A 2xx reply still fails unless the body has ok true; with a non-JSON body the
            // message is "Unexpected response", with JSON lacking "error" it is empty.
            if (json?.optBoolean("ok") != true) {
                val err = json?.optString("error") ?: "Unexpected response"
                return SyncResult(false, err)
            }
            val data = json.optJSONObject("data")
            val watch = data?.optJSONObject("watch")
            // With no data.watch object both values are null and the message falls back to the
            // sample's steps; a watch object missing a key gives NaN calories or 0 steps,
            // org.json's opt defaults.
            val cal = watch?.optDouble("calories_burned")
            val steps = watch?.optInt("steps")
            return SyncResult(
                ok = true,
                message = "Synced ${steps ?: sample.steps} steps to thycc.fit",
                caloriesBurned = cal,
                steps = steps,
            )
        }
    }

    data class SyncResult(
        val ok: Boolean,
        val message: String,
        val caloriesBurned: Double? = null,
        val steps: Int? = null,
    )

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
