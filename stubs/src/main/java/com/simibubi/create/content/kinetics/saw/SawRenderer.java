// Stand-in for Create's SawRenderer: the saw renderer the mod hooks.
package com.simibubi.create.content.kinetics.saw;

public class SawRenderer {}
