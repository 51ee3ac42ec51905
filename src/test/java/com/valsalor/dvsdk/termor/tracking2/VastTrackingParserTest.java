/*
 * Parses VAST XML through VastTrackingParser.parse and checks the map of query strings per
 * tracking key. The tests expect only URLs on the tps.adtrack.example host to count, with the host
 * matched regardless of case. They expect impression queries under "start" and "DV_TAG" set to
 * "yes" only when such a URL was seen.
 */
package com.valsalor.dvsdk.termor.tracking2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VastTrackingParserTest {
    /**
     * The first impression is on another host and must be ignored. The second is uppercase and
     * padded with newlines inside CDATA, so the parser trims before checking the host.
     */
    static final String VAST = "<VAST version=\"3.0\"><Ad id=\"1\"><InLine>"
            + "<Impression><![CDATA[https://other.example/imp?x=1]]></Impression>"
            + "<Impression><![CDATA[\nhttps://tps.ADTRACK.example/imp?ctx=42&cmp=7\n]]></Impression>"
            + "<Creatives><Creative><Linear><TrackingEvents>"
            + "<Tracking event=\"start\"><![CDATA[https://tps.adtrack.example/s?st=2]]></Tracking>"
            + "<Tracking event=\"firstQuartile\"><![CDATA[https://tps.adtrack.example/q?q=1]]></Tracking>"
            + "<Tracking event=\"firstQuartile\"><![CDATA[https://tps.adtrack.example/q?q=2]]></Tracking>"
            + "<Tracking event=\"midpoint\"><![CDATA[https://other.example/q?q=3]]></Tracking>"
            + "<Tracking event=\"creativeView\"><![CDATA[https://tps.adtrack.example/v?v=1]]></Tracking>"
            + "</TrackingEvents></Linear></Creative></Creatives></InLine></Ad></VAST>";

    @Test
    public void keepsQueriesOfAdtrackHostsOnly() {
        Map<String, String> found = VastTrackingParser.parse(new ByteArrayInputStream(VAST.getBytes(StandardCharsets.UTF_8)));
        assertEquals("yes", found.get("DV_TAG"));
        // the impression's query wins; a later "start" tracking query is not joined to it
        assertEquals("ctx=42&cmp=7", found.get("start"));
        // Two matching URLs for one event are joined with "&".
        assertEquals("q=1&q=2", found.get("firstQuartile"));
        // A key whose URLs are all on other hosts maps to "", while "creativeView" is not filled
        // at all and stays null.
        assertEquals("", found.get("midpoint"));
        assertEquals(null, found.get("creativeView"));
    }

    @Test
    public void documentWithoutAdtrackUrlsFindsNothing() {
        Map<String, String> found = VastTrackingParser.parse(new ByteArrayInputStream(
                "<VAST><Ad><Impression><![CDATA[https://other.example/i?a=1]]></Impression></Ad></VAST>".getBytes(StandardCharsets.UTF_8)));
        // Keys are present even when nothing matched: "DV_TAG" and "start" are "" rather than
        // null.
        assertEquals("", found.get("DV_TAG"));
        assertEquals("", found.get("start"));
    }

    @Test
    public void plainTextUrlsAreReadFromTheirOwnElement() {
        // URLs given as plain element text, including surrounding whitespace, are read like CDATA
        // ones.
        Map<String, String> found = VastTrackingParser.parse(new ByteArrayInputStream(("<VAST><Ad>"
                + "<Impression>https://tps.adtrack.example/i?cmp=7</Impression>"
                + "<Tracking event=\"midpoint\">\n  https://tps.adtrack.example/q?q=2\n</Tracking>"
                + "<Tracking event=\"complete\"><![CDATA[https://tps.adtrack.example/c?c=1]]></Tracking>"
                + "</Ad></VAST>").getBytes(StandardCharsets.UTF_8)));
        assertEquals("cmp=7", found.get("start"));
        assertEquals("q=2", found.get("midpoint"));
        assertEquals("c=1", found.get("complete"));
    }
}
