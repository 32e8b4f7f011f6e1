/*
 * Starts BLE scanning only while three conditions hold together: BLE is enabled, permission is
 * granted and the service is running. Each update call sets one static flag and then re-checks all
 * three. It calls startScan when all three are true and stopScan otherwise.
 */
package app.securestore;

import com.galvavel.leafble.BleReaderManager;

public final class BleLatch {

    public static final BleLatch INSTANCE = new BleLatch();
    /**
     * This field must come after INSTANCE, because TagLogger calls getClass on its argument and
     * static fields initialize in textual order.
     */
    private static final TagLogger logger = new TagLogger(BleLatch.INSTANCE);
    private static boolean bleEnabled;
    private static boolean permissionGranted;
    private static boolean serviceRunning;

    private BleLatch() {
    }

    public final void update( LatchComponent type,  boolean enabled) {
        switch (type) {
            case BLE: {
                bleEnabled = enabled;

                break;
            }
            case PERMISSION: {
                permissionGranted = enabled;
                break;
            }
            case SERVICE: {
                serviceRunning = enabled;
                break;
            }
            default:
                break;
        }

        if ((bleEnabled && permissionGranted && serviceRunning)) {
           logger.debug("ble latch open");
            BleReaderManager.INSTANCE.startScan();
        } else {
            logger.debug("ble latch closed ble: " + bleEnabled + " perm: " + permissionGranted + " svc: " + serviceRunning);
            BleReaderManager.INSTANCE.stopScan();
        }
    }
}
