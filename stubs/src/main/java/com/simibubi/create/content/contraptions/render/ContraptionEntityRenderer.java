// Stand-in for Create's ContraptionEntityRenderer: the contraption renderer the mod hooks.
package com.simibubi.create.content.contraptions.render;

/**
 * This class is empty and is not an entity renderer, as Create's is.
 */
public class ContraptionEntityRenderer {}
