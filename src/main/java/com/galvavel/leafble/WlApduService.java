package com.galvavel.leafble;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

public class WlApduService extends HostApduService {

    public static final Companion Companion = new Companion();

    /**
     * Two-byte APDU status word for a successfully completed command.
     *
     * ISO 7816-4: 0x9000 means "normal processing".
     */
    private static final byte[] successStatus = new byte[]{(byte)144, 0};

    /**
     * Two-byte APDU status word for a command that cannot be processed successfully.
     *
     * {@code 0x6F00} is in the "no specific diagnosis" error range of ISO 7816-4.
     */
    private static final byte[] failureStatus = new byte[]{(byte)111, 0};

    @Override
    public byte[] processCommandApdu(byte [] commandApdu,  Bundle extras) {
        return handleCommand(commandApdu);
    }
    @Override
    public void onDeactivated(int reason) {
        handleDeactivated(reason);
    }
    /**
     * Called on each deactivation; the base version does nothing.
     */
    public void handleDeactivated(int reason){}
    /**
     * Every command APDU is passed here, so a subclass must override it; this base version always
     * throws.
     */
    public byte[] handleCommand(byte[] commandApdu) {
        throw new NullPointerException();
    }

    /**
     * Getters return the shared static arrays themselves, not copies.
     */
    public static final  class Companion {

        private Companion() {
        }

        public final byte[] getSuccessStatus() {
            return successStatus;
        }

        public final byte[] getFailureStatus() {
            return failureStatus;
        }
    }
}
