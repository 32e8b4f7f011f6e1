/*
 * Singleton bridge to the native leaflib library. startCredentialTransaction hands a credential to
 * native code, then transceiveNfc, or pollCentralMessage with handleCentralMessage, pass packets
 * through it and map the native integer results to ReaderResult values. Every call shares the
 * native side's state, including what getState reports.
 */
package com.galvavel.leafble;

import java.util.Arrays;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class WlTransaction {
    public static final WlTransaction INSTANCE = new WlTransaction();

    static {
        // Loading runs during class initialization, so first use of INSTANCE throws
        // UnsatisfiedLinkError if leaflib cannot be loaded.
        System.loadLibrary("leaflib");
    }

    private WlTransaction() {
    }

    public final native int centralHandleMessage(byte[] packet, int length);

    public final native int centralNextMessage(byte[] buffer);

    public final native void getMetadata(byte[] buffer);

    public final native int getState();

    public final native int nfcSlaveTranseive(byte[] response, byte[] command, int length);

    public final native void startTransaction(boolean flag, byte[] cp, int cpLength, byte[] kmd, byte[] duid, int option);

    public final byte[] readMetadata() {
        byte[] metadata = new byte[4];
        getMetadata(metadata);
        // An all-zero four-byte result is treated as no metadata and becomes an empty array, so
        // callers test the length rather than the content.
        return Arrays.equals(metadata, new byte[]{0, 0, 0, 0}) ? new byte[0] : metadata;
    }

    public final Pair<ReaderResult, byte[]> pollCentralMessage() {
        Pair<ReaderResult, byte[]> result;
        // The native side writes into this 420-byte buffer and returns a count: -1 gives FAILED, 0
        // gives COMPLETE with an empty array, and n gives OK with the first n bytes, so 7 yields a
        // 7-byte copy.
        byte[] buffer = new byte[420];
        int centralNextMessage = centralNextMessage(buffer);
        if (centralNextMessage != -1) {
            if (centralNextMessage != 0) {
                byte[] message = new byte[centralNextMessage];
                for (int index = 0; index < centralNextMessage; index++) {
                    message[index] = buffer[index];
                }
                result = new Pair<>(ReaderResult.OK, message);
            } else {
                result = new Pair<>(ReaderResult.COMPLETE, new byte[0]);
            }
        } else {
            result = new Pair<>(ReaderResult.FAILED, new byte[0]);
        }
        return result;
    }

    public final ReaderResult handleCentralMessage(byte[] packet) {
        ReaderResult readerResult;
        Intrinsics.checkNotNullParameter(packet, "packet");
        // Any negative return is FAILED and skips the state query; otherwise getState decides,
        // with 1 giving AUTHENTICATED, 3 giving COMPLETE and any other value OK.
        if (centralHandleMessage(packet, packet.length) < 0) {
            return ReaderResult.FAILED;
        }
        int state = getState();
        if (state == 1) {
            readerResult = ReaderResult.AUTHENTICATED;
        } else if (state != 3) {
            readerResult = ReaderResult.OK;
        } else {
            readerResult = ReaderResult.COMPLETE;
        }
        return readerResult;
    }

    public final void startCredentialTransaction(boolean flag, WlCredential credential, boolean option) {
        Intrinsics.checkNotNullParameter(credential, "credential");
        // The cp length is passed separately, and option becomes 1 or 0 for the native call.
        startTransaction(flag, credential.getCp(), credential.getCp().length, credential.getKmd(), credential.getDUId(), option ? 1 : 0);
    }

    public final Pair<ReaderResult, byte[]> transceiveNfc(byte[] command) {
        Pair<ReaderResult, byte[]> result;
        Intrinsics.checkNotNullParameter(command, "cmd");
        byte[] buffer = new byte[420];
        // Same mapping as pollCentralMessage: -1 is FAILED, 0 is COMPLETE, and a positive count is
        // OK with that many response bytes.
        int nfcSlaveTranseive = nfcSlaveTranseive(buffer, command, command.length);
        if (nfcSlaveTranseive != -1) {
            if (nfcSlaveTranseive != 0) {
                byte[] response = new byte[nfcSlaveTranseive];
                for (int index = 0; index < nfcSlaveTranseive; index++) {
                    response[index] = buffer[index];
                }
                result = new Pair<>(ReaderResult.OK, response);
            } else {
                result = new Pair<>(ReaderResult.COMPLETE, new byte[0]);
            }
        } else {
            result = new Pair<>(ReaderResult.FAILED, new byte[0]);
        }
        return result;
    }
}
