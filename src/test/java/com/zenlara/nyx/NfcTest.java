/*
 * Plays the reader side of NFC taps against a directly built NfcService. NfcReader sends each
 * command and gathers the status word, granted flag, card number and credential in a Tap.
 * NfcService keeps payloadMode, transactionIdle and sw1FailureCount in static fields that outlive
 * an instance, so each test resets them to KEYSET, true and 0. Only then does it register a pass
 * and create the service. The tests check that granted taps alternate between the keyset and
 * access payloads, that failures answer 6F00, and which payload the next exchange uses.
 */
package com.zenlara.nyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.credential.CredentialStore;

import com.zenlara.nyx.mainview.MainActivity;
import com.zenlara.nyx.service.NfcService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.NfcReader;

/** Presenting the pass over NFC through NfcService, WlTransaction and leaflib. */
public class NfcTest extends AppTestBase {
    private final NfcReader reader = new NfcReader();
    private NfcService service;

    @Before
    public void freshService() {
        resetStatic(NfcService.class, "payloadMode", NfcService.PayloadMode.KEYSET);
        resetStatic(NfcService.class, "transactionIdle", true);
        resetStatic(NfcService.class, "sw1FailureCount", 0);
        registeredPass(app, 4);
        service = Robolectric.buildService(NfcService.class).create().get();
    }

    @Test
    public void tapsPresentThePassAlternatingKeysetAndAccess() {
        // NFC is set up as present and on before the activity is built, and the activity's status
        // then names NFC as the channel.
        NfcReader.phoneNfc(app, true, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.pass_active) + " (NFC)", text(main, R.id.label_status));
        assertNull("no BLE service in NFC mode", org.robolectric.Shadows.shadowOf(app).getNextStartedService());

        NfcReader.Tap first = reader.tap(service);
        assertTrue(first.granted);
        assertEquals("9000", first.lastStatus);
        assertEquals("KEYSET;20001", first.credential);
        // The first tap sends the keyset payload, the second the access payload with card number
        // 20001, and the third the keyset payload again, so the payload flips after each granted
        // tap.
        NfcReader.Tap second = reader.tap(service);
        assertTrue(second.granted);
        assertEquals("20001", second.cardNumber);
        assertEquals("W36-9;20001", second.credential);
        assertEquals("KEYSET;20001", reader.tap(service).credential);
    }

    @Test
    public void nfcMissingOrOffShowsTheNfcError() {
        // The flags set NFC as present but off, then as missing; both cases end on the same NFC
        // error status.
        NfcReader.phoneNfc(app, true, false);
        MainActivity off = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.nfc_err), text(off, R.id.label_status));
        NfcReader.phoneNfc(app, false, false);
        MainActivity missing = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.nfc_err), text(missing, R.id.label_status));
    }

    @Test
    public void wrongKmdFailsWith6F00AndSwitchesPayload() {
        // The replaced keyset kmd is saved to the store before the tap, so the keyset exchange
        // fails while the access payload's kmd is untouched.
        CredentialStore.INSTANCE.setKeysetKmd(new byte[16]);
        CredentialStore.INSTANCE.save(app);
        NfcReader.Tap refused = reader.tap(service);
        assertFalse(refused.granted);
        assertEquals("6F00", refused.lastStatus);
        // the failure switched to the access payload, whose kmd is right
        NfcReader.Tap next = reader.tap(service);
        assertTrue(next.granted);
        assertEquals("W36-9;20001", next.credential);
    }

    @Test
    public void brokenExchangeGives6F00() {
        NfcReader.Tap tap = new NfcReader.Tap();
        // a challenge before SELECT is out of order
        NfcReader.send(service, NfcReader.message((byte) 2, new byte[16]), tap);
        assertEquals("6F00", tap.lastStatus);
        // A command of only two bytes also gets 6F00.
        NfcReader.send(service, new byte[] {0x00, (byte) 0xA4}, tap);
        assertEquals("6F00", tap.lastStatus);
    }

    @Test
    public void secondSw1ErrorRestartsWithTheOtherPayload() {
        NfcReader.Tap tap = new NfcReader.Tap();
        byte[] unknown = {0x00, 0x20, 0x00, 0x00, 0x00};
        // The same unrecognised command is sent twice and each answers 6F00. The second failure in
        // a row is what resets the transaction and switches payload.
        NfcReader.send(service, unknown, tap);
        assertEquals("6F00", tap.lastStatus);
        NfcReader.send(service, unknown, tap);
        assertEquals("6F00", tap.lastStatus);
        // the transaction was reset: a full exchange now runs on the access payload
        NfcReader.Tap next = reader.tap(service);
        assertTrue(next.granted);
        assertEquals("W36-9;20001", next.credential);
    }

    @Test
    public void deactivationMidExchangeRestartsWithTheSamePayload() {
        NfcReader.Tap tap = new NfcReader.Tap();
        // A single command answered 9000 leaves the exchange half done. onDeactivated resets it
        // without switching, so the next full tap still sends the keyset payload.
        NfcReader.send(service, new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x05, (byte) 0xF2, 0x22, 0x22, 0x22, 0x22}, tap);
        assertEquals("9000", tap.lastStatus);
        service.onDeactivated(0);
        NfcReader.Tap next = reader.tap(service);
        assertTrue(next.granted);
        assertEquals("KEYSET;20001", next.credential);
    }
}
