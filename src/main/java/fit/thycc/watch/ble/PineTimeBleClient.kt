/*
 * Scans for nearby Bluetooth LE watches whose names match a few substrings, and reads one step and
 * heart-rate sample from a chosen watch. scan runs on the main dispatcher, collects advertisements
 * for a fixed delay, then returns them strongest first. readSample connects over GATT, and the
 * callback chains these steps: discover services, read steps, optionally read heart rate, then
 * disconnect. Disconnection completes a deferred that the suspended caller awaits, after which the
 * connection is closed and the collected values are packed into a WatchSample. The callback
 * threads and the coroutine share results through atomic references.
 */
package fit.thycc.watch.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class PineTimeBleClient(private val context: Context) {

    data class ScannedDevice(val name: String, val address: String, val rssi: Int)

    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    private val adapter: BluetoothAdapter?
        get() = bluetoothManager.adapter

    fun bluetoothReady(): Boolean = adapter?.isEnabled == true

    suspend fun scan(timeoutMs: Long = 8_000): List<ScannedDevice> = withContext(Dispatchers.Main) {
        val bt = adapter ?: return@withContext emptyList()
        val scanner = bt.bluetoothLeScanner ?: return@withContext emptyList()
        // Entries are keyed by address, so repeated advertisements from one device overwrite its
        // entry with the latest RSSI instead of adding duplicates.
        val found = linkedMapOf<String, ScannedDevice>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Results with no name on either the device or the scan record are dropped.
                val name = result.device.name ?: result.scanRecord?.deviceName ?: return
                val lower = name.lowercase()
                // The match is case-insensitive, so "InfiniTime" lowercases to "infinitime" and
                // passes.
                if ("pinetime" !in lower && "infinitime" !in lower && "thycc" !in lower) {
                    return
                }
                found[result.device.address] = ScannedDevice(
                    name = name,
                    address = result.device.address,
                    rssi = result.rssi,
                )
            }
        }
        scanner.startScan(callback)
        try {
            delay(timeoutMs)
        } finally {
            // Stopping the scan in finally ends it even when the coroutine is cancelled during the
            // delay, and runCatching discards any error from stopScan.
            runCatching { scanner.stopScan(callback) }
        }
        // An RSSI of -50 sorts ahead of -80.
        return@withContext found.values.sortedByDescending { it.rssi }
    }

    /**
     * Connects, reads the Motion step count and, if available, the heart rate, then disconnects.
     */
    suspend fun readSample(address: String, fallbackName: String): WatchSample = withContext(Dispatchers.Main) {
        val bt = adapter ?: throw IllegalStateException("Bluetooth unavailable")
        val device = bt.getRemoteDevice(address)
        // The timeout covers connection, discovery and both reads. On expiry, await is cancelled
        // and the finally block in readGattSample closes the connection.
        withTimeout(12_000) {
            readGattSample(device, fallbackName)
        }
    }

    private suspend fun readGattSample(device: BluetoothDevice, fallbackName: String): WatchSample {
        // Atomics are used because the GATT callbacks write from a binder thread, while the
        // coroutine reads the values after done completes.
        val steps = AtomicReference(0)
        val hr = AtomicReference<Double?>(null)
        val nameRef = AtomicReference(device.name ?: fallbackName)
        val done = CompletableDeferred<Unit>()
        var gatt: BluetoothGatt? = null

        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                    // Any disconnect completes done, including a failed connection, because status
                    // is ignored. In that case the sample carries 0 steps and no heart rate.
                    BluetoothProfile.STATE_DISCONNECTED -> done.complete(Unit)
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                val motion = g.getService(InfiniTimeUuids.SERVICE_MOTION)
                val stepChar = motion?.getCharacteristic(InfiniTimeUuids.CHAR_STEPS)
                if (stepChar != null) {
                    g.readCharacteristic(stepChar)
                } else {
                    // Without the step characteristic, the method disconnects at once and returns
                    // the default zero sample.
                    g.disconnect()
                }
            }

            // Older Android calls this overload with the value on the characteristic, and newer
            // versions call the next overload. Both forward to handleRead.
            @Suppress("DEPRECATION")
            override fun onCharacteristicRead(
                g: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int,
            ) {
                handleRead(g, characteristic, characteristic.value, status)
            }

            override fun onCharacteristicRead(
                g: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
                status: Int,
            ) {
                handleRead(g, characteristic, value, status)
            }

            private fun handleRead(
                g: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray?,
                status: Int,
            ) {
                // A failed read or a null value skips parsing and disconnects, keeping whatever
                // was stored before.
                if (status == BluetoothGatt.GATT_SUCCESS && value != null) {
                    when (characteristic.uuid) {
                        InfiniTimeUuids.CHAR_STEPS -> {
                            steps.set(parseSteps(value))
                            val hrService = g.getService(InfiniTimeUuids.SERVICE_HEART_RATE)
                            val hrChar =
                                hrService?.getCharacteristic(InfiniTimeUuids.CHAR_HEART_RATE_MEASUREMENT)
                            if (hrChar != null) {
                                g.readCharacteristic(hrChar)
                                // Returning keeps the connection open. The heart-rate read is only
                                // issued after the step read finishes.
                                return
                            }
                        }
                        InfiniTimeUuids.CHAR_HEART_RATE_MEASUREMENT -> {
                            hr.set(parseHeartRate(value))
                        }
                    }
                }
                // Reached after the heart-rate read, or when there is no heart-rate
                // characteristic. The disconnect leads to STATE_DISCONNECTED, which completes
                // done.
                g.disconnect()
            }
        }

        try {
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            done.await()
        } finally {
            runCatching { gatt?.close() }
        }

        val stepValue = steps.get()
        // Active minutes are steps / 100, so 2500 steps give 25.0 minutes.
        return WatchSample(
            steps = stepValue,
            activeMinutes = if (stepValue > 0) stepValue / 100.0 else 0.0,
            avgHeartRate = hr.get(),
            deviceName = nameRef.get(),
            deviceAddress = device.address,
            simulated = false,
        )
    }

    private fun parseSteps(value: ByteArray): Int {
        if (value.isEmpty()) return 0
        return when {
            // Reads an unsigned-looking little-endian 32-bit value as a signed Int, so [0xC4,
            // 0x09, 0, 0] gives 2500. Values of 2^31 or more turn negative and are coerced to 0.
            value.size >= 4 -> ByteBuffer.wrap(value, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int
            // Two bytes are masked to the range 0..65535.
            value.size >= 2 -> ByteBuffer.wrap(value, 0, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
            else -> value[0].toInt() and 0xFF
        }.coerceAtLeast(0)
    }

    private fun parseHeartRate(value: ByteArray): Double? {
        if (value.isEmpty()) return null
        val flags = value[0].toInt()
        // Flag bit 0 clear means an 8-bit bpm in byte 1; set means a 16-bit little-endian bpm in
        // bytes 1 and 2.
        val bpm = if (flags and 0x01 == 0) {
            if (value.size < 2) return null
            value[1].toInt() and 0xFF
        } else {
            if (value.size < 3) return null
            ByteBuffer.wrap(value, 1, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
        }
        // Readings outside 30..240 become null, so a bpm of 0 yields no heart rate.
        return if (bpm in 30..240) bpm.toDouble() else null
    }
}
