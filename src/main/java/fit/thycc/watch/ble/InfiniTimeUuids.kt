package fit.thycc.watch.ble

import java.util.UUID

/** GATT service and characteristic UUIDs used with InfiniTime watches. */
object InfiniTimeUuids {
    val SERVICE_CURRENT_TIME = UUID.fromString("")
    val CHAR_CURRENT_TIME = UUID.fromString("")

    val SERVICE_HEART_RATE = UUID.fromString("")
    val CHAR_HEART_RATE_MEASUREMENT = UUID.fromString("")

    val SERVICE_MOTION = UUID.fromString("")
    val CHAR_STEPS = UUID.fromString("")
    @Suppress("unused")
    val CHAR_MOTION = UUID.fromString("")

    val SERVICE_DEVICE_INFO = UUID.fromString("")
}
