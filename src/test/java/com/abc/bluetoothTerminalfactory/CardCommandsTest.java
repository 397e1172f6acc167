/*
 * Exercises CCID card commands through a connected StandInReader: power on and off, protocol
 * choice, block transfer at the exchange level a descriptor announces, escape, and retries after a
 * repeated sequence number or a refused frame. Each test connects a two-slot reader with a card in
 * slot 0 only. It then checks either the result or the message of the AbCircleTerminalException
 * thrown.
 */
package com.abc.bluetoothTerminalfactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.abc.bluetoothTerminalfactory.atr.AtrParser;
import com.abc.bluetoothTerminalfactory.atr.CardInfo;
import com.abc.bluetoothTerminalfactory.atr.CcidDevice;

import org.junit.Test;

import java.util.Arrays;

import javax.smartcardio.ATR;

import standin.StandInReader;

public class CardCommandsTest extends ReaderHost {

    private StandInReader reader;

    /**
     * maxSlotIndex 1 gives slots 0 and 1. Waiting for the slot 1 terminal means both terminals
     * exist before any command runs.
     */
    private CcidDevice connectWithCard(boolean extendedApdu) throws Exception {
        reader = reader("00:11:22:33:44:01", "Card Reader", -50);
        reader.maxSlotIndex = 1;
        reader.extendedApdu = extendedApdu;
        reader.insertCard(0, T1_ATR);
        return terminal(resumeAndConnect(), 1).ccidDevice;
    }

    private static String failure(Command command) {
        return assertThrows(AbCircleTerminalException.class, command::run).getMessage();
    }

    private interface Command {
        void run() throws Exception;
    }

    @Test
    public void powerOnReturnsTheAtrAndFailsWithNoCard() throws Exception {
        CcidDevice ccid = connectWithCard(false);

        assertArrayEquals(T1_ATR, ccid.powerOn(0));
        assertEquals("CCID_ERROR_NO_ICC_PRESENT", failure(() -> ccid.powerOn(1)));
    }

    @Test
    public void setParametersTakesTheProtocolsTheAtrOffers() throws Exception {
        CcidDevice ccid = connectWithCard(false);
        ATR atr = new ATR(ccid.powerOn(0));

        // T1_ATR offers only T=1, so asking for 2 or for 3 both settle on 2, and asking for 1
        // alone is refused.
        assertEquals(2, ccid.setParameters(0, 2, atr, 0));
        assertEquals(2, ccid.setParameters(0, 3, atr, 0));
        assertEquals("Card does not support T=0", failure(() -> ccid.setParameters(0, 1, atr, 0)));
    }

    @Test
    public void atrT1BytesAreTakenOnlyAfterAT1Td() {
        // TD1 and TD2 offer T=1: TA3 IFSC 0xFE, TB3 waiting integers 0x75; TD3 T=15: TA4 class 0x03
        byte[] atr = {0x3B, (byte) 0x80, (byte) 0x81, (byte) 0xB1, (byte) 0xFE, 0x75, 0x1F, 0x03, 0x27};

        // TA4 follows a TD for T=15, so a parser that kept the last TA it met would report 0x03
        // instead of 0xFE.
        AtrParser parser = new AtrParser(atr);

        // setParameters sends these as bIFSC and bmWaitingIntegersT1
        assertEquals(0xFE, parser.protocolState.ifsc);
        assertEquals(0x75, parser.protocolState.waitingIntegers);
    }

    @Test
    public void shortApduLevelExchangesOneBlockAndOtherLevelsAreRefused() throws Exception {
        CcidDevice ccid = connectWithCard(false);
        ccid.powerOn(0);

        // The reader answers UPDATE BINARY with the written bytes 12 34 followed by 90 00.
        byte[] answer = ccid.transferBlock(0, new byte[]{0x00, (byte) 0xD6, 0x00, 0x00, 0x02, 0x12, 0x34}, ccid.descriptor);

        assertArrayEquals(new byte[]{0x12, 0x34, (byte) 0x90, 0x00}, answer);
        assertEquals("Unsupported CCID CLASS CHARACTER", failure(() -> ccid.transferBlock(0, answer, level(0))));
        assertEquals("Unsupported CCID CLASS", failure(() -> ccid.transferBlock(0, answer, level(0x00010000))));
    }

    private static CardInfo level(int features) {
        byte[] descriptor = new byte[54];
        // Index 42 takes bits 16 to 23 of features. 0x00010000 puts 1 there and 0 leaves it zero,
        // and transferBlock refuses both.
        descriptor[42] = (byte) (features >> 16);
        return new CardInfo(descriptor);
    }

    @Test
    public void extendedApduLevelChainsCommandAndAnswer() throws Exception {
        CcidDevice ccid = connectWithCard(true);
        ccid.powerOn(0);
        byte[] data = new byte[600];
        Arrays.fill(data, (byte) 0x5A);
        byte[] apdu = new byte[7 + data.length];
        apdu[1] = (byte) 0xD6;
        // Lc takes three bytes: the zero at index 4, then 600 (0x0258) as 0x02, 0x58. That makes
        // this an extended APDU, longer than a short one can carry.
        apdu[5] = (byte) (data.length >> 8);
        apdu[6] = (byte) data.length;
        System.arraycopy(data, 0, apdu, 7, data.length);

        byte[] answer = ccid.transferBlock(0, apdu, ccid.descriptor);

        // copyOf pads with zeros, so setting 0x90 at index 600 leaves 00 at 601, giving the data
        // followed by 90 00.
        byte[] expected = Arrays.copyOf(data, data.length + 2);
        expected[data.length] = (byte) 0x90;
        assertArrayEquals(expected, answer);
    }

    @Test
    public void escapeAnswersAndPowerOffLeavesTheCardInactive() throws Exception {
        CcidDevice ccid = connectWithCard(false);
        ccid.powerOn(0);

        assertArrayEquals(new byte[]{0x01, (byte) 0x90, 0x00}, ccid.escape(0, new byte[]{0x01}));
        // The status is 0 while the card is powered and 1 once it is off but still present.
        assertEquals(0, ccid.getSlotStatus(0));
        ccid.powerOff(0);
        assertEquals(1, ccid.getSlotStatus(0));
    }

    @Test
    public void repeatedCcidSequenceIsRetriedWithANewOne() throws Exception {
        CcidDevice ccid = connectWithCard(false);
        ccid.powerOn(0);
        int next = ccid.sequence;

        // Moving the counter back one makes the next command reuse the last number. The reader
        // refuses it, and the retry takes a new number. Two numbers are spent, next - 1 and next,
        // which leaves next + 1.
        ccid.sequence = next - 1;

        assertArrayEquals(T1_ATR, ccid.powerOn(0));
        assertEquals(next + 1, ccid.sequence);
    }

    @Test
    public void refusedFrameIsResentAtMostThreeTimes() throws Exception {
        CcidDevice ccid = connectWithCard(false);

        // Three refused sends are followed by a good one. With four, the first send and three
        // resends all fail, and the counter reaching 0 shows exactly four frames went out.
        reader.noisyFrames = 3;
        assertArrayEquals(T1_ATR, ccid.powerOn(0));

        reader.noisyFrames = 4;
        assertEquals("Unexpected Response: 0x00", failure(() -> ccid.powerOn(0)));
        assertEquals(0, reader.noisyFrames);
    }
}
