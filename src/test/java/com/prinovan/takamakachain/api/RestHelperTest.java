/*
 * Checks that a form body read from a stream is split into names and percent-decoded values, that
 * a name with nothing after "=" maps to an empty string, and that an empty stream gives an empty
 * map.
 */
package com.prinovan.takamakachain.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.jupiter.api.Test;

class RestHelperTest {

    @Test
    void formBodyIsSplitAndDecoded() {
        String body = RestHelper.convertStreamToString(new ByteArrayInputStream(
                "address=a-b_c&tx=7b22&data=hello%20world&limit=".getBytes(StandardCharsets.UTF_8)));
        Map<String, String> parameters = RestHelper.postRequestParameters(body);
        assertEquals("a-b_c", parameters.get("address"));
        assertEquals("7b22", parameters.get("tx"));
        // %20 decodes to a space, while "-" and "_" pass through unchanged.
        assertEquals("hello world", parameters.get("data"));
        assertEquals("", parameters.get("limit"));
    }

    @Test
    void emptyBodyGivesAnEmptyMap() {
        assertTrue(RestHelper.postRequestParameters(RestHelper.convertStreamToString(new ByteArrayInputStream(new byte[0]))).isEmpty());
    }
}
