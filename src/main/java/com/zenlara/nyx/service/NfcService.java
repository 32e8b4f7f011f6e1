/*
 * Answers NFC reader commands by running a native credential transaction through WlTransaction.
 * When the shared idle flag is set, a command first starts a new transaction with the keyset or
 * access credential chosen by payloadMode; the command is then fed into the running transaction
 * and the native response returned. Completion, failure or repeated SW1 errors end the
 * transaction, swap payloadMode and set idle again, and deactivation also sets idle. payloadMode,
 * the idle flag and the SW1 counter are static and outlive any one service instance, while the
 * loaded credentials belong to each instance.
 */
package com.zenlara.nyx.service;

import app.credential.CredentialStore;
import app.securestore.HexCodec;
import app.securestore.TagLogger;

import com.galvavel.leafble.ReaderResult;
import com.galvavel.leafble.WlApduService;
import com.galvavel.leafble.WlCredential;
import com.galvavel.leafble.WlTransaction;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class NfcService extends WlApduService {
    public static final Companion Companion = new Companion(null);
    private static final TagLogger log = new TagLogger(Companion);
    /**
     * Counts OK responses flagged as SW1 errors; it is reset only on reaching 2, so counts carry
     * over between transactions.
     */
    private static int sw1FailureCount;
    /**
     * Starts on KEYSET and flips after each finished or abandoned transaction.
     */
    private static PayloadMode payloadMode = PayloadMode.KEYSET;
    /**
     * true means the next command starts a fresh transaction.
     */
    private static boolean transactionIdle = true;
    private WlCredential accessCredential;
    private WlCredential keysetCredential;

    public enum PayloadMode {
        KEYSET,
        ACCESS,
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public byte[] handleCommand(byte[] command) {
        byte[] response;
        TagLogger tagLogger = log;
        String str = "nfc cmd ";
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        // A null command is logged as the text null.
        sb.append(command != null ? HexCodec.bytesToHex(command) : null);
        tagLogger.debug(sb.toString());
        if (transactionIdle) {
            tagLogger.debug("nfc start transaction");
            loadCredentials();
            // With no access credential loaded, no transaction starts and the reader gets the
            // failure status.
            if (this.accessCredential == null) {
                return WlApduService.Companion.getFailureStatus();
            }
            switch (payloadMode) {
                case KEYSET:
                    tagLogger.debug("nfc use keyset payload");
                    WlCredential keysetPayload = this.keysetCredential;
                    if (keysetPayload != null) {
                        WlTransaction.INSTANCE.startCredentialTransaction(true, keysetPayload, true);
                        transactionIdle = false;
                        break;
                    } else {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                case ACCESS:
                    tagLogger.debug("nfc use access payload");
                    WlCredential accessPayload = this.accessCredential;
                    if (accessPayload != null) {
                        WlTransaction.INSTANCE.startCredentialTransaction(true, accessPayload, true);
                        transactionIdle = false;
                        break;
                    } else {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
        // A null command is sent as an empty array rather than passed to native code.
        Pair<ReaderResult, byte[]> transceiveNfc = WlTransaction.INSTANCE.transceiveNfc(command != null ? command : new byte[0]);
        tagLogger.debug("nfc rsp " + HexCodec.bytesToHex(transceiveNfc.getSecond()));
        switch (transceiveNfc.getFirst()) {
            case COMPLETE:
                togglePayloadMode();
                transactionIdle = true;
                tagLogger.debug("nfc transaction success");
                return WlApduService.Companion.getSuccessStatus();
            case OK:
                // after repeated SW1 errors restart the transaction with the other payload
                if (isSw1Error(transceiveNfc.getSecond()) && 2 <= ++sw1FailureCount) {
                    tagLogger.warn("bad nfc sw1 limit");
                    togglePayloadMode();
                    transactionIdle = true;
                    sw1FailureCount = 0;
                }
                // The transaction's response is returned as is, even on the SW1 error that ended
                // it.
                response = transceiveNfc.getSecond();
                break;
            // transceiveNfc's FAILED result lands here, ending the transaction with the failure
            // status.
            default:
                togglePayloadMode();
                transactionIdle = true;
                tagLogger.debug("nfc transaction error");
                response = WlApduService.Companion.getFailureStatus();
                break;
        }
        return response;
    }

    // a response starting with 0x6F carries an SW1 error status
    private final boolean isSw1Error(byte[] response) {
        // OK responses hold at least one byte, so index 0 exists; only the first of the two taken
        // bytes is checked.
        return ((Number) kotlin.collections.ArraysKt.take(response, 2).get(0)).byteValue() == 111;
    }

    @Override
    public void handleDeactivated(int reason) {
        super.handleDeactivated(reason);
        log.debug("nfc deactivated");
        // Only the idle flag resets; payloadMode and the SW1 count stay, so the next command
        // starts a new transaction on the same payload.
        transactionIdle = true;
    }

    private final void loadCredentials() {
        CredentialStore credentialStore = CredentialStore.INSTANCE;
        credentialStore.load(this);
        // When not registered, the fields keep any earlier values from this instance.
        if (credentialStore.isRegistered()) {
            this.accessCredential = new WlCredential(credentialStore.getAccessCp(), credentialStore.getAccessKmd(), credentialStore.getDeviceIdBytes());
            this.keysetCredential = new WlCredential(credentialStore.getKeysetCp(), credentialStore.getKeysetKmd(), credentialStore.getDeviceIdBytes());
        }
    }

    private final void togglePayloadMode() {
        log.debug("nfc switch payloads");
        // With no keyset credential, the mode is pinned to ACCESS instead of alternating.
        if (this.keysetCredential == null) {
            payloadMode = PayloadMode.ACCESS;
            return;
        }
        PayloadMode current = payloadMode;
        switch (current) {
            case KEYSET:
                payloadMode = PayloadMode.ACCESS;
                return;
            case ACCESS:
                payloadMode = PayloadMode.KEYSET;
                return;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
