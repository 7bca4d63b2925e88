// Stand-in for Create's DepotRenderer: the depot renderer the mod hooks.
package com.simibubi.create.content.logistics.depot;

public class DepotRenderer {}
