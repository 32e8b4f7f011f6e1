/*
 * Process-wide reader settings kept in static fields: a read range with a signal threshold derived
 * from it, a long-range mode and a long-range timeout mode. loadSettings fills them from
 * SecureStore, one byte per key, and falls back to near range, long range off and the five-minute
 * timeout. storeSettings updates memory and writes each value back. Until loadSettings runs, the
 * static block supplies the same defaults. getLongRangeTimeoutMillis turns the two modes into a
 * timeout in milliseconds.
 */
package app.credential;

import android.content.Context;

import app.securestore.SecureStore;
import app.securestore.TagLogger;

public final class NyxSettings {
    /**
     * Recomputed from readRange in loadSettings and storeSettings; it is never stored itself.
     */
    private static int threshold;
    private static final int DEFAULT_THRESHOLD = -72;
    private static final int THRESHOLD_LEVEL_2 = -80;
    private static final int THRESHOLD_LEVEL_3 = -86;
    /**
     * Range codes run from 1 to 4; only MID and FAR change the threshold.
     */
    private static int readRange;
    private static final int RANGE_NEAR = 1;
    private static final int RANGE_MID = 2;
    private static final int RANGE_FAR = 3;
    private static final int RANGE_MAX = 4;
    private static int longRangeMode;
    private static final int LONG_RANGE_OFF = 1;
    private static final int LONG_RANGE_ON = 2;
    private static int longRangeTimeoutMode;
    /**
     * Starts at 0 and is compared with the timeout mode in getLongRangeTimeoutMillis, so a timeout
     * mode of 0 gives a 0 timeout.
     */
    private static int previousTimeoutMode;
    /**
     * Timeout mode codes 1 to 7; getLongRangeTimeoutMillis maps each one to its number of minutes
     * in milliseconds.
     */
    private static int TIMEOUT_1MIN = 1;
    private static int TIMEOUT_3MIN = 2;
    private static int TIMEOUT_5MIN = 3;
    private static int TIMEOUT_10MIN = 4;
    private static int TIMEOUT_20MIN = 5;
    private static int TIMEOUT_30MIN = 6;
    private static int TIMEOUT_60MIN = 7;
    /**
     * Keys under which SecureStore keeps each setting as a single byte.
     */
    private static final String readRangeKey = "com.zenlara.nyx.readrange";
    private static final String longRangeModeKey = "com.zenlara.nyx.longrangemode";
    private static final String longRangeTimeoutModeKey = "com.zenlara.nyx.longrangetimeout";
    public static final NyxSettings INSTANCE;

    private static final TagLogger logger;

    public final int getReadRange() {
        return readRange;
    }

    public final int getThreshold() {
        return threshold;
    }

    public final int getRangeNear() {
        return RANGE_NEAR;
    }

    public final int getRangeMid() {
        return RANGE_MID;
    }

    public final int getRangeFar() {
        return RANGE_FAR;
    }

    public final int getRangeMax() {
        return RANGE_MAX;
    }

    public final int getLongRangeMode() {
        return longRangeMode;
    }

    public final int getLongRangeOff() {
        return LONG_RANGE_OFF;
    }

    public final int getLongRangeOn() {
        return LONG_RANGE_ON;
    }

    public final int getLongRangeTimeoutMode() {
        return longRangeTimeoutMode;
    }

    public final int getTimeout1Min() {
        return TIMEOUT_1MIN;
    }

    public final int getTimeout3Min() {
        return TIMEOUT_3MIN;
    }

    public final int getTimeout5Min() {
        return TIMEOUT_5MIN;
    }

    public final int getTimeout10Min() {
        return TIMEOUT_10MIN;
    }

    public final int getTimeout20Min() {
        return TIMEOUT_20MIN;
    }

    public final int getTimeout30Min() {
        return TIMEOUT_30MIN;
    }

    public final int getTimeout60Min() {
        return TIMEOUT_60MIN;
    }

    public final int getPreviousTimeoutMode() {
        return previousTimeoutMode;
    }

    /**
     * Long range on wins with a fixed 5000 ms. Otherwise the timeout mode picks the value, e.g.
     * mode 4 gives 10 × 60000 = 600000 ms, while a mode equal to previousTimeoutMode or outside 1
     * to 7 gives 0.
     */
    public final int getLongRangeTimeoutMillis() {
        int timeout = 0;
        if (LONG_RANGE_ON == longRangeMode) {
            timeout = 5000;
        } else if (longRangeTimeoutMode == previousTimeoutMode) {
            timeout = 0;
        } else if (longRangeTimeoutMode == TIMEOUT_1MIN) {
            timeout = 60000;
        } else if (longRangeTimeoutMode == TIMEOUT_3MIN) {
            timeout = 180000;
        } else if (longRangeTimeoutMode == TIMEOUT_5MIN) {
            timeout = 300000;
        } else if (longRangeTimeoutMode == TIMEOUT_10MIN) {
            timeout = 600000;
        } else if (longRangeTimeoutMode == TIMEOUT_20MIN) {
            timeout = 1200000;
        } else if (longRangeTimeoutMode == TIMEOUT_30MIN) {
            timeout = 1800000;
        } else if (longRangeTimeoutMode == TIMEOUT_60MIN) {
            timeout = 3600000;
        }

        return timeout;
    }

    public final void loadSettings(Context context) {
        byte[] storedRange = SecureStore.INSTANCE.get(context, readRangeKey, false);
        if (storedRange == null) {
            // With no stored range, near range (code 1) is used; only the first byte of a stored
            // array is read.
            storedRange = new byte[]{1};
        }

        readRange = storedRange[0];
        // MID gives -80, FAR gives -86, and any other code (NEAR, MAX or an unknown one) gives
        // -72; for example, a stored range of 3 yields -86.
        threshold = readRange == RANGE_MID ? THRESHOLD_LEVEL_2 : (readRange == RANGE_FAR ? THRESHOLD_LEVEL_3 : DEFAULT_THRESHOLD);
        byte[] storedMode = SecureStore.INSTANCE.get(context, longRangeModeKey, false);
        if (storedMode == null) {
            storedMode = new byte[]{(byte) LONG_RANGE_OFF};
        }

        // The stored byte is widened as a signed value, so codes above 127 read back as negative.
        longRangeMode = storedMode[0];
        byte[] storedTimeoutMode = SecureStore.INSTANCE.get(context, longRangeTimeoutModeKey, false);
        if (storedTimeoutMode == null) {
            storedTimeoutMode = new byte[]{(byte) TIMEOUT_5MIN};
        }

        longRangeTimeoutMode = storedTimeoutMode[0];
        logger.debug("ble read range loaded ( Setting : " + readRange + " threshold: " + threshold + " longmode : " + longRangeMode + " )");
    }

    /**
     * The arguments are not range-checked, and each field in memory changes before its own write.
     */
    public final void storeSettings(Context context, int range, int mode, int timoutMode) {
        readRange = range;
        // Each value is cast to one byte before saving, so an int outside -128 to 127 wraps; for
        // example, 200 is saved and later loaded as -56.
        SecureStore.INSTANCE.put(context, readRangeKey, new byte[]{(byte) readRange}, false);
        // The threshold is only recomputed in memory, since loadSettings derives it again from the
        // saved range.
        threshold = readRange == RANGE_MID ? THRESHOLD_LEVEL_2 : (readRange == RANGE_FAR ? THRESHOLD_LEVEL_3 : DEFAULT_THRESHOLD);
        longRangeMode = mode;
        SecureStore.INSTANCE.put(context, longRangeModeKey, new byte[]{(byte) longRangeMode}, false);
        longRangeTimeoutMode = timoutMode;
        SecureStore.INSTANCE.put(context, longRangeTimeoutModeKey, new byte[]{(byte) longRangeTimeoutMode}, false);
        logger.debug("store new ble read range, Setting : " + readRange + " threshold: " + threshold + " longmode : " + longRangeMode + " )");
    }

    private NyxSettings() {
    }

    static {
        // INSTANCE must exist before the logger, which is built from it; the defaults set below
        // match the fallbacks in loadSettings.
        NyxSettings instance = new NyxSettings();
        INSTANCE = instance;
        logger = new TagLogger(INSTANCE);
        threshold = DEFAULT_THRESHOLD;
        readRange = RANGE_NEAR;
        longRangeMode = LONG_RANGE_OFF;
        longRangeTimeoutMode = TIMEOUT_5MIN;
    }
}
