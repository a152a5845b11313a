/*
 * Turns Serializable objects into strings of letters and back. serialize runs Java object
 * serialization into a byte array and toHex writes every byte as two letters; deserialize reverses
 * this through fromHex and ObjectInputStream. Failures are caught and become an empty string or
 * the caller's default.
 */
package com.pelrelio.parent.help;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class HexSerializer {

    public static Object deserialize(String s,Object defaultValue) throws IOException
    {
        try {
            // Null or empty input returns null, not defaultValue; only an exception, such as a
            // malformed string or an unloadable class, yields defaultValue.
            if (s==null || s.length()==0)
                return null;

            byte[] b = fromHex(s);
            ByteArrayInputStream bis = new ByteArrayInputStream(b);
            ObjectInputStream ois = new ObjectInputStream(bis);
            return ois.readObject();
        }
        catch(Exception ex)
        {
            return defaultValue;
        }
    }

    public static String serialize(Serializable o) throws IOException {
        try {
            if (o==null)
                return "";

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(o);
            // Closing flushes the stream's buffered data into bos, so the byte array read next is
            // complete.
            out.close();
            // Get the bytes of the serialized object
            byte[] buf = bos.toByteArray();
            return toHex(buf);
        }
        catch(Exception ex)
        {
            return "";
        }
    }

    // Encodes each nibble as a letter from 'a' to 'p'
    static public String toHex(byte[] buf) {
        StringBuffer strbuf = new StringBuffer();
        for (int i = 0; i < buf.length; ++i) {
            // The shift sign-extends negative bytes and the mask keeps only the high nibble: byte
            // 0xFF gives 15, written as 'p'.
            strbuf.append((char) (((buf[i] >> 4) & 0xF) + 'a'));
            strbuf.append((char) ((buf[i] & 0xF) + 'a'));
        }
        return strbuf.toString();
    }

    static public byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for(int i = 0; i<hex.length(); i+=2)
        {
            char chx = hex.charAt(i);
            // Each letter pair rebuilds one byte: 'd','m' gives (3 << 4) + 12 = 60. An odd-length
            // string throws once the index passes the end.
            bytes[i/2] = (byte)((chx - 'a') << 4);
            chx = hex.charAt(i+1);
            bytes[i/2] += chx - 'a';
        }
        return bytes;
    }
}
