/*
 * Sends commands to a smart card reader as CCID-style messages and turns its replies into byte
 * arrays, status codes or exceptions. Each command method calls exchangeData with a message type,
 * slot, parameters, timeout and optional data, and checks the reply type it expects. exchangeData
 * calls sendCommand, which encodes the message through connection.transport.encoder, stamps it
 * with the shared sequence counter, and waits on responseQueue for a reply Packet. The constructor
 * installs a CcidFrameHandler, probes the ACK setting with an escape command and fills slotStatus,
 * which updateSlotStatus later overwrites from single Packets.
 */
package com.abc.bluetoothTerminalfactory.atr;

import com.abc.bluetoothTerminalfactory.AbCircleBluetoothTerminalManager;
import com.abc.bluetoothTerminalfactory.AbCircleTerminalException;
import com.abc.bluetoothTerminalfactory.Util;
import com.abc.bluetoothTerminalfactory.frame.Packet;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.ATR;

@SuppressWarnings("WeakerAccess")
public final class CcidDevice {

    private static final String TAG = "Bluetooth_ccid";

    public final ReaderConnection connection;

    public final CardInfo descriptor;

    /**
     * sendCommand reads replies only from this queue and casts each element to Packet, so anything
     * placed here must be a Packet. It is cleared at the start of every sendCommand call.
     */
    public final LinkedBlockingQueue responseQueue = new LinkedBlockingQueue();
    /**
     * Stamped on each outgoing message and advanced only after a send succeeds, wrapping from 255
     * back to 0. It is public and can be changed outside the synchronized methods.
     */
    public int sequence = 0x00;

    /**
     * Stays empty if reading the connection name throws SecurityException.
     */
    public String deviceName = "";
    /**
     * Indexed by slot number, so it needs maxSlotIndex + 1 entries to cover slots 0 through
     * maxSlotIndex inclusive.
     */
    public final int[] slotStatus;

    /**
     * The frame handler is set before the first exchange below. The ACK probe runs next and the
     * slot status queries run last, all through the same exchangeData path, so a dead link makes
     * each of them fail or time out.
     */
    public CcidDevice(final ReaderConnection connection) {
        this.connection = connection;
        this.descriptor = connection.ccidDescriptor;

        try {
            // String.valueOf turns a null name into the text "null" instead of throwing.
            deviceName = String.valueOf(connection.name);
            Util.printLog(TAG, "New CCID Device: " + deviceName);
        } catch (SecurityException e) {}

        this.connection.frameHandler = new CcidFrameHandler(this);

        // With maxSlotIndex 0 this gives a single entry for slot 0.
        slotStatus = new int[descriptor.maxSlotIndex + 1];
        boolean ackEnabled = this.connection.ackEnabled;
        // The last byte starts at 0 and becomes 1 only when the connection reports ACK enabled.
        // The escape goes to slot 0.
        byte[] cmd = new byte[]{
                (byte) 0xFF, (byte) 0x00, (byte) 0x8E, (byte) 0x00, (byte) 0x01, (byte) 0x00};
        try {
            if (ackEnabled) {
                cmd[cmd.length - 1] = (byte) 0x01;
            }
            byte[] ack = escape(0x00, cmd);
            // ACK counts as on only if the connection asked for it and the reply is exactly the
            // two bytes 0x90 0x00. For example, 0x90 0x01 gives false, and any other length or
            // first byte also gives false.
            if (ack != null
                    && ack.length == 2
                    && ack[0] == (byte) 0x90) {
                ackEnabled = ackEnabled && (ack[1] == (byte) 0x00);
            } else {
                ackEnabled = false;
            }
        } catch (AbCircleTerminalException e) {
            e.printStackTrace();
            ackEnabled = false;
        }
        Util.printLog(TAG,"ACK enabled -> " + (ackEnabled ? "Yes" : "No"));
        // A failing slot is only logged, so its entry keeps the array default of 0 and the loop
        // goes on to the next slot.
        for (int s = 0x00; s <= descriptor.maxSlotIndex; s++) {
            try {
                slotStatus[s] = getSlotStatus(s);

                Util.printLog(TAG, String.format(Locale.getDefault(),
                        "Card Slot %d Status: %d", s, slotStatus[s]));

            } catch (AbCircleTerminalException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends message type 0x62 with no data and a 5000 ms timeout, and returns the payload of a
     * 0x80 reply. Any other reply type throws with that type in hex, and errors from sendCommand
     * propagate unchanged.
     */
    public final synchronized byte[] powerOn(final int slot) throws AbCircleTerminalException {

        Util.printLog(TAG, "CmdIccPowerOn");

        Packet f = exchangeData(
                0x62,
                slot,
                0x00,
                0x00,
                0x00,
                5000,
                null
        );

        if (f.command == 0x80) {
            return f.payload;
        } else {
            throw new AbCircleTerminalException(
                    String.format("Unexpected Response: 0x%02X", f.command));
        }
    }

    /**
     * Same pattern as powerOn with message type 0x63. Only a 0x81 reply counts as success, and
     * nothing is returned.
     */
    public final synchronized void powerOff(int slot) throws AbCircleTerminalException {

        Util.printLog(TAG, "CmdIccPowerOff");

        Packet f = exchangeData(
                0x63,
                slot,
                0x00,
                0x00,
                0x00,
                5000,
                null
        );

        if (f.command == 0x81) {
            return;
        } else {
            throw new AbCircleTerminalException(
                    String.format("Unexpected Response: 0x%02X", f.command));
        }
    }

    /**
     * protocol 1 asks for T=0, 2 for T=1, and 3 takes whichever the parsed ATR selects. The result
     * uses the same numbering, taken from the reply flags, or the resolved protocol when the
     * method returns early.
     */
    public final synchronized int setParameters(
            int slot, int protocol, ATR atr, int fiDi) throws AbCircleTerminalException {

        Util.printLog(TAG, "CmdSetParameters");

        AtrParser atrParser = new AtrParser(atr.getBytes());
        TransmissionParams params = atrParser.transmissionParams;

        byte[] data;
        int protocolNum;

        int baudRate = 0;
        // Checks that both ATR indexes equal 1. isT0Default below tests the protocol argument as
        // passed, before case 3 resolves it.
        boolean isDefaultFiDi = (params.fiIndex == 0x01 && params.diIndex == 0x01);
        boolean isT0Default = (protocol == 0x01
                && params.waitingInteger == 0x0A
                && params.guardTime == 0x00);

        // A protocol value other than 1, 2 or 3 skips every support check. It later reaches the
        // default case, which sends an empty parameter block.
        switch (protocol) {
            case 1: {
                if (params.t0Supported) {
                    protocol = 1;
                } else {
                    throw new AbCircleTerminalException("Card does not support T=0");
                }
                break;
            }
            case 2: {
                if (atrParser.protocolState.t1Supported) {
                    protocol = 2;
                } else {
                    throw new AbCircleTerminalException("Card does not support T=1");
                }
                break;
            }
            case 3: {
                if (params.t0Supported || atrParser.protocolState.t1Supported) {
                    // For 3 the protocol becomes atrParser.protocol. The later switch only builds
                    // a parameter block when that value is 1 or 2.
                    protocol = atrParser.protocol;
                } else {
                    throw new AbCircleTerminalException("Card does not support T=0 or T=1");
                }
                break;
            }
        }

        // Returns without sending anything in three cases: the manager-wide skip flag is set, the
        // card uses default Fi/Di, waiting integer and guard time under T=0, or the parser reports
        // specific mode.
        if (AbCircleBluetoothTerminalManager.skipSetParameters
                || (isDefaultFiDi && isT0Default && protocol == 1)
                || atrParser.specificMode) {
            return protocol;
        }

        int fi = (byte) params.fiIndex;
        int di = (byte) params.diIndex;
        // A non-zero fiDi replaces both ATR indexes: the high nibble becomes fi and the low nibble
        // becomes di. For example, 0x96 gives fi 9 and di 6.
        if (fiDi != 0) {
            fi = (fiDi & 0xF0) >> 0x04;
            di = fiDi & 0x0F;
        }

        int fMax;
        // The rate calculation runs only when the descriptor reports zero supported clocks. Any
        // other count throws before a message is sent.
        if (descriptor.numClockSupported != 0) {
            throw new NullPointerException();
        } else {
            fMax = descriptor.defaultClock;
            float fmt = fMax / 1000.0f;
            Util.printLog(TAG, String.format("Clock = %.02f MHz", fmt));
            Util.printLog(TAG,
                    String.format("Max Baud = %d bps", descriptor.maxDataRate));
            Util.printLog(TAG,
                    String.format("FiDi = %01X%01x", fi, di));
            // fi and di index the parser tables directly, so they must be within those tables'
            // bounds.
            int f = AtrParser.fiTable[fi];
            int d = AtrParser.diTable[di];
            // defaultClock is taken as kHz. For example, 4000 with f = 372 and d = 1 gives
            // 4000*1000*1/372 = 10752 bps.
            baudRate = fMax * 1000 * d / f;
            Util.printLog(TAG,
                    String.format("Baud = %d bps", baudRate));
            // Only di is lowered, one step at a time, until the rate is at or below
            // descriptor.maxDataRate or di reaches 1. At di 1 the rate can still exceed that limit.
            while (((((fMax * 1000) * AtrParser.diTable[di]) / AtrParser.fiTable[fi]) > descriptor.maxDataRate)
                    && (di > 1)) {
                di--;
            }
            Util.printLog(TAG,
                    String.format("Adjusted FiDi = %01X%01x", fi, di));
            // Recomputed with the lowered di, using the same formula as the loop condition.
            baudRate = (fMax * 1000) * AtrParser.diTable[di] / AtrParser.fiTable[fi];
            Util.printLog(TAG,
                    String.format("Adjusted Baud = %d bps", baudRate));
        }

        // This switches on the resolved protocol, not on the argument as passed.
        switch (protocol) {
            case 1: { // T=0
                protocolNum = 0;
                // Five-byte T=0 block: Fi/Di nibbles, 0x02 for the inverse convention, guard time,
                // waiting integer, 0.
                data = new byte[]{
                        (byte) (fi << 0x04 | di),
                        (byte) (0x00 | (!params.directConvention ? 2 : 0)),
                        (byte) (params.guardTime),
                        (byte) (params.waitingInteger),
                        (byte) 0x00};
                break;
            }
            case 2: { // T=1
                protocolNum = 1;
                // Bit 0x10 is always set, 2 is added for the inverse convention and 1 when CRC is
                // enabled. For example, direct convention with CRC gives 0x11.
                byte TCCKST1 = (byte) (0x10 | (!atrParser.protocolState.directConvention ? 2 : 0) | (atrParser.protocolState.crcEnabled ? 1 : 0));
                // Seven-byte T=1 block: Fi/Di, the flags above, guard time, waiting integers, 0,
                // IFSC, 0.
                data = new byte[]{
                        (byte) (fi << 0x04 | di),
                        (byte) TCCKST1,
                        (byte) atrParser.protocolState.guardTime,
                        (byte) atrParser.protocolState.waitingIntegers,
                        (byte) 0x00,
                        (byte) atrParser.protocolState.ifsc,
                        (byte) 0x00};
                break;
            }
            default: {
                protocolNum = 0;
                data = new byte[0];
                break;
            }
        }

        // protocolNum goes in the parameter position as 0 for T=0 and 1 for T=1.
        Packet f = exchangeData(
                0x61,
                slot,
                protocolNum,
                0x00,
                0x00,
                5000,
                data
        );

        if (f.command == 0x82) {
            Util.printLog(TAG, "SetParameters Response : " + Util.bytesToHexString(f.toBytes()));
            // Reply flags map back to the caller's numbering: 0 returns 1 and 1 returns 2. Any
            // other flag value throws.
            switch (f.flags) {
                case 0: {
                    return 1;
                }
                case 1: {
                    return 2;
                }
                default: {
                    throw new AbCircleTerminalException(
                            String.format("Unsupported Protocol %d", f.flags));
                }
            }
        } else {
            throw new AbCircleTerminalException(String.format("Unexpected Response: 0x%02X", f.command));
        }
    }

    /**
     * Sends message type 0x6B carrying data to the given slot and returns the payload of a 0x83
     * reply. Any other reply type throws.
     */
    public final synchronized byte[] escape(int slot, byte[] data) throws AbCircleTerminalException {
        Util.printLog(TAG, "CmdEscape");
        Packet f = exchangeData(
                0x6B,
                slot,
                0x00,
                0x00,
                0x00,
                5000,
                data
        );
        if (f.command == 0x83) {
            return f.payload;
        } else {
            throw new AbCircleTerminalException(String.format("Unexpected Response: 0x%02X", f.command));
        }
    }

    /**
     * Bits 16 to 18 of the passed descriptor's features choose the exchange level. Character and
     * TPDU levels throw. A value matching none of the four cases, such as 0x00030000, falls
     * through and returns an empty array.
     */
    public final synchronized byte[] transferBlock(int slot, byte[] apdu, CardInfo descriptor)
            throws AbCircleTerminalException {
        Util.printLog(TAG, "CmdXfrBlock");
        byte[] response = new byte[0];
        Packet f = null;
        switch (descriptor.features & 0x00070000) {
            case 0x00000000: {
                Util.printLog(TAG, "CCID_CLASS_CHARACTER");
                throw new AbCircleTerminalException("Unsupported CCID CLASS CHARACTER");
            }
            case 0x00010000: {
                Util.printLog(TAG, "CCID_CLASS_TPDU");
                throw new AbCircleTerminalException("Unsupported CCID CLASS");
            }
            case 0x00020000: {

                Util.printLog(TAG, "CCID_CLASS_SHORT_APDU");
                // Commands are capped at 261 bytes and sent in one message. Replies at this level
                // are not chained, and the wait is 180000 ms (three minutes).
                if (apdu.length > 261) {
                    throw new AbCircleTerminalException("Command too long for Short APDU");
                }
                f = exchangeData(
                        0x6F,
                        slot,
                        0x00,
                        0x00,
                        0x00,
                        180000,
                        apdu
                );
                if (f.command == 0x80) {
                    return f.payload;
                } else {
                    throw new AbCircleTerminalException(String.format("Unexpected Response: 0x%02X", f.command));
                }
            }
            case 0x00040000: {
                Util.printLog(TAG, "CCID_CLASS_EXTENDED_APDU");
                // This buffer bounds the whole reassembled reply. appendBlock throws once the
                // blocks would overflow it.
                byte[] buf = new byte[65546];
                // Payload per block is descriptor.maxMessageLength minus the 10-byte CCID header.
                int block = descriptor.maxMessageLength - 10;
                int rem = apdu.length;
                int i = 0;
                // The first block carries chain value 1, middle blocks 3 and the last block 2. For
                // example, 600 bytes with blocks of 261 are sent as 261 bytes with 1, 261 with 3,
                // then 78 with 2. f keeps only the reply to the final block.
                if (apdu.length > block) {
                    // send the command in chained blocks
                    int cc = 0x01;
                    while (true) {
                        int len = Math.min(block, rem);
                        f = exchangeData(
                                0x6F,
                                slot,
                                0,
                                cc & 0xFF,
                                0,
                                180000,
                                Arrays.copyOfRange(
                                        apdu, i, i + len
                                )
                        );
                        rem -= len;
                        cc = (rem > block) ? 0x03 : 0x02;
                        i += len;
                        if(rem <= 0) {
                            break;
                        }
                    }
                } else {
                    f = exchangeData(
                            0x6F,
                            slot,
                            0x00,
                            0x00,
                            0x00,
                            180000,
                            apdu
                    );
                }

                if (f != null && f.command == 0x80) {
                    i = 0;
                    i = appendBlock(buf, i, f);
                    boolean cc = true;
                    // collect chained response blocks
                    while (cc) {
                        // Flags 0 or 2 end the reply. Flags 1, 3 or 0x10 request the next block by
                        // sending an empty message with 0x10, and each block is appended at the
                        // running offset.
                        switch (f.flags) {
                            case 0x00:
                            case 0x02: {
                                cc = false;
                                break;
                            }
                            case 0x01:
                            case 0x03: {
                                f = exchangeData(
                                        0x6F,
                                        slot,
                                        0x00,
                                        0x10,
                                        0x00,
                                        180000,
                                        null
                                );
                                i = appendBlock(buf, i, f);
                                break;
                            }
                            case 0x10: {
                                f = exchangeData(
                                        0x6F,
                                        slot,
                                        0x00,
                                        0x10,
                                        0x00,
                                        180000,
                                        null
                                );
                                i = appendBlock(buf, i, f);
                                break;
                            }
                            default: {
                                throw new AbCircleTerminalException(
                                        String.format("Unexpected CCID ChainParameter: 0x%02X",
                                                f.flags));

                            }
                        }
                    }
                    // Trims the buffer to the bytes actually collected.
                    response = Arrays.copyOf(buf, i);
                } else {
                    throw new AbCircleTerminalException(String.format("Unexpected CCID Response Header: 0x%02X", f.command));
                }
            }
        }
        // The extended-APDU path sets response. The unmatched feature value returns the empty
        // array set at the start.
        return response;

    }

    /**
     * Copies f.length bytes of the payload to buf at offset and returns the new offset: offset 100
     * with length 50 returns 150. A zero length returns offset unchanged without touching the
     * payload. A null payload, a bad length or too little room left throws.
     */
    private static int appendBlock(byte[] buf, int offset, Packet f) throws AbCircleTerminalException {
        if (f.length == 0) {
            return offset;
        }
        if (f.payload == null || f.length < 0 || f.length > f.payload.length
                || f.length > buf.length - offset) {
            throw new AbCircleTerminalException("Response too long");
        }
        System.arraycopy(f.payload, 0, buf, offset, f.length);
        return offset + f.length;
    }

    /**
     * Requires non-empty data. Slots above maxSlotIndex are ignored. A first byte of 0 stores 2
     * (logged as absent); anything else stores 1 (present).
     */
    public final void updateSlotStatus(Packet f) {
        int slot = f.slot;
        byte[] data = f.payload;
        if (slot > descriptor.maxSlotIndex) {
            return;
        }
        slotStatus[slot] = (data[0] == 0x00) ? 0x02 : 0x01;

        try {
            // The status is stored before logging, so a SecurityException raised while reading the
            // device name only skips the log line. The reader name key joins the IDs, for example
            // vendorId 0x0001 and productId 0x0002 give 0x00010002.
            Util.printLog(TAG, String.format(
                    Locale.getDefault(),
                    "%s %s%d [%s]",
                    connection.device.getName(),
                    AbCircleBluetoothTerminalManager.getReaderName(
                            connection.usbDescriptor.vendorId << 16
                                    | connection.usbDescriptor.productId,
                            slot
                    ),
                    0,
                    slotStatus[slot] <= 1 ? "ICC_PRESENT" : "ICC_ABSENT"
            ));
        } catch (SecurityException e) {}
    }

    /**
     * Sends message type 0x65 and, from a 0x81 reply, returns the low two bits of the parameter, a
     * value from 0 to 3. Failed command statuses have already been thrown by sendCommand.
     */
    public final synchronized int getSlotStatus(int slot) throws AbCircleTerminalException {

        Util.printLog(TAG, "CmdGetSlotStatus " + slot);

        Packet f = exchangeData(
                0x65,
                slot,
                0x00,
                0x00,
                0x00,
                5000,
                null
        );

        if (f.command == 0x81) {
            return (f.parameter & 0x03);
        } else {
            throw new AbCircleTerminalException(String.format("Unexpected Response: 0x%02X", f.command));
        }
    }

    /**
     * This method is not synchronized itself; each attempt is a separate synchronized sendCommand
     * call, so other callers can interleave between retries. Retries resend the same arguments,
     * and each retry gets a new sequence number.
     */
    public final Packet exchangeData(
            int tag, int slot, int parameter, int messageSpecific0,
            int messageSpecific1, int timeout, byte[] data) throws AbCircleTerminalException {

        Packet f = null;
        int retries = 0;
        boolean cc;
        do {
            cc = true;
            try {
                f = sendCommand(
                        tag,
                        slot,
                        parameter,
                        messageSpecific0,
                        messageSpecific1,
                        timeout,
                        data
                );
            } catch (AbCircleTerminalException e) {
                // Up to three retries follow the first attempt, so there are at most four
                // attempts. The fourth out-of-sequence failure closes the connection and rethrows.
                // Any other error is rethrown at once without retrying.
                if (e.getMessage().equals("CCID_OUT_OF_SEQUENCE")) {
                    if (retries >= 3) {
                        Util.printLog(TAG, "ExchangeData: CCID_OUT_OF_SEQUENCE -> giving up...");
                        connection.close(true);
                        throw e;
                    }
                    Util.printLog(TAG, "ExchangeData: CCID_OUT_OF_SEQUENCE -> retrying...");
                    retries++;
                    cc = false;
                } else {
                    throw e;
                }
            }
        } while (!cc);
        return f;
    }

    public final synchronized Packet sendCommand(
            final int tag, final int slot,
            final int parameter,
            final int messageSpecific0,
            final int messageSpecific1,
            final int timeout, final byte[] data) throws AbCircleTerminalException {

        // Clearing first means replies queued before this send are not taken as its answer.
        responseQueue.clear();

        try {
            // A closed connection and any IllegalAccessException from the encoder both surface as
            // the same "Bluetooth Disconnected" exception. The sequence number is not advanced in
            // that case.
            if (connection.closed) {
                throw new IllegalAccessException("Bluetooth Disconnected");
            }
            connection.transport.encoder.send(2, tag, slot, sequence, parameter, messageSpecific0,
                    messageSpecific1, data, true);
        } catch (IllegalAccessException e) {
            throw new AbCircleTerminalException("Bluetooth Disconnected");
        }
        // Advancing after the send means the next command gets a new number: 255 becomes 0.
        sequence = (sequence + 1) % 256;

        while (true) {
            Packet response = null;
            // A timeout of 0 waits with no limit. Otherwise poll returns null when the time runs
            // out, which leaves the loop below.
            if (timeout != 0) {
                try {
                    response = (Packet) responseQueue.poll(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Util.printLog(TAG, "Response Timeout");
                    throw new AbCircleTerminalException("Timeout");
                }
            } else {
                try {
                    response = (Packet) responseQueue.take();
                } catch (InterruptedException e) {
                    Util.printLog(TAG, "Response Timeout");
                    throw new AbCircleTerminalException("Timeout");
                }
            }
            if (response == null) {
                break;
            }
            // cs is the low two bits of the reply parameter and ce the top two bits. For example,
            // 0x41 gives cs 1 and ce 1, a failed command.
            int cs = (response.parameter & 0x03);
            int ce = ((response.parameter & 0xC0) >> 0x06);
            // Status 0xF8 (the NAK of a repeated sequence) is turned into the exception exchangeData retries on.
            if (response.status == 0xF8)
                throw new AbCircleTerminalException("CCID_OUT_OF_SEQUENCE");
            switch (ce) {
                case 0x01: {
                    int error = response.statusByte;
                    Util.printLog(TAG,
                            String.format(Locale.getDefault(),
                                    "bmCommandStatus: Failed (%d)", error));
                    // These slot-state and error pairs are checked before the general error table
                    // below.
                    if (cs == 0x02 && error == 0x05) {
                        throw new AbCircleTerminalException("CCID_ERROR_SLOT_NOT_FOUND");
                    }
                    if (cs == 0x02 && error == (byte) 0xFE) {
                        throw new AbCircleTerminalException("CCID_ERROR_NO_ICC_PRESENT");
                    }
                    if (cs == 0x01 && error == (byte) 0xFB) {
                        throw new AbCircleTerminalException("CCID_ERROR_HW_ERROR");
                    }
                    // Cases are written as signed bytes, so statusByte must hold the sign-extended
                    // value, for example 0xFE as -2.
                    switch (error) {
                        case 0x00:
                            throw new AbCircleTerminalException("CCID_COMMAND_NOT_SUPPORTED");
                        case (byte) 0xFF:
                            throw new AbCircleTerminalException("CCID_CMD_ABORTED");
                        case (byte) 0xFE:
                            throw new AbCircleTerminalException("CCID_ERROR_NO_ICC_PRESENT");
                        case (byte) 0xFD:
                            throw new AbCircleTerminalException("CCID_XFR_PARITY_ERROR");
                        case (byte) 0xFC:
                            throw new AbCircleTerminalException("CCID_XFR_OVERRUN");
                        case (byte) 0xFB:
                            throw new AbCircleTerminalException("CCID_HW_ERROR");
                        case (byte) 0xF8:
                            throw new AbCircleTerminalException("CCID_BAD_ATR_TS");
                        case (byte) 0xF7:
                            throw new AbCircleTerminalException("CCID_BAD_ATR_TCK");
                        case (byte) 0xF6:
                            throw new AbCircleTerminalException("CCID_ICC_PROTOCOL_NOT_SUPPORTED");
                        case (byte) 0xF5:
                            throw new AbCircleTerminalException("CCID_ICC_CLASS_NOT_SUPPORTED");
                        case (byte) 0xF4:
                            throw new AbCircleTerminalException("CCID_PROCEDURE_BYTE_CONFLICT");
                        case (byte) 0xF3:
                            throw new AbCircleTerminalException("CCID_DEACTIVATED_PROTOCOL");
                        case (byte) 0xF2:
                            throw new AbCircleTerminalException("CCID_BUSY_WITH_AUTO_SEQUENCE");
                        case (byte) 0xF0:
                            throw new AbCircleTerminalException("CCID_PIN_TIMEOUT");
                        case (byte) 0xEF:
                            throw new AbCircleTerminalException("CCID_PIN_CANCELLED");
                        case (byte) 0xE0:
                            throw new AbCircleTerminalException("CCID_CMD_SLOT_BUSY");
                        case (byte) 0xD4:
                            throw new AbCircleTerminalException("CCID_ICC_ABORT");
                        default:
                            throw new AbCircleTerminalException(
                                    String.format(
                                            "Unknown CCID Error: bError%d", error));
                    }
                }
                case 0x02: {
                    Util.printLog(TAG, "bmCommandStatus: Time Extension is requested");
                    // A time extension with statusByte 0 is returned as the reply. Otherwise the
                    // loop waits again with a fresh full timeout.
                    if (response.statusByte == 0x00) {
                        return response;
                    } else {
                        // wait for the next response
                        break;
                    }
                }
                // A ce of 0 or 3 returns the reply as is.
                default: {
                    return response;
                }
            }
        }
        // Reached only when poll timed out. The connection is closed before throwing, so later
        // commands fail with "Bluetooth Disconnected".
        Util.printLog(TAG, "Response Timeout (response null)");
        connection.close(true);
        throw new AbCircleTerminalException("Timeout");
    }

}
