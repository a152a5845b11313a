package com.pelrelio.familychat.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * @description Serializes a Java object to a letter-based hex string and back.
 */
public class SerialHex {

    /**
     * Deserialize a letter-based hex string back to an object.
     * Returns null for a null or empty string and def if deserialization fails.
     */
    public static Object deserializeOrDefault(String hexString, Object def) throws IOException {
        if (hexString == null || hexString.length() == 0) return null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(fromLetterHex(hexString));
            ObjectInputStream in = new ObjectInputStream(bis);
            return in.readObject();
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Serialize a Serializable object to a letter-based hex string (a-p chars).
     */
    public static String serialize(Serializable s) throws IOException {
        if (s == null) return "";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(s);
            out.close();
            return toLetterHex(bos.toByteArray());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Convert a byte array to a lowercase letter-based hex string where each
     * byte is represented as two letters a-p.
     */
    public static String toLetterHex(byte[] bytes) {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            hex.append((char)(((bytes[i] >> 4) & 0xf) + 'a'));
            hex.append((char)((bytes[i] & 0xf) + 'a'));
        }
        return hex.toString();
    }

    /**
     * Decode a letter-based hex string (a-p chars) to a byte array.
     */
    public static byte[] fromLetterHex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            bytes[i / 2] = (byte)((s.charAt(i) - 'a') << 4);
            bytes[i / 2] += (s.charAt(i + 1) - 'a');
        }
        return bytes;
    }
}
