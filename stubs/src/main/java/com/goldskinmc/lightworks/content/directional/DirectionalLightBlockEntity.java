// Stand-in for Lightworks's DirectionalLightBlockEntity: the directional light's block entity.
package com.goldskinmc.lightworks.content.directional;

public class DirectionalLightBlockEntity {
}
