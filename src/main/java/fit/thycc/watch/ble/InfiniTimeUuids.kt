/*
 * Holds fixed UUIDs for the watch's GATT services and characteristics. The standard ones follow
 * the Bluetooth base UUID pattern, while the motion service and its characteristics share their
 * own separate 128-bit base.
 */
package fit.thycc.watch.ble

import java.util.UUID

/** GATT service and characteristic UUIDs used with InfiniTime watches. */
object InfiniTimeUuids {
    val SERVICE_CURRENT_TIME = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb")
    val CHAR_CURRENT_TIME = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb")

    val SERVICE_HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
    val CHAR_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")

    val SERVICE_MOTION = UUID.fromString("00030000-78fc-48fe-8e23-433b3a1942d0")
    val CHAR_STEPS = UUID.fromString("00030001-78fc-48fe-8e23-433b3a1942d0")
    @Suppress("unused")
    val CHAR_MOTION = UUID.fromString("00030002-78fc-48fe-8e23-433b3a1942d0")

    val SERVICE_DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
}
