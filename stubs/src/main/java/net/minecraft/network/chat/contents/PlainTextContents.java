// Stand-in for Minecraft's PlainTextContents: literal text contents.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public class PlainTextContents implements ComponentContents {
    public static final PlainTextContents EMPTY = new PlainTextContents("");

    private final String text;

    protected PlainTextContents(String text) {
        this.text = text;
    }

    public static PlainTextContents create(String text) {
        return text.isEmpty() ? EMPTY : new PlainTextContents(text);
    }

    public String text() {
        return text;
    }

    @Override
    public String resolve() {
        return text;
    }

}
