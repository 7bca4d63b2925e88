/*
 * Checks that BenchJson keeps keys in insertion order, escapes quotes, backslashes and newlines,
 * writes NaN and null strings as null, and embeds raw JSON unquoted.
 */
package com.example.createtickcontroller.client.bench;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BenchJsonTest {
    @Test
    void keepsInsertionOrderAndEscapesText() {
        String json = new BenchJson().put("z", "a\"b\\c\n").put("a", 1.5).put("n", Double.NaN)
                .put("count", 7L).raw("sub", new BenchJson().put("k", (String) null).toString()).toString();
        assertEquals("{\"z\":\"a\\\"b\\\\c\\n\",\"a\":1.5,\"n\":null,\"count\":7,\"sub\":{\"k\":null}}", json);
    }
}
