// Stand-in for Lightworks's ProjectedTint: a light's projected tint.
package com.goldskinmc.lightworks.light;

public class ProjectedTint {
}
