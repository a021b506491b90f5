/*
 * Carries one reading taken from a watch, and can also make up a plausible reading that is flagged
 * as simulated.
 */
package fit.thycc.watch.ble

import kotlin.random.Random

data class WatchSample(
    val steps: Int,
    val activeMinutes: Double,
    val avgHeartRate: Double?,
    val deviceName: String,
    val deviceAddress: String = "",
    val simulated: Boolean = false
) {
    companion object {
        fun simulate(deviceName: String = "Thycc FIT Watch (sim)"): WatchSample {
            // Both ranges include their ends. Active minutes are steps / 100, so 8450 steps gives
            // 84.5. The address keeps its default.
            val steps = (6000..12000).random(Random.Default)
            return WatchSample(
                steps = steps,
                activeMinutes = steps / 100.0,
                avgHeartRate = (68..92).random(Random.Default).toDouble(),
                deviceName = deviceName,
                simulated = true
            )
        }
    }
}
