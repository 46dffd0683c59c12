/*
 * Checks the helpers that read optional JSON fields, falling back to null or a given default, and
 * the one that removes spaces and dashes from phone numbers.
 */
package com.zenlerio.jio.jiocore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading the optional fields of a received record. */
@RunWith(RobolectricTestRunner.class)
public class JsonFieldReaderTest {

    @Test
    public void missingNullOrBadFieldsGiveTheDefault() throws Exception {
        JSONObject json = new JSONObject("{\"name\":\"Asha\",\"gone\":null,\"text\":\"null\",\"count\":\"7\",\"bad\":\"x\",\"on\":\"true\"}");
        assertEquals("Asha", JsonFieldReader.optString(json, "name"));
        assertNull(JsonFieldReader.optString(json, "gone"));
        // The literal text "null" is read as null too, like a JSON null or a missing key.
        assertNull(JsonFieldReader.optString(json, "text"));
        assertNull(JsonFieldReader.optString(json, "none"));
        // A null object gives null rather than throwing.
        assertNull(JsonFieldReader.optString(null, "name"));
        // Numeric and boolean text is converted, while text that doesn't parse, like "x", gives
        // the default.
        assertEquals(7, JsonFieldReader.optInt(json, "count", -1));
        assertEquals(-1, JsonFieldReader.optInt(json, "bad", -1));
        assertTrue(JsonFieldReader.optBoolean(json, "on", false));
        assertFalse(JsonFieldReader.optBoolean(json, "bad", false));
    }

    @Test
    public void normalizedNumbersLoseDashesAndSpaces() {
        assertEquals("+919876543210", JsonFieldReader.normalizeString(" +91 98765-43210 "));
        assertNull(JsonFieldReader.normalizeString(null));
    }
}
