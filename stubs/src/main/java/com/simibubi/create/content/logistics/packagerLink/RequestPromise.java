// Stand-in for Create's RequestPromise: items promised to a gauge or network.
package com.simibubi.create.content.logistics.packagerLink;

import com.simibubi.create.content.logistics.BigItemStack;

public class RequestPromise {
    public int ticksExisted;
    public BigItemStack promisedStack;

    public RequestPromise(BigItemStack promisedStack) {
        this.promisedStack = promisedStack;
    }
}
