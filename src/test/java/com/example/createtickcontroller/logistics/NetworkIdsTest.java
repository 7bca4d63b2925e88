/*
 * Checks that NetworkIds.of turns a UUID into twelve lowercase hex digits that depend only on the
 * UUID's value. The id must change when the UUID differs by one, and it must not appear as a
 * substring of the UUID's own hex.
 */
package com.example.createtickcontroller.logistics;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class NetworkIdsTest {
    @Test
    void idIsTwelveLowercaseHexStableAndHidesTheUuid() {
        UUID a = UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e");
        String id = NetworkIds.of(a);
        assertTrue(id.matches("[0-9a-f]{12}"), id);
        assertEquals(id, NetworkIds.of(UUID.fromString(a.toString())));
        assertNotEquals(id, NetworkIds.of(new UUID(a.getMostSignificantBits(), a.getLeastSignificantBits() + 1)));
        assertFalse(a.toString().replace("-", "").contains(id));
    }
}
