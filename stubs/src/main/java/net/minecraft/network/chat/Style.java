// Stand-in for Minecraft's Style: the colour of a text; emphasis is accepted and dropped, nothing is rendered.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null);

    private final ChatFormatting color;

    private Style(ChatFormatting color) {
        this.color = color;
    }

    public ChatFormatting getColor() {
        return color;
    }

    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return EMPTY;
        return format.isColor() ? new Style(format) : this;
    }

    /** This style, or {@code parent} where this one sets no colour. */
    public Style applyTo(Style parent) {
        return color != null ? this : parent;
    }
}
