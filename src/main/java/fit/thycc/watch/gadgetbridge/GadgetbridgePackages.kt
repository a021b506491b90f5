/*
 * Holds the string constants for working with Gadgetbridge-family apps. They are the intent
 * actions that start a database export or an activity sync and the actions that report how each
 * ended, a data-type value, a store page address and the package names to look for.
 */
package fit.thycc.watch.gadgetbridge

/** Known package names for Gadgetbridge and forks / nightlies. */
object GadgetbridgePackages {
    const val FDROID_PACKAGE_URL =
        "https://f-droid.org/packages/nodomain.freeyourgadget.gadgetbridge/"

    // Gadgetbridge export / activity-sync contract
    const val ACTION_TRIGGER_EXPORT = "nodomain.freeyourgadget.gadgetbridge.command.TRIGGER_EXPORT"
    /**
     * The success and failure actions both answer the export trigger, so a listener must watch for
     * both to learn the outcome.
     */
    const val ACTION_EXPORT_SUCCESS = "nodomain.freeyourgadget.gadgetbridge.action.DATABASE_EXPORT_SUCCESS"
    const val ACTION_EXPORT_FAIL = "nodomain.freeyourgadget.gadgetbridge.action.DATABASE_EXPORT_FAIL"
    const val ACTION_ACTIVITY_SYNC = "nodomain.freeyourgadget.gadgetbridge.command.ACTIVITY_SYNC"
    const val ACTION_SYNC_FINISH = "nodomain.freeyourgadget.gadgetbridge.action.ACTIVITY_SYNC_FINISH"

    const val DATA_TYPES_ACTIVITY_HR = "0x00000081"

    /**
     * Lists the stable and nightly package names, which can be tried one at a time.
     */
    val ALL = listOf(
        "nodomain.freeyourgadget.gadgetbridge",
        "nodomain.freeyourgadget.gadgetbridge.nightly",
        "nodomain.freeyourgadget.gadgetbridge.nightly_nopebble",
        "com.espruino.gadgetbridge.banglejs",
        "com.espruino.gadgetbridge.banglejs.nightly",
    )

}
