/*
 * Calls the site's JSON API over HTTP, using cookies supplied through WebViewCookieJar instead of
 * a separate sign-in. watchSession reports whether the current session is signed in.
 * ensureWatchKey asks the server for a watch token pair for this install, and refreshWatchTokens
 * trades the stored refresh token for new tokens. Both token calls pass the status code and raw
 * body to parseTokenResponse, which turns them into a ProvisionResult. Every request is built by
 * baseRequest, and execute() blocks, so callers must stay off the main thread.
 */
package fit.thycc.watch.sync

import android.content.Context
import android.webkit.CookieManager
import fit.thycc.watch.data.AppPrefs
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Talks to the site with the browser session cookie (PHPSESSID from WebView).
 */
class SessionApiClient(private val prefs: AppPrefs) {

    /**
     * One client serves every call from this instance, and ensureWatchKey sends no Authorization
     * header, so its credentials are the jar's cookies plus the install-id headers.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .cookieJar(WebViewCookieJar())
        .build()

    data class SessionInfo(
        val authenticated: Boolean,
        val email: String? = null,
        val displayName: String? = null,
    )

    /**
     * On failure only ok and message are set; on success both tokens and accessExpiresAt, in epoch
     * seconds, are filled.
     */
    data class ProvisionResult(
        val ok: Boolean,
        val message: String,
        val accessToken: String? = null,
        val refreshToken: String? = null,
        val accessExpiresAt: Long? = null,
        val keyPrefix: String? = null,
        val email: String? = null,
    )

    fun watchSession(): SessionInfo {
        val request = baseRequest("${prefs.baseUrl}/api.php?action=watch_session")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val body = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrDefault(JSONObject())
            if (!response.isSuccessful || !body.optBoolean("ok")) {
                return SessionInfo(authenticated = false)
            }
            val data = body.optJSONObject("data") ?: return SessionInfo(false)
            val user = data.optJSONObject("user")
            // Authenticated needs HTTP success, ok true and data.authenticated true; a user object
            // lacking a key yields an empty string, while no user object leaves both fields null.
            return SessionInfo(
                authenticated = data.optBoolean("authenticated"),
                email = user?.optString("email"),
                displayName = user?.optString("display_name"),
            )
        }
    }

    fun ensureWatchKey(): ProvisionResult {
        val url = "${prefs.baseUrl}/api.php?action=ensure_watch_key"
        val body = JSONObject().put("install_id", prefs.installId).toString()
        client.newCall(
            baseRequest(url)
                .post(body.toRequestBody(JSON))
                .build(),
        ).execute().use { response ->
            return parseTokenResponse(response.code, response.body?.string().orEmpty(), minted = true)
        }
    }

    fun refreshWatchTokens(): ProvisionResult {
        val refreshToken = prefs.refreshToken
        // This check runs before any request, so a missing refresh token costs no network call.
        if (refreshToken.isBlank()) {
            return ProvisionResult(false, "No refresh token — sign in again on the Site tab.")
        }
        val url = "${prefs.baseUrl}/api.php?action=watch_refresh"
        val body = JSONObject()
            .put("install_id", prefs.installId)
            .put("refresh_token", refreshToken)
            .toString()
        // The refresh token goes both in the bearer header and in the body, and minted=false makes
        // the success message say "refreshed".
        client.newCall(
            baseRequest(url)
                .addHeader("Authorization", "Bearer $refreshToken")
                .post(body.toRequestBody(JSON))
                .build(),
        ).execute().use { response ->
            return parseTokenResponse(response.code, response.body?.string().orEmpty(), minted = false)
        }
    }

    private fun parseTokenResponse(code: Int, raw: String, minted: Boolean): ProvisionResult {
        val json = runCatching { JSONObject(raw) }.getOrNull()
        // A non-2xx status, an unparseable body or an ok that isn't true all fail; the server's
        // error text is used if present, else e.g. "HTTP 401".
        if (code !in 200..299 || json?.optBoolean("ok") != true) {
            val err = json?.optString("error").orEmpty()
            return ProvisionResult(false, err.ifBlank { "HTTP $code" })
        }
        val data = json.getJSONObject("data")
        val access = data.optString("access_token")
        val refresh = data.optString("refresh_token")
        if (access.isBlank() || refresh.isBlank()) {
            return ProvisionResult(false, "Server did not return watch tokens.")
        }
        // An absolute access_expires_at wins; otherwise it is now plus expires_in, default 3600,
        // so at 1,700,000,000 s with neither field it is 1,700,003,600.
        val expires = data.optLong("access_expires_at", System.currentTimeMillis() / 1000 + data.optLong("expires_in", 3600))
        // access_prefix is preferred, key_prefix is the fallback, and with both absent the prefix
        // is an empty string.
        val prefix = data.optString("access_prefix").ifBlank { data.optString("key_prefix") }
        val user = data.optJSONObject("user")
        val email = user?.optString("email")
        val rotated = data.optBoolean("rotated", false)
        // A refresh always gets the refreshed message, whatever rotated says.
        val message = when {
            !minted -> "Watch access token refreshed."
            rotated -> "Watch tokens rotated for this install."
            else -> "Watch tokens created automatically."
        }
        return ProvisionResult(
            ok = true,
            message = message,
            accessToken = access,
            refreshToken = refresh,
            accessExpiresAt = expires,
            keyPrefix = prefix,
            email = email,
        )
    }

    /**
     * Adds the JSON Accept header, the client tag and the install id to every request.
     */
    private fun baseRequest(url: String): Request.Builder =
        Request.Builder()
            .url(url)
            .addHeader("Accept", "application/json")
            .addHeader("X-Thycc-Client", AppPrefs.CLIENT_HEADER)
            .addHeader("X-Thycc-Install-Id", prefs.installId)

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        // Splits the cookie string on ';', e.g. "a=1; PHPSESSID=xyz" gives "xyz"; substringAfter
        // cuts at the first '=', so a value containing '=' stays whole, and it returns null when
        // there is no cookie, no PHPSESSID entry or an empty value.
        fun readPhpSessionId(baseUrl: String): String? {
            val cookie = CookieManager.getInstance().getCookie(baseUrl) ?: return null
            return cookie.split(';')
                .map { it.trim() }
                .firstOrNull { it.startsWith("PHPSESSID=") }
                ?.substringAfter('=')
                ?.takeIf { it.isNotBlank() }
        }

        fun hasLoginCookie(baseUrl: String): Boolean =
            !readPhpSessionId(baseUrl).isNullOrBlank()
    }
}

/** Lets the WebView cookie store accept cookies. */
fun warmCookieManager(context: Context) {
    // Turns on cookie acceptance in the process-wide CookieManager, so the login cookie can be
    // stored for readPhpSessionId.
    CookieManager.getInstance().setAcceptCookie(true)
}
