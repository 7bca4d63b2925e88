// Stand-in for Create's RequestPromiseQueue: the promises of a network or restocker.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.ArrayList;
import java.util.List;

public class RequestPromiseQueue {
    private final List<RequestPromise> promises = new ArrayList<>();

    public void add(RequestPromise promise) {
        promises.add(promise);
    }

    public void tick() {
        for (RequestPromise p : promises) p.ticksExisted++;
    }

    public boolean isEmpty() {
        return promises.isEmpty();
    }

    /**
     * The sorted flag is ignored here, while Create sorts the list when it is true.
     */
    public List<RequestPromise> flatten(boolean sorted) {
        return new ArrayList<>(promises);
    }
}
