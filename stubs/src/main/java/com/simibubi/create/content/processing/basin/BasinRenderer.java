// Stand-in for Create's BasinRenderer: the basin renderer whose item draws the mod skips.
package com.simibubi.create.content.processing.basin;

public class BasinRenderer {}
