// Stand-in for Create's SameSizeCombinedInvWrapper: a combined item handler of equal-size parts (a vault).
package com.simibubi.create.foundation.utility;

import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

public class SameSizeCombinedInvWrapper extends CombinedInvWrapper {}
