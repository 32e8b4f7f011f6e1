/*
 * Stand-in for an NFC door reader and the phone's NFC hardware (a device: plain). It switches NFC
 * on in Robolectric's NFC shadows and, on a tap, sends the reader's APDUs to the host APDU service:
 * SELECT AID F222222222, the challenge, AUTH_OK or FAIL after checking the proof with the kmd the
 * cloud's site key gives for the device uid, then DONE once the credential has arrived.
 */
package stubs;

import android.nfc.cardemulation.HostApduService;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.robolectric.shadows.ShadowNfcAdapter;

public final class NfcReader {
    static final byte HELLO = 1, CHALLENGE = 2, PROOF = 3, AUTH_OK = 4, CREDENTIAL = 5, DONE = 6, FAIL = 0x7F;
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x05, (byte) 0xF2, 0x22, 0x22, 0x22, 0x22, 0x00};

    /** What the reader saw on one tap. */
    public static final class Tap {
        public boolean granted;
        public String cardNumber;
        /** The credential (cp) as it arrived, e.g. "W36-9;20001". */
        public String credential;
        /** The phone's status word on the last APDU, e.g. "9000" or "6F00". */
        public String lastStatus;
    }

    private final SecureRandom random = new SecureRandom();

    /** NFC hardware present, and switched on or off. */
    public static void phoneNfc(android.content.Context context, boolean present, boolean on) {
        ShadowNfcAdapter.setNfcHardwareExists(present);
        org.robolectric.shadows.ShadowPackageManager packages = org.robolectric.Shadows.shadowOf(context.getPackageManager());
        packages.setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, present);
        packages.setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, present);
        android.nfc.NfcAdapter adapter = android.nfc.NfcAdapter.getDefaultAdapter(context);
        if (adapter != null) {
            org.robolectric.Shadows.shadowOf(adapter).setEnabled(on);
        }
    }

    /** Holds the phone to the reader: one exchange with the service, then the field drops. */
    public Tap tap(HostApduService service) {
        Tap tap = new Tap();
        byte[] answer = send(service, SELECT, tap);
        if (answer.length > 1 && answer[0] == HELLO) {
            byte[] duid = Arrays.copyOfRange(answer, 1, answer.length);
            byte[] challenge = new byte[16];
            random.nextBytes(challenge);
            answer = send(service, message(CHALLENGE, challenge), tap);
            boolean proven = answer.length == 33 && answer[0] == PROOF
                    && Arrays.equals(Arrays.copyOfRange(answer, 1, 33), proof(duid, challenge));
            if (proven) {
                answer = send(service, message(AUTH_OK, new byte[0]), tap);
                if (answer.length > 1 && answer[0] == CREDENTIAL) {
                    tap.credential = new String(answer, 1, answer.length - 1, StandardCharsets.UTF_8);
                    tap.cardNumber = tap.credential.substring(tap.credential.indexOf(';') + 1);
                    send(service, message(DONE, new byte[0]), tap);
                    tap.granted = "9000".equals(tap.lastStatus);
                }
            } else if (answer.length > 0) {
                send(service, message(FAIL, new byte[0]), tap);
            }
        }
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        return tap;
    }

    /** Sends one APDU; returns the answer without its status word. */
    public static byte[] send(HostApduService service, byte[] apdu, Tap tap) {
        byte[] response = service.processCommandApdu(apdu, null);
        if (response == null || response.length < 2) {
            tap.lastStatus = "none";
            return new byte[0];
        }
        tap.lastStatus = String.format("%02X%02X", response[response.length - 2], response[response.length - 1]);
        return "9000".equals(tap.lastStatus) ? Arrays.copyOf(response, response.length - 2) : new byte[0];
    }

    /** A reader message inside the exchange's APDU: 80 10 00 00 Lc message. */
    public static byte[] message(byte type, byte[] payload) {
        byte[] apdu = new byte[6 + payload.length];
        apdu[0] = (byte) 0x80;
        apdu[1] = 0x10;
        apdu[4] = (byte) (payload.length + 1);
        apdu[5] = type;
        System.arraycopy(payload, 0, apdu, 6, payload.length);
        return apdu;
    }

    /** The proof the phone must give: HMAC-SHA256(kmd of the uid, challenge || uid). */
    static byte[] proof(byte[] duid, byte[] challenge) {
        return CloudServer.hmacSha256(CloudServer.kmdFor(duid), challenge, duid);
    }
}
