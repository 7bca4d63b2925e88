/*
 * Checks that addEdge records an order between two infos and refuses any edge that would close a
 * cycle, a self edge included. Repeated edges and edges already implied by the order are accepted.
 */
package com.example.createtickcontroller.client.statue;

import static com.example.createtickcontroller.client.statue.StatueBakeTypes.addEdge;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StatueBakeTypesTest {
    @Test
    void orderEdgesNeverCloseACycle() {
        StatueBakeTypes.Info a = new StatueBakeTypes.Info(null, 0), b = new StatueBakeTypes.Info(null, 1), c = new StatueBakeTypes.Info(null, 2);
        assertTrue(addEdge(a, b));
        assertTrue(addEdge(b, c));
        assertTrue(addEdge(a, b));
        // c to a would close a to b to c.
        assertFalse(addEdge(c, a));
        assertFalse(addEdge(b, a));
        // An edge from a node to itself is a cycle of one.
        assertFalse(addEdge(a, a));
        // a to c already follows from a to b to c, so it closes no cycle.
        assertTrue(addEdge(a, c));
    }
}
