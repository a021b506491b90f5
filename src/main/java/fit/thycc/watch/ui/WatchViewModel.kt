/*
 * Holds the screen state for a watch companion UI and turns user actions into calls on the BLE
 * client, the `gb` bridge, the session API and the sync worker. Each action writes its outcome
 * into the single `UiState` in `_state`, usually setting `busy` while work runs and a `message`
 * describing the result. Stored settings in `prefs` are written alongside the state so they
 * survive a restart. A sample reaches `lastSample` by one of three routes: a BLE read, an imported
 * export file, or simulation. `syncToThycc` then uploads it, which needs the credentials that
 * `refreshSessionAndProvision` obtains once the web session is authenticated.
 */
package fit.thycc.watch.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fit.thycc.watch.ThyccWatchApp
import fit.thycc.watch.ble.PineTimeBleClient
import fit.thycc.watch.ble.WatchSample
import fit.thycc.watch.data.AppPrefs
import fit.thycc.watch.gadgetbridge.GadgetbridgeBridge
import fit.thycc.watch.gadgetbridge.GadgetbridgeDbReader
import fit.thycc.watch.place.PlaceAlerts
import fit.thycc.watch.sync.SessionApiClient
import fit.thycc.watch.sync.WatchSyncWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class WatchViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the running Application to be `ThyccWatchApp`; with any other Application
     * class, construction throws ClassCastException.
     */
    private val prefs: AppPrefs = (app as ThyccWatchApp).prefs
    private val ble = PineTimeBleClient(app)
    private val gb = GadgetbridgeBridge(app)
    private val sessionApi = SessionApiClient(prefs)

    /**
     * The state is seeded from stored prefs so saved values show before any network or BLE work;
     * the opening message depends only on whether credentials are already stored.
     */
    private val _state = MutableStateFlow(
        UiState(
            baseUrl = prefs.baseUrl,
            apiKey = prefs.apiKey,
            apiKeyPrefix = prefs.apiKeyPrefix,
            signedInEmail = prefs.signedInEmail,
            deviceName = prefs.deviceName,
            deviceAddress = prefs.deviceAddress,
            hasApiKey = prefs.hasApiKey(),
            autoSyncEnabled = prefs.autoSyncEnabled,
            watchSource = prefs.watchSource,
            message = when {
                prefs.hasCredentials() ->
                    "Watch tokens ready (${prefs.accessPrefix}…). Site opens at watchhub.example."
                else ->
                    "Sign in on watchhub.example — scoped Watch tokens are created automatically."
            },
        ),
    )
    /**
     * This is the read-only view for the UI; all writes go through `_state.update`, which re-runs
     * its lambda atomically if another update lands at the same time.
     */
    val state: StateFlow<UiState> = _state.asStateFlow()

    init {
        // Re-applies the saved auto-sync choice each time the view model is created, so the worker
        // schedule is brought in line with the stored setting.
        WatchSyncWorker.applyPreference(getApplication(), prefs.autoSyncEnabled)
        // The food-stop watch is started the same way while its stored setting is on.
        if (prefs.aisleAlertsEnabled) PlaceAlerts.start(getApplication())
        // Fills the install flags at construction instead of waiting for the user to tap a
        // companion-app action.
        refreshGadgetbridgeStatus()
    }

    /**
     * A null result from `findInstall` means not installed and an empty label; `watchSource` is
     * also re-copied from prefs. The other `gb` actions call this first so they act on fresh
     * status.
     */
    fun refreshGadgetbridgeStatus() {
        val installed = gb.findInstall()
        _state.update {
            it.copy(
                gadgetbridgeInstalled = installed != null,
                gadgetbridgeLabel = installed?.label ?: "",
                watchSource = prefs.watchSource,
            )
        }
    }

    fun openOrInstallGadgetbridge() {
        refreshGadgetbridgeStatus()
        if (gb.isInstalled) {
            if (gb.openApp()) {
                _state.update {
                    it.copy(message = "Opened Gadgetbridge. Pair watches there, then Ask GB to sync → Import export.")
                }
            } else {
                _state.update { it.copy(message = "Could not open Gadgetbridge.") }
            }
        } else {
            // When not installed, the install page is opened and the guidance message is shown
            // without checking that the page actually opened.
            gb.openInstallPage()
            _state.update {
                it.copy(message = "Install Gadgetbridge from F-Droid, enable Intent API, then come back.")
            }
        }
    }

    /**
     * This is a two-step request: the activity sync must be sent, or the method stops. The result
     * of the export request is ignored, so the final message appears whenever the sync intent went
     * out.
     */
    fun triggerGadgetbridgeSync() {
        refreshGadgetbridgeStatus()
        if (!gb.isInstalled) {
            _state.update { it.copy(message = "Gadgetbridge not installed. Tap Open / install GB first.") }
            return
        }
        if (!gb.triggerActivitySync()) {
            _state.update { it.copy(message = "Could not send sync intent to Gadgetbridge.") }
            return
        }
        gb.triggerDatabaseExport()
        _state.update {
            it.copy(
                message = "Asked Gadgetbridge to sync activity (+ HR) and export. " +
                    "In GB: enable Intent API under Developer options. Then Import GB export.",
            )
        }
    }

    /**
     * The export URI and the watch source are saved before the file is read, so those prefs stay
     * changed even if the read then fails.
     */
    fun importGadgetbridgeExport(uri: Uri) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = "Reading Gadgetbridge export…") }
            try {
                // The inner try stops a non-persistable grant from aborting the import; only
                // SecurityException is swallowed, and any other error falls through to the outer
                // catch.
                try {
                    getApplication<Application>().contentResolver.takePersistableUriPermission(
                        uri,
                        android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                } catch (_: SecurityException) {
                    // Grant not persistable; continue with the current one.
                }
                prefs.gadgetbridgeExportUri = uri.toString()
                prefs.watchSource = AppPrefs.SOURCE_GADGETBRIDGE
                // The database read runs on the IO dispatcher because viewModelScope otherwise
                // runs on the main thread.
                val sample = withContext(Dispatchers.IO) {
                    GadgetbridgeDbReader.readTodaySample(getApplication(), uri)
                }
                // The device identity from the export replaces any previously selected BLE watch,
                // in both prefs and state.
                prefs.deviceName = sample.deviceName
                prefs.deviceAddress = sample.deviceAddress
                _state.update {
                    it.copy(
                        busy = false,
                        lastSample = sample,
                        deviceName = sample.deviceName,
                        deviceAddress = sample.deviceAddress,
                        message = "Imported from Gadgetbridge: ${sample.steps} steps · " +
                            "${sample.activeMinutes.toInt()} active min · ready to phone home.",
                        watchSource = AppPrefs.SOURCE_GADGETBRIDGE,
                    )
                }
            } catch (e: Exception) {
                // Any exception only clears `busy` and reports the error; `lastSample` keeps its
                // previous value.
                _state.update {
                    it.copy(
                        busy = false,
                        message = "GB import failed: ${e.message ?: e.javaClass.simpleName}",
                    )
                }
            }
        }
    }

    /**
     * The flag is persisted first and then applied to the worker, so the stored setting and the
     * schedule change together; the state mirrors `enabled` rather than re-reading prefs.
     */
    fun setAutoSyncEnabled(enabled: Boolean) {
        prefs.autoSyncEnabled = enabled
        WatchSyncWorker.applyPreference(getApplication(), enabled)
        _state.update {
            it.copy(
                autoSyncEnabled = enabled,
                message = if (enabled) {
                    "Auto-update on — we’ll refresh steps / HR / burn to thycc (not location)."
                } else {
                    "Auto-update off — sync only when you tap Phone home."
                },
            )
        }
    }

    fun selectTab(tab: AppTab) {
        _state.update { it.copy(tab = tab) }
        // Entering the watch tab always re-checks the login, which may provision tokens as a side
        // effect; other tabs only change `tab`.
        if (tab == AppTab.WATCH) {
            refreshSessionAndProvision()
        }
    }

    /** After user finishes web login inside the embedded WebView. */
    fun onWebViewPossiblySignedIn() {
        refreshSessionAndProvision()
    }

    /**
     * There are three outcomes: not authenticated, which blanks the saved email and stops;
     * authenticated with stored credentials, which only refreshes the email; otherwise a watch key
     * is requested and the issued tokens are stored. Every path clears `busy`.
     */
    fun refreshSessionAndProvision() {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = "Checking thycc login…") }
            try {
                val session = withContext(Dispatchers.IO) { sessionApi.watchSession() }
                if (!session.authenticated) {
                    _state.update {
                        it.copy(
                            busy = false,
                            signedInEmail = "",
                            message = "Not signed in yet. Use the Site tab to log in — then we’ll auto-create your Watch tokens.",
                        )
                    }
                    // The saved email is blanked as well, so a restart does not seed the state
                    // with a stale account.
                    prefs.signedInEmail = ""
                    return@launch
                }
                // A null session email is stored as an empty string.
                prefs.signedInEmail = session.email.orEmpty()
                // Stored credentials skip provisioning, so repeated calls do not request new
                // tokens; `forceRotateKey` is the path that replaces them.
                if (prefs.hasCredentials()) {
                    _state.update {
                        it.copy(
                            busy = false,
                            signedInEmail = session.email.orEmpty(),
                            hasApiKey = true,
                            message = "Signed in as ${session.email}. Watch tokens ready (${prefs.accessPrefix}…).",
                        )
                    }
                    return@launch
                }
                val provision = withContext(Dispatchers.IO) { sessionApi.ensureWatchKey() }
                // Tokens count as issued only when `ok` is true and the access token is non-blank.
                // Otherwise prefs stay untouched and the server's message is shown.
                if (provision.ok && !provision.accessToken.isNullOrBlank()) {
                    // A missing expiry becomes 0L, and a missing refresh token or prefix becomes
                    // an empty string, so `storeIssuedTokens` always gets non-null values.
                    prefs.storeIssuedTokens(
                        provision.accessToken,
                        provision.refreshToken.orEmpty(),
                        provision.accessExpiresAt ?: 0L,
                        provision.keyPrefix.orEmpty(),
                    )
                    // The email from the provisioning response overwrites the one just taken from
                    // the session.
                    prefs.signedInEmail = provision.email.orEmpty()
                    _state.update {
                        it.copy(
                            busy = false,
                            apiKey = provision.accessToken,
                            apiKeyPrefix = provision.keyPrefix.orEmpty(),
                            signedInEmail = provision.email.orEmpty(),
                            hasApiKey = true,
                            message = provision.message,
                        )
                    }
                } else {
                    _state.update {
                        it.copy(
                            busy = false,
                            message = provision.message,
                        )
                    }
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        busy = false,
                        message = "Login check failed: ${e.message ?: e.javaClass.simpleName}",
                    )
                }
            }
        }
    }

    /**
     * Stored tokens are cleared before new ones are requested, so if provisioning fails or throws,
     * no credentials remain until a later provision succeeds. Unlike `refreshSessionAndProvision`,
     * this does not check the session first.
     */
    fun forceRotateKey() {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = "Rotating Watch tokens…") }
            try {
                prefs.clearTokens()
                // The key is cleared from state at once so the UI stops showing the old key while
                // the request runs.
                _state.update { it.copy(apiKey = "", apiKeyPrefix = "", hasApiKey = false) }
                val provision = withContext(Dispatchers.IO) { sessionApi.ensureWatchKey() }
                if (provision.ok && !provision.accessToken.isNullOrBlank()) {
                    prefs.storeIssuedTokens(
                        provision.accessToken,
                        provision.refreshToken.orEmpty(),
                        provision.accessExpiresAt ?: 0L,
                        provision.keyPrefix.orEmpty(),
                    )
                    _state.update {
                        it.copy(
                            busy = false,
                            apiKey = provision.accessToken,
                            apiKeyPrefix = provision.keyPrefix.orEmpty(),
                            hasApiKey = true,
                            message = provision.message,
                        )
                    }
                } else {
                    _state.update { it.copy(busy = false, message = provision.message) }
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(busy = false, message = "Token setup failed: ${e.message}")
                }
            }
        }
    }

    fun scan() {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = "Scanning for Thycc FIT Watch (PineTime)…") }
            try {
                // The Bluetooth check sits inside the try, so an exception from it is reported as
                // a scan failure.
                if (!ble.bluetoothReady()) {
                    _state.update { it.copy(busy = false, message = "Turn on Bluetooth, then scan again.") }
                    return@launch
                }
                val found = ble.scan()
                // The results replace `devices` even when the list is empty, and the message
                // counts them, e.g. three results give "Found 3 device(s)".
                _state.update {
                    it.copy(
                        busy = false,
                        devices = found,
                        message = if (found.isEmpty()) {
                            "No watches found. Try Simulate sample, or bring a PineTime closer."
                        } else {
                            "Found ${found.size} device(s). Tap one to connect."
                        },
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(busy = false, message = "Scan failed: ${e.message ?: e.javaClass.simpleName}") }
            }
        }
    }

    /**
     * This only stores the chosen address and name; no connection is made here, and `pullSample`
     * later reads from this address.
     */
    fun selectDevice(device: PineTimeBleClient.ScannedDevice) {
        prefs.deviceAddress = device.address
        prefs.deviceName = device.name
        _state.update {
            it.copy(
                deviceAddress = device.address,
                deviceName = device.name,
                message = "Selected ${device.name}. Pull sample, then sync.",
            )
        }
    }

    fun pullSample() {
        viewModelScope.launch {
            // The address is taken from state, not prefs; a blank address returns before `busy` is
            // set.
            val address = _state.value.deviceAddress
            if (address.isBlank()) {
                _state.update { it.copy(message = "Scan and select a watch first (or simulate).") }
                return@launch
            }
            _state.update { it.copy(busy = true, message = "Reading watch over BLE…") }
            try {
                val sample = ble.readSample(address, _state.value.deviceName)
                // Only the name is persisted, since `selectDevice` already stored the address; a
                // failure below leaves `lastSample` unchanged.
                prefs.deviceName = sample.deviceName
                _state.update {
                    it.copy(
                        busy = false,
                        lastSample = sample,
                        deviceName = sample.deviceName,
                        message = "Pulled ${sample.steps} steps · ${sample.activeMinutes.toInt()} active min",
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        busy = false,
                        message = "BLE read failed: ${e.message ?: "unknown"}. Try Simulate.",
                    )
                }
            }
        }
    }

    /**
     * Runs synchronously without setting `busy`; a blank device name falls back to a fixed default
     * label before the " (sim)" suffix is added.
     */
    fun simulate() {
        val name = _state.value.deviceName.ifBlank { "Thycc FIT Watch" }
        val sample = WatchSample.simulate("$name (sim)")
        // `lastSyncOk` is reset to null so an earlier sync result is not shown against the new
        // sample.
        _state.update {
            it.copy(
                lastSample = sample,
                message = "Simulated ${sample.steps} steps — ready to phone home.",
                lastSyncOk = null,
            )
        }
    }

    fun syncToThycc() {
        viewModelScope.launch {
            // The guards run in order: credentials first, then a sample. Only after both pass does
            // the upload run through the worker's `syncNow` on IO.
            if (!prefs.hasCredentials()) {
                _state.update {
                    it.copy(
                        message = "Sign in on the Site tab first so we can auto-create your Watch tokens.",
                    )
                }
                // `refreshSessionAndProvision` launches its own coroutine and overwrites this
                // message with its progress; the upload is not retried when it finishes.
                refreshSessionAndProvision()
                return@launch
            }
            val sample = _state.value.lastSample
            if (sample == null) {
                _state.update { it.copy(message = "Pull or simulate a sample first.") }
                return@launch
            }
            _state.update { it.copy(busy = true, message = "Phoning home to watchhub.example…") }
            try {
                val result = withContext(Dispatchers.IO) {
                    WatchSyncWorker.syncNow(getApplication(), sample)
                }
                _state.update {
                    val kcal = result.caloriesBurned
                    // The burn note is added only when the sync is ok and `caloriesBurned` is
                    // non-null; for example, 120 gives the server message followed by " · ~120
                    // kcal walking burn".
                    val msg = buildString {
                        append(result.message)
                        if (result.ok && kcal != null) {
                            append(" · ~$kcal kcal walking burn")
                        }
                    }
                    it.copy(
                        busy = false,
                        message = msg,
                        lastSyncOk = result.ok,
                    )
                }
                // After a successful manual sync with auto-sync on, the periodic worker is
                // scheduled again; a failed sync leaves the schedule as it is.
                if (result.ok && prefs.autoSyncEnabled) {
                    WatchSyncWorker.schedule(getApplication())
                }
            } catch (e: Exception) {
                // A thrown exception forces `lastSyncOk` to false, while a returned result sets it
                // to `result.ok`.
                _state.update {
                    it.copy(
                        busy = false,
                        lastSyncOk = false,
                        message = "Sync error: ${e.message ?: e.javaClass.simpleName}",
                    )
                }
            }
        }
    }
}
