/*
 * Names the three conditions that BleLatch needs all set before it scans.
 */
package app.securestore;

public enum LatchComponent {
    BLE,
    PERMISSION,
    SERVICE
}
