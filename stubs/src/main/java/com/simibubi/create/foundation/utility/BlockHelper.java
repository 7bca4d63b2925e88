// Stand-in for Create's BlockHelper: block placement helpers the mod hooks.
package com.simibubi.create.foundation.utility;

public class BlockHelper {}
