// Stand-in for Create's ContraptionMatrices: the pose matrices a contraption renders with.
package com.simibubi.create.content.contraptions.render;

/**
 * This class is empty and holds no pose matrices, unlike Create's.
 */
public class ContraptionMatrices {
}
