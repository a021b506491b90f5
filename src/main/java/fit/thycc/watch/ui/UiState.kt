/*
 * Holds one immutable snapshot of the screen state: the selected tab, server address and key
 * details, the watch device and scan results, the latest sample, status text and flags.
 */
package fit.thycc.watch.ui

import fit.thycc.watch.ble.PineTimeBleClient
import fit.thycc.watch.ble.WatchSample

/**
 * Every field has a default, so UiState() needs no arguments. lastSyncOk is nullable, which gives
 * it a third state besides true and false, and it starts as null.
 */
data class UiState(
    val tab: AppTab = AppTab.SITE,
    val baseUrl: String = "https://fitness.example",
    val apiKey: String = "",
    val apiKeyPrefix: String = "",
    val signedInEmail: String = "",
    val deviceName: String = "Fitness Watch",
    val deviceAddress: String = "",
    val devices: List<PineTimeBleClient.ScannedDevice> = emptyList(),
    val lastSample: WatchSample? = null,
    val message: String = "Sign in on fitness.example — scoped Watch tokens are created automatically.",
    val busy: Boolean = false,
    val lastSyncOk: Boolean? = null,
    val hasApiKey: Boolean = false,
    val autoSyncEnabled: Boolean = false,
    val gadgetbridgeInstalled: Boolean = false,
    val gadgetbridgeLabel: String = "",
    val watchSource: String = "ble",
)
