/*
 * Logging and hex formatting for the library's debug output.
 */
package com.abc.bluetoothTerminalfactory;

import android.util.Log;

public final class Util {

    private Util() {
    }

    public static void printLog(String tag, String msg) {
        Log.d(tag, msg);
    }

    // The bytes as upper-case hex, two digits each, for the logs
    public static String bytesToHexString(byte[] bytes) {
        // Masking with 0xFF keeps negative bytes to two digits, so (byte) 0x90 prints as 90 and
        // not FFFFFF90.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
