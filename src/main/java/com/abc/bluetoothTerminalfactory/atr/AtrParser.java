/*
 * Decodes a smart card Answer-to-Reset in the constructor. It reads TS, then T0, then each group
 * of interface bytes announced by the high nibble of T0 and of every TD byte. Results go into the
 * parser's own public fields and two holders: TransmissionParams for rate, convention and T=0
 * values, and ProtocolState for T=1 values. Which field a TA, TB or TC byte fills depends on its
 * group number and on the protocol T named by the preceding TD. A bad TS, input under two bytes or
 * a wrong TCK throws IllegalArgumentException.
 */
package com.abc.bluetoothTerminalfactory.atr;

import com.abc.bluetoothTerminalfactory.Util;

import java.util.Locale;

/**
 * Parser for ATR.
 *
 */
public final class AtrParser {
    public final byte[] atrBytes;
    public final TransmissionParams transmissionParams;
    public final ProtocolState protocolState;
    public boolean directConvention = true;
    public boolean tckRequired = false;
    /**
     * Fi index from the high nibble of TA1, or 1 when TA1 is absent or TA2 sets bit 0x10.
     */
    public int fiIndex = 1;
    public int diIndex = 1;
    public int typeIndicator;
    public int maxCurrent;
    public int currentMultiplier;
    public int guardTime;
    public boolean specificMode = false;
    public boolean t1Set = false;
    /**
     * Encodes the last T=0 or T=1 seen in a TD: 1 means T=0, 2 means T=1, and it stays 1 when no
     * TD names either.
     */
    public int protocol = 1;

    /**
     * Clock rate conversion factor Fi, by the high nibble of TA1
     */
    public static final int[] fiTable = new int[]{372, 372, 558, 744, 1116, 1488,
            1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0};

    /**
     * Di values for the 4-bit index taken from the low nibble of TA1; 16 entries, so any nibble
     * value is a valid index.
     */
    public static final int[] diTable = new int[]{0, 1, 2, 4, 8, 16, 32, 64,
            12, 20, 0, 0, 0, 0, 0, 0};

    /**
     * Constructor taking a full ATR byte array.
     *
     * @param atrBytes The bytes received from the card.
     */
    public AtrParser(final byte[] atrBytes) {
        transmissionParams = new TransmissionParams();
        protocolState = new ProtocolState();
        // The parser keeps its own copy, so later changes to the caller's array do not affect
        // atrBytes.
        this.atrBytes = atrBytes.clone();
        int tIndex = 0;
        int interfaceIndex = 0;
        int historicalBytes = 0;
        // The T that the last TD gave, so protocol-specific bytes are read only after T=1
        int protocolTypeIndex = 0;
        if (this.atrBytes.length < 2) {
            throw new IllegalArgumentException("ATR length invalid: " + this.atrBytes.length);
        }
        // TS 0x3B selects direct convention and 0x3F inverse; any other first byte is rejected.
        if (this.atrBytes[tIndex] == 0x3B) {
            directConvention = true;
        } else if (this.atrBytes[tIndex] == 0x3F) {
            directConvention = false;
        } else {
            throw new IllegalArgumentException("Invalid TS byte");
        }
        transmissionParams.directConvention = directConvention;
        protocolState.directConvention = directConvention;
        tIndex++;
        int T0 = this.atrBytes[tIndex];
        // The high nibble flags which of TA, TB, TC and TD follow (bits 1, 2, 4 and 8); the low
        // nibble counts historical bytes, so T0 = 0x95 means TA1 and TD1 are present and 5
        // historical bytes follow.
        int yi = (T0 & 0xF0) >> 4;
        historicalBytes = T0 & 0x0F;
        tIndex++;
        // The checks run in the order TA, TB, TC, TD because that is the order the bytes appear
        // within a group; tIndex advances once per byte present.
        while (yi != 0 && tIndex < this.atrBytes.length) {
            if ((yi & 1) != 0) {
                byte ta_i = this.atrBytes[tIndex++];
                String.format(Locale.getDefault(), "TA(%d): %02X", (interfaceIndex + 1), ta_i);
                switch (interfaceIndex) {
                    case 0:
                        fiIndex = (ta_i & 0xF0) >> 4;
                        diIndex = ta_i & 0x0F;
                        transmissionParams.fiIndex = fiIndex;
                        transmissionParams.diIndex = diIndex;
                        break;
                    case 1:
                        // Bit 0x80 of TA2 marks specific mode; the low nibble is kept as
                        // typeIndicator.
                        specificMode = (ta_i & 0x80) == 0x80;
                        if ((ta_i & 0x10) == 0x10) {
                            fiIndex = diIndex = 1; // default
                            transmissionParams.fiIndex = fiIndex;
                            transmissionParams.diIndex = diIndex;
                        }
                        typeIndicator = (ta_i & 0x0F);

                        String.format(Locale.getDefault(), "Specific mode=%s, fi=%d, di=%d, type=%d", specificMode ? "yes" : "no", fiIndex, diIndex, typeIndicator);
                        break;
                    default:
                        // Every TA after a T=1 TD from the third group onward overwrites this field,
                        // so the last one wins. A TA after T=15 is a class indicator.
                        if (protocolTypeIndex == 1) {
                            protocolState.ifsc = ta_i & 0xFF;
                        }
                        String.format(Locale.getDefault(), "IFSC = %d", protocolState.ifsc);
                        break;
                }
            }
            if ((yi & 2) != 0) {
                byte tb_i = this.atrBytes[tIndex++];
                String.format(Locale.getDefault(), "TB(%d): %02X", (interfaceIndex + 1), tb_i);
                switch (interfaceIndex) {
                    case 0:
                        break;
                    case 1:
                        currentMultiplier = (tb_i & 0xC0) >> 6;
                        maxCurrent = tb_i & 0xFF;
                        if (maxCurrent == 0) {
                            maxCurrent = (tb_i & 0x1F) * 10;
                        }
                        break;
                    default:
                        // Unlike IFSC, only the first TB that follows a T=1 TD is stored; t1Set
                        // blocks later ones.
                        if (protocolTypeIndex == 1 && !t1Set) {
                            t1Set = true;
                            protocolState.waitingIntegers = tb_i & 0xFF;
                            String.format(Locale.getDefault(), "T1 Waiting Integer = %d",  protocolState.waitingIntegers);
                        } else {
                            String.format(Locale.getDefault(), "TBI unused = %d", tb_i);
                        }
                        break;
                }
            }
            if ((yi & 4) != 0) {
                byte tc_i = this.atrBytes[tIndex++];
                String.format(Locale.getDefault(), "TC(%d): %02X", (interfaceIndex + 1), tc_i);
                switch (interfaceIndex) {
                    case 0:
                        guardTime = tc_i & 0xFF;
                        transmissionParams.guardTime = guardTime;
                        protocolState.guardTime = guardTime;
                        break;
                    case 1:
                        transmissionParams.waitingInteger = tc_i & 0xFF;
                        String.format(Locale.getDefault(), "Waiting Integer = %d", transmissionParams.waitingInteger);
                        break;
                    default:
                        // protocol is 2 only when the latest T=0 or T=1 TD named T=1; crcEnabled
                        // is only ever set true, never cleared.
                        if (protocol == 2) {
                            // CRC checksum
                            if ((tc_i & 0x01) == 0x01) {
                                protocolState.crcEnabled = true;

                            }
                        }
                        Locale.getDefault();
                        String format = protocolState.crcEnabled ? "CRC" : "LRC";
                        "Checksum = ".concat(format);
                        break;
                }
            }
            if ((yi & 8) != 0) {
                // TD construction
                if (tIndex >= this.atrBytes.length) {
                    return;
                }
                byte td = this.atrBytes[tIndex++];
                yi = (td & 0xF0) >> 4;
                // Counting groups here sends the next TA, TB and TC to case 1 (group two), then to
                // default for later groups.
                interfaceIndex++;
                String.format(Locale.getDefault(), "TD(%d): %02X", (interfaceIndex), td);
                protocolTypeIndex = td & 0x0F;
                // T values other than 0 and 1 leave protocol and the supported flags unchanged.
                if (protocolTypeIndex == 0 || protocolTypeIndex == 1) {
                    protocol = protocolTypeIndex == 0 ? 1 : 2;
                    switch (protocol) {
                        case 1:
                            transmissionParams.t0Supported = true;
                            break;
                        case 2:
                            protocolState.t1Supported = true;
                            break;
                    }
                }

                // Once set, tckRequired stays true; any TD naming T=1, or T=15 after T=0 was seen,
                // requires the check.
                if ((transmissionParams.t0Supported && protocolTypeIndex == 0x0F) || protocolTypeIndex == 1) {
                    tckRequired = true;
                }


                String.format(Locale.getDefault(), "T = %d", protocolTypeIndex);

                String.format(Locale.getDefault(), "TD[%d] Fl = %d, Dl = %d, I = %02X, P = %02X, N(guardTime)" +
                                " = %02X, protocol = %s",
                        interfaceIndex, fiIndex, diIndex, currentMultiplier,
                        maxCurrent, guardTime, protocol == 1 ? "T=0" : "T=1");

            } else {
                // No TD in this group, so no further interface bytes follow and the loop ends.
                yi = 0;
            }
        }
        // Historical bytes start right after the last interface byte.
        int historicalBytesStart = tIndex;

        if (historicalBytesStart + historicalBytes != this.atrBytes.length) {
            // TCK is used
            int tck_i = this.atrBytes.length - 1;
        }

        // With no TD naming T=1 last, T=0 is assumed supported.
        if (protocol == 1) {
            transmissionParams.t0Supported = true;
        }

        if (tckRequired) {
            byte tck = 0;
            // XORs every byte from T0 up to, but not including, the last byte; the last byte is
            // the TCK and must equal this value, e.g. if those bytes XOR to 0x5A, the ATR must end
            // with 0x5A.
            for (int i = 1; i < this.atrBytes.length - 1; i++) {
                tck ^= this.atrBytes[i];
            }
            if (this.atrBytes[this.atrBytes.length - 1] != tck) {
                throw new IllegalArgumentException(String.format("ATR TCK invalid: %02X - Should be %02X", this.atrBytes[this.atrBytes.length - 1], tck));
            }
        }
        String.format(Locale.getDefault(), "Fl = %d, Dl = %d, I = %02X, P = %02X, N(guardTIme) = %02X, protocol = %s", fiIndex, diIndex,
                currentMultiplier, maxCurrent, guardTime, protocol == 1 ? "T=0" : "T=1");
        Util.bytesToHexString(this.atrBytes);
    }
}
