// Stand-in for Lightworks's LightType: the kind of a light block.
package com.goldskinmc.lightworks.content;

public class LightType {
}
