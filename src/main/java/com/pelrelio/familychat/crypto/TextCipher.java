/*
 * Reversible byte shift over the platform-default encoding of a string. encryptToHex reverses the
 * text, subtracts the cycled key bytes from each byte modulo 256 and writes two lowercase hex
 * digits per byte. decryptHex parses the pairs, adds the key back, removes tabs and reverses
 * again. Both sides must use the same key bytes and default charset for the round trip to restore
 * the text.
 */
package com.pelrelio.familychat.crypto;

/**
 * Byte-wise additive cipher. The text is reversed and each of its bytes is
 * shifted by the cycled key bytes modulo 256; the result is written as
 * lowercase hex. Decryption reverses these steps and drops tab characters.
 */
public class TextCipher {

    private static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /** Decrypts a hex string produced by encryptText with the same key. */
    public static String decryptText(String key, String hexText) {
        return decryptHex(key.getBytes(), hexText);
    }

    public static String encryptToHex(byte[] keyBytes, String text) {
        if (text.equals("")) return "";
        byte[] data = new StringBuilder(text).reverse().toString().getBytes();

        // Example: text byte 0x41 with key byte 0x61 gives (65 + 256 - 97) % 256 = 224, written as
        // "e0"; the +256 keeps the value non-negative before the modulo.
        subtractKeyStream(keyBytes, data, 0);

        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            String h = Integer.toHexString(toUnsigned(data[i]));
            // toHexString gives a single digit for values below 16, so padding keeps every byte at
            // two characters, which decryptHex needs when it splits the string into pairs.
            if (h.length() < 2) h = "0" + h;
            hex.append(h);
        }
        return hex.toString();
    }

    public static void addKeyStream(byte[] keystream, byte[] data, int offset) {
        int textLen = data.length;
        int ksLen = keystream.length;
        int ksi = 0;
        // The key index starts at 0 even when offset is non-zero, so the key lines up with the
        // offset byte rather than with byte 0.
        for (int i = offset; i < textLen; i++) {
            data[i] = (byte) ((toUnsigned(data[i]) + toUnsigned(keystream[ksi])) % 256);
            ksi = (ksi + 1) % ksLen;
        }
    }

    public static String encryptText(String key, String text) {
        return encryptToHex(key.getBytes(), text);
    }

    public static String decryptHex(byte[] keyBytes, String hexText) {
        if (hexText.equals("")) return "";
        int hexPairs = hexText.length() / 2;
        byte[] data = new byte[hexPairs];
        for (int i = 0; i < hexPairs; i++) {
            String pair = hexText.substring(i * 2, i * 2 + 2);
            data[i] = (byte) Integer.parseInt(pair, 16);
        }

        addKeyStream(keyBytes, data, 0);
        String rawText = new String(data);

        // Any tab in the decrypted text, including one that was in the original input, is removed
        // before the reversal.
        String[] parts = rawText.split("\t");
        StringBuilder combined = new StringBuilder();
        for (int i = 0; i < parts.length; i++) combined.append(parts[i]);
        return new StringBuilder(combined.toString()).reverse().toString();
    }

    public static void subtractKeyStream(byte[] keystream, byte[] data, int offset) {
        int textLen = data.length;
        int ksLen = keystream.length;
        int ksi = 0;
        for (int i = offset; i < textLen; i++) {
            data[i] = (byte) ((toUnsigned(data[i]) + 256 - toUnsigned(keystream[ksi])) % 256);
            ksi = (ksi + 1) % ksLen;
        }
    }
}
