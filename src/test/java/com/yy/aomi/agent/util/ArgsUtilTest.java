/*
 * Pins down how the semicolon-separated key=value agent string becomes a map, covering malformed,
 * repeated and null input.
 */
package com.yy.aomi.agent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ArgsUtilTest {

    @Test
    public void parsesPairs() {
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("a", "1");
        expected.put("b", "2");
        assertEquals(expected, ArgsUtil.parseArgsMap("a=1;b=2"));
    }

    @Test
    public void skipsMalformedEntriesAndLaterDuplicateWins() {
        // Entries lacking '=', with an empty value or with a second '=' are dropped, and the later
        // f overrides the earlier.
        Map<String, String> map = ArgsUtil.parseArgsMap("a;b=;c=d=e;f=1;f=2");
        assertEquals(1, map.size());
        assertEquals("2", map.get("f"));
    }

    @Test
    public void nullGivesEmptyMap() {
        assertTrue(ArgsUtil.parseArgsMap(null).isEmpty());
    }
}
