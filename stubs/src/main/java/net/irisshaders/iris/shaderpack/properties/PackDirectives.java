// Stand-in for Iris's PackDirectives: a shader pack's directives.
package net.irisshaders.iris.shaderpack.properties;

public class PackDirectives {
}
