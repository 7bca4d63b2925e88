// Stand-in for Minecraft's Model: a model.
package net.minecraft.client.model;

public abstract class Model {
}
