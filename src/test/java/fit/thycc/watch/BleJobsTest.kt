/*
 * Robolectric tests of the Bluetooth paths: scanning for watches, choosing one, and reading a step
 * and heart-rate sample over GATT. Before each test, Bluetooth is switched on and its permissions
 * are granted. watch() fakes a remote device whose GATT connection adds readable services and
 * connects shortly after, and advertise() feeds scan results straight into the scanner's
 * registered callback. The UI tests drive the Watch tab, while the payload test calls
 * PineTimeBleClient.readSample directly to check how raw characteristic bytes become a
 * WatchSample.
 */
package fit.thycc.watch

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import fit.thycc.watch.ble.InfiniTimeUuids
import fit.thycc.watch.ble.PineTimeBleClient
import fit.thycc.watch.ble.WatchSample
import fit.thycc.watch.stubs.SiteStandIn
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleJobsTest {
    /**
     * This is read fresh on each access from the BluetoothManager system service.
     */
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter

    @Before
    fun bluetoothOn() {
        // Every test starts with both permissions granted and the adapter on; the last scan tap in
        // the first test turns the adapter off to reach the other path.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    /** Plays a PineTime at [address]: it connects when asked and serves these characteristics. */
    private fun watch(address: String, name: String, steps: ByteArray?, heartRate: ByteArray?) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        // The interceptor runs when the app opens a GATT connection to this address. A null
        // payload leaves that service out, so the device simply lacks the characteristic.
        shadowOf(device).setGattConnectionInterceptor { gatt: BluetoothGatt ->
            steps?.let { shadowOf(gatt).addDiscoverableService(service(InfiniTimeUuids.SERVICE_MOTION, InfiniTimeUuids.CHAR_STEPS, it)) }
            heartRate?.let {
                shadowOf(gatt).addDiscoverableService(
                    service(InfiniTimeUuids.SERVICE_HEART_RATE, InfiniTimeUuids.CHAR_HEART_RATE_MEASUREMENT, it),
                )
            }
            // The link comes up a moment later, as the watch answers.
            Handler(Looper.getMainLooper()).post { gatt.connect() }
        }
    }

    /**
     * Builds one primary service holding a single readable characteristic, with its value preset
     * to the given bytes.
     */
    private fun service(service: UUID, characteristic: UUID, value: ByteArray) =
        BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(
                BluetoothGattCharacteristic(
                    characteristic,
                    BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ,
                ).apply { setValue(value) },
            )
        }

    private fun advertise(callback: ScanCallback, address: String, name: String, rssi: Int) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        // The result carries no scan record and a zero timestamp, so the app has only the device
        // name and the RSSI to go on.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, rssi, 0L))
    }

    @Test
    fun scanListsWatchesStrongestFirstAndTappingOneSelectsIt() = SiteStandIn().use { site ->
        val activity = launch(site).get().openWatchTab()
        activity.findViewById<android.view.View>(R.id.btnScan).performClick()
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // The scan starts asynchronously after the click, so the test waits until a callback is
        // registered; single() then also asserts there is exactly one.
        waitUntil { scanner.scanCallbacks.isNotEmpty() }
        val callback = scanner.scanCallbacks.single()
        // Four adverts: the same watch twice, with a stronger second reading; a second matching
        // watch; and a third device with another name that is the strongest of all yet must not be
        // listed.
        advertise(callback, "AA:00:00:00:00:01", "PineTime", -70)
        advertise(callback, "AA:00:00:00:00:02", "InfiniTime", -60)
        advertise(callback, "AA:00:00:00:00:03", "Fitbit", -30)
        advertise(callback, "AA:00:00:00:00:01", "PineTime", -50)
        // Main-looper time is moved eight seconds ahead before the summary status is awaited, so
        // work the app has scheduled on a timer within that span can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        waitUntil { activity.text(R.id.status) == "Found 2 device(s). Tap one to connect." }

        val rows = activity.findViewById<LinearLayout>(R.id.scanList)
        val texts = (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() }
        // Two rows remain. The repeated address keeps only its latest RSSI, -50, which now beats
        // -60 and puts that watch first; the third device is dropped.
        assertEquals(listOf("PineTime  ·  -50 dBm", "InfiniTime  ·  -60 dBm"), texts)
        // Tapping the second row selects that watch. Both the device label and the address saved
        // in prefs are checked.
        rows.getChildAt(1).performClick()
        waitUntil { activity.text(R.id.deviceStatus) == "InfiniTime\nAA:00:00:00:00:02" }
        assertEquals("AA:00:00:00:00:02", app.prefs.deviceAddress)

        shadowOf(adapter).setEnabled(false)
        activity.tap(R.id.btnScan, "Turn on Bluetooth, then scan again.")
    }

    @Test
    fun pullSampleReadsStepsAndHeartRate() = SiteStandIn().use { site ->
        val activity = launch(site).get().openWatchTab()
        activity.tap(R.id.btnPull, "Scan and select a watch first (or simulate).")

        // The step bytes C4 09 00 00, read little-endian, give 0x09C4 = 2500. The heart-rate bytes
        // are a flags byte of 0, which means an 8-bit value, followed by 72.
        watch("AA:00:00:00:00:09", "PineTime", byteArrayOf(0xC4.toByte(), 0x09, 0, 0), byteArrayOf(0, 72))
        app.prefs.deviceAddress = "AA:00:00:00:00:09"
        // A fresh activity is launched after the address is saved, so it starts with that watch
        // already selected.
        val again = launch(site).get().openWatchTab()
        again.tap(R.id.btnPull, "Pulled 2500 steps · 25 active min")
        // 2500 steps give 25 active minutes, and the sample line also carries the heart rate of
        // 72.
        assertEquals("Last sample: 2500 steps · 25.0 min · HR 72", again.text(R.id.sampleStatus))
    }

    @Test
    fun stepAndHeartRatePayloads() {
        fun pull(address: String, steps: ByteArray?, heartRate: ByteArray?): WatchSample {
            watch(address, "PineTime", steps, heartRate)
            // The read runs as a main-dispatcher coroutine and is waited for with waitUntil,
            // because the fake link only comes up through a task posted to the main looper.
            // runBlocking then just collects the finished result.
            val read = CoroutineScope(Dispatchers.Main).async { PineTimeBleClient(app).readSample(address, "fallback") }
            waitUntil { read.isCompleted }
            return runBlocking { read.await() }
        }
        // Steps: 4-byte little-endian, 2-byte unsigned, 1 byte.
        val four = pull("AA:00:00:00:01:01", byteArrayOf(0x40, 0x42, 0x0F, 0), byteArrayOf(0, 72))
        // The bytes 40 42 0F 00, read little-endian, are 0x000F4240, one million steps. A flags
        // byte of 0 means the next byte, 72, is the heart rate.
        assertEquals(1_000_000 to 72.0, four.steps to four.avgHeartRate)
        // The two step bytes 10 27 give 0x2710 = 10000. Flags of 1 select a 16-bit heart rate, 96
        // 00 little-endian, which is 150.
        val two = pull("AA:00:00:00:01:02", byteArrayOf(0x10, 0x27), byteArrayOf(1, 0x96.toByte(), 0))
        assertEquals(10_000 to 150.0, two.steps to two.avgHeartRate)
        // A single step byte is read unsigned, so FA is 250 rather than a negative number. A heart
        // rate of 20 comes back null.
        val one = pull("AA:00:00:00:01:03", byteArrayOf(0xFA.toByte()), byteArrayOf(0, 20))
        assertEquals(250 to null, one.steps to one.avgHeartRate)
        // A 16-bit heart rate of 0x012C = 300 is dropped as well, so readings at both ends are
        // rejected while 72 and 150 pass.
        val tooHigh = pull("AA:00:00:00:01:04", byteArrayOf(1), byteArrayOf(1, 0x2C, 0x01))
        assertEquals(null, tooHigh.avgHeartRate)
        // A watch without the step characteristic gives 0 steps, and its heart rate is not read.
        val noSteps = pull("AA:00:00:00:01:05", null, byteArrayOf(0, 72))
        assertEquals(0 to null, noSteps.steps to noSteps.avgHeartRate)
        // A watch with no steps also reports no active minutes.
        assertEquals(0.0, noSteps.activeMinutes, 0.0)
    }
}
