/*
 * Checks that HexSerializer round-trips a string list and returns the given fallback object itself
 * for input it cannot read.
 */
package com.pelrelio.parent.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class HexSerializerTest {

    @Test
    public void listRoundTripsAndBrokenTextGivesDefault() throws Exception {
        // The empty string and the non-ASCII word test the edges of the round trip.
        ArrayList<String> list = new ArrayList<>(Arrays.asList("600111222", "", "ñandú"));
        String hex = HexSerializer.serialize(list);
        // The output uses only the sixteen letters from a to p.
        assertEquals(true, hex.matches("[a-p]+"));
        assertEquals(list, HexSerializer.deserialize(hex, null));

        Object fallback = new ArrayList<String>();
        assertSame(fallback, HexSerializer.deserialize("zzzz", fallback));
        // Both the invalid letters and a truncated string return the same fallback instance.
        assertSame(fallback, HexSerializer.deserialize(hex.substring(0, hex.length() - 2), fallback));
    }
}
