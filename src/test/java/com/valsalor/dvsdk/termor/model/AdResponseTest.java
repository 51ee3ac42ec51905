/*
 * Checks how AdResponse and JsExtraInfo read a bootstrap JSON answer, with every test built on the
 * BOOTSTRAP string. The first test reads each getter from the full answer. The second removes keys
 * and expects fields read before the gap to keep their values while later ones stay null. The
 * third expects an empty fallback array to contain no tag.
 */
package com.valsalor.dvsdk.termor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdResponseTest {
    /**
     * "mod" is the lowercase "advertisermode", yet the first test expects Mode.AdvertiserMode, so
     * this string also pins case-insensitive mode matching.
     */
    static final String BOOTSTRAP = "{\"js\":\"javascript:\",\"a\":\"127.0.0.1:443\",\"sessid\":\"s-1\",\"vi\":200,"
            + "\"hi\":500,\"hir\":5,\"lmrm\":3,\"fb\":[\"tag-9\"],\"err\":0,\"mod\":\"advertisermode\",\"set\":7,"
            + "\"jse\":{\"infq\":\"I\",\"gimp\":\"G\",\"comp\":\"C\",\"inf\":\"N\",\"fipx\":\"F\"},\"cd\":[\"news\"]}";

    @Test
    public void readsEveryKeyOfTheBootstrapAnswer() throws Exception {
        AdResponse response = new AdResponse(new JSONObject(BOOTSTRAP));
        assertEquals("127.0.0.1:443", response.getAdUrl());
        assertEquals("s-1", response.getSessionId());
        assertEquals(200, response.getTimeInView());
        assertEquals(500, response.getHiddenTime());
        assertEquals(5, response.getHiddenRatio());
        assertEquals(3, response.getMaxRetries());
        assertTrue(response.containsFallback("tag-9"));
        assertEquals(Mode.AdvertiserMode, response.getMode());
        JsExtraInfo scripts = response.getJsInfo();
        assertEquals("I", scripts.getTagInfoScript());
        assertEquals("G", scripts.getBootstrapScript());
        assertEquals("C", scripts.getCompanionIdScript());
        assertEquals("F", scripts.getRenderedScript());
    }

    @Test
    public void missingKeyStopsParsingThere() throws Exception {
        JSONObject json = new JSONObject(BOOTSTRAP);
        // Removing "err" still leaves "lmrm" at 3, but "mod" and "jse" come back null, so reading
        // stops at the missing key instead of skipping it.
        json.remove("err");
        json.getJSONObject("jse").remove("comp");
        AdResponse response = new AdResponse(json);
        assertEquals(3, response.getMaxRetries());
        assertNull(response.getMode());
        assertNull(response.getJsInfo());

        // JsExtraInfo follows the same rule: "gimp" is still read, but the missing "comp" leaves
        // both it and the later "fipx" null.
        JsExtraInfo scripts = new JsExtraInfo(json.getJSONObject("jse"));
        assertEquals("G", scripts.getBootstrapScript());
        assertNull(scripts.getCompanionIdScript());
        assertNull(scripts.getRenderedScript());
    }

    @Test
    public void emptyFallbackListHoldsNoTag() throws Exception {
        // The replace matches only the fallback array literal; "cd" holds ["news"] and is
        // unchanged.
        AdResponse response = new AdResponse(new JSONObject(BOOTSTRAP.replace("[\"tag-9\"]", "[]")));
        assertFalse(response.containsFallback("tag-9"));
    }
}
