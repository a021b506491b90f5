/*
 * Turns device location fixes into food-buy prompts. A fix comes either from requestNow, which
 * takes a cached fix plus one fresh fix and hands each to a worker thread, or from the watch
 * service's periodic updates through PlaceLocationReceiver. Both paths end in onLocation. It posts
 * the coordinates to the classify action and, only for a food place, posts a visit check whose
 * reply may carry a prompt. notifyAsk shows that prompt with three answer buttons, and a tap
 * reaches answer through PlaceAnswerReceiver, which posts the choice and clears the notification.
 * Each network path first refreshes the watch tokens when they look expired, and the tokens and
 * other server settings are read from AppPrefs.
 */
package fit.thycc.watch.place

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import fit.thycc.watch.MainActivity
import fit.thycc.watch.R
import fit.thycc.watch.data.AppPrefs
import fit.thycc.watch.sync.SessionApiClient
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Food-stop watch. Sends the device coordinates to the Thycc location endpoint, which classifies
 * the place; at a food place Thycc may ask, through a notification, whether the user should buy food.
 */
object PlaceAlerts {
    /**
     * The low-importance channel carries the service's ongoing notification, and the
     * high-importance one carries the ask prompts.
     */
    const val CHANNEL_WATCH = "thycc_place_watch"
    const val CHANNEL_ASK = "thycc_place_ask"
    /**
     * Every ask reuses ASK_ID, so a new prompt replaces any earlier one and answer can cancel it
     * without knowing which check it showed.
     */
    const val ONGOING_ID = 7101
    const val ASK_ID = 7102

    /**
     * Extra keys shared with PlaceAnswerReceiver, which reads them back from an answer button's
     * broadcast.
     */
    const val EXTRA_CHECK_ID = "check_id"
    const val EXTRA_ANSWER = "answer"

    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * One client serves every call, and execute() blocks for up to these timeouts, so callers must
     * be off the main thread.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun start(context: Context) {
        context.startForegroundService(Intent(context, PlaceWatchService::class.java))
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, PlaceWatchService::class.java))
    }

    /**
     * Gets one quick fix outside the periodic updates. It returns quietly when alerts are off,
     * neither location permission is granted, or neither the GPS nor the network provider is
     * enabled, with GPS preferred. The last known fix, tried on the chosen provider and then on
     * network and GPS, is delivered at once, and a fresh fix is requested as well, so onLocation
     * may run twice for one call. The lint suppression relies on the permission checks below.
     */
    @SuppressLint("MissingPermission")
    fun requestNow(context: Context) {
        val app = context.applicationContext
        val prefs = AppPrefs(app)
        if (!prefs.aisleAlertsEnabled) return
        val fine = ContextCompat.checkSelfPermission(
            app,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            app,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) return
        val manager = app.getSystemService(LocationManager::class.java) ?: return
        val provider = when {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> return
        }
        val cached = manager.getLastKnownLocation(provider)
            ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            ?: manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        cached?.let { deliver(app, it) }
        // getCurrentLocation exists from API 30, and older releases use the one-shot
        // requestSingleUpdate on the main looper; a null from getCurrentLocation, when no fix is
        // found, is dropped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            manager.getCurrentLocation(
                provider,
                null,
                ContextCompat.getMainExecutor(app),
            ) { location -> location?.let { deliver(app, it) } }
        } else {
            manager.requestSingleUpdate(
                provider,
                object : android.location.LocationListener {
                    override fun onLocationChanged(location: Location) = deliver(app, location)

                    // Only onLocationChanged matters, and the remaining callbacks do nothing.
                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(
                        provider: String?,
                        status: Int,
                        extras: android.os.Bundle?,
                    ) = Unit

                    override fun onProviderEnabled(provider: String) = Unit

                    override fun onProviderDisabled(provider: String) = Unit
                },
                android.os.Looper.getMainLooper(),
            )
        }
    }

    /**
     * Location callbacks run on the main thread while onLocation makes blocking HTTP calls, so
     * each fix gets a new thread of its own.
     */
    private fun deliver(app: Context, location: Location) {
        Thread { onLocation(app, location.latitude, location.longitude) }.start()
    }

    /**
     * Creating a channel whose ID already exists does not duplicate it, so this runs safely before
     * every ask and on each service start.
     */
    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_WATCH,
                "Food-stop watch",
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = "Shown while Thycc is allowed to notice a food place." },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ASK,
                "Food-buy check",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Asks whether you should buy food at the place you just reached."
            },
        )
    }

    /**
     * Runs the two-step server exchange for one fix and must run off the main thread. It stops
     * early when alerts are off, when AppPrefs says to skip these coordinates, or when there are
     * no place credentials even after a refresh attempt. Any failed or non-ok reply also ends it
     * without a notification.
     */
    fun onLocation(context: Context, latitude: Double, longitude: Double) {
        val prefs = AppPrefs(context)
        if (!prefs.aisleAlertsEnabled || prefs.shouldSkipPlace(latitude, longitude)) return
        ensureFreshPlaceAccess(prefs)
        if (!prefs.hasCredentials()) return

        val classified = postJson(
            prefs,
            "location_classify",
            JSONObject()
                .put("latitude", latitude)
                .put("longitude", longitude)
                .put("install_id", prefs.installId),
        ) ?: return
        val place = classified.optJSONObject("data") ?: return
        val category = place.optString("category")
        val label = place.optString("label")
        // The place is remembered before the food check, so non-food places are recorded too.
        prefs.rememberPlace(latitude, longitude, label)
        if (!place.optBoolean("food_place", false)) return

        // The entry date is the calendar day in the America/New_York zone, not the device's zone:
        // at 01:00 UTC on the 2nd it is still the 1st there, so the 1st is sent.
        val today = LocalDate.now(ZoneId.of("America/New_York")).toString()
        val checked = postJson(
            prefs,
            "location_check",
            JSONObject()
                .put("entry_date", today)
                .put("trigger", "visit")
                .put("place_category", category)
                .put("place_label", label)
                .put("install_id", prefs.installId),
        ) ?: return
        val data = checked.optJSONObject("data") ?: return
        if (!data.optBoolean("ask", false)) return
        // A blank prompt ends the run here, because the ifBlank lambda returns from onLocation.
        val prompt = data.optString("prompt").ifBlank { return }
        // Repeat prompts are throttled per label, falling back to the prompt text when the label
        // is blank. For example, two visits labelled Market share one key even if their prompts
        // differ. The key is recorded before the notification is shown.
        val notificationKey = label.ifBlank { prompt }
        synchronized(this) {
            if (prefs.recentlyNotified(notificationKey)) return
            prefs.rememberNotified(notificationKey)
        }
        // optInt gives 0 when the id is absent, and answer later ignores ids below 1.
        notifyAsk(context, data.optInt("id"), prompt)
    }

    /**
     * Sends the user's button choice for a check. An id below 1, including the 0 the receiver uses
     * for a missing extra, sends nothing and leaves the notification up. Otherwise the
     * notification is cancelled whatever the server replied.
     */
    fun answer(context: Context, checkId: Int, answer: String) {
        val prefs = AppPrefs(context)
        ensureFreshPlaceAccess(prefs)
        if (!prefs.hasCredentials() || checkId < 1) return
        postJson(
            prefs,
            "location_check_answer",
            JSONObject().put("id", checkId).put("answer", answer).put("install_id", prefs.installId),
        )
        context.getSystemService(NotificationManager::class.java).cancel(ASK_ID)
    }

    /**
     * Refreshes only when credentials exist and AppPrefs judges the access token likely expired.
     * New tokens are stored only for an ok reply with a non-blank access token. A missing refresh
     * token is stored as empty and a missing expiry as 0.
     */
    private fun ensureFreshPlaceAccess(prefs: AppPrefs) {
        if (!prefs.hasCredentials() || !prefs.accessLikelyExpired()) return
        val refreshed = runCatching { SessionApiClient(prefs).refreshWatchTokens() }.getOrNull() ?: return
        val token = refreshed.accessToken
        if (refreshed.ok && !token.isNullOrBlank()) {
            prefs.storeIssuedTokens(token, refreshed.refreshToken ?: "", refreshed.accessExpiresAt ?: 0, refreshed.keyPrefix ?: "")
        }
    }

    /**
     * Posts the body to api.php with the action as a query parameter. It returns the parsed reply
     * only when the HTTP status is 2xx and the JSON has ok true; a failed call, an unparsable body,
     * a non-2xx status, or ok false or absent all give null. Trimming trailing slashes makes a base
     * of host/ and a base of host both yield host/api.php?action=…. The body is read inside use, so
     * the response is closed afterwards.
     */
    private fun postJson(prefs: AppPrefs, action: String, body: JSONObject): JSONObject? {
        val url = "${prefs.baseUrl.trimEnd('/')}/api.php?action=$action"
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer ${prefs.accessToken}")
            .addHeader("Accept", "application/json")
            .addHeader("Content-Type", "application/json")
            .addHeader("X-Thycc-Client", AppPrefs.CLIENT_HEADER)
            .addHeader("X-Thycc-Install-Id", prefs.installId)
            .post(body.toString().toRequestBody(JSON))
            .build()
        val reply = runCatching { http.newCall(request).execute() }.getOrNull() ?: return null
        reply.use { response ->
            val parsed = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
            return if (response.isSuccessful && parsed?.optBoolean("ok") == true) parsed else null
        }
    }

    /**
     * Tapping the notification body opens MainActivity, and each of the three buttons broadcasts
     * its answer and the check id to PlaceAnswerReceiver.
     */
    private fun notifyAsk(context: Context, checkId: Int, prompt: String) {
        ensureChannels(context)
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or immutable(),
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ASK)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Should you be buying food here?")
            .setContentText(prompt)
            .setStyle(NotificationCompat.BigTextStyle().bigText(prompt))
            .setContentIntent(open)
            .setAutoCancel(true)
        builder.addAction(answerAction(context, checkId, "left", "I left"))
        builder.addAction(answerAction(context, checkId, "logged", "I'll log it"))
        builder.addAction(answerAction(context, checkId, "bought", "I bought it"))
        context.getSystemService(NotificationManager::class.java).notify(ASK_ID, builder.build())
    }

    private fun answerAction(
        context: Context,
        checkId: Int,
        answer: String,
        title: String,
    ): NotificationCompat.Action {
        val intent = Intent(context, PlaceAnswerReceiver::class.java)
            .putExtra(EXTRA_CHECK_ID, checkId)
            .putExtra(EXTRA_ANSWER, answer)
        // The request code is the answer's hash, which keeps the three buttons distinct
        // PendingIntents. With one shared code and the same target they would collapse into one,
        // and FLAG_UPDATE_CURRENT would leave every button carrying the last answer's extras. A
        // later prompt reuses the same three codes and updates their check id.
        val pending = PendingIntent.getBroadcast(
            context,
            answer.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or immutable(),
        )
        return NotificationCompat.Action.Builder(0, title, pending).build()
    }

    private fun immutable(): Int = PendingIntent.FLAG_IMMUTABLE
}
