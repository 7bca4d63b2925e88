/*
 * Runs two drawing methods of the Ranks chat style, the line background and the input box, inside
 * MiscGuiBatch.run on their GuiGraphics. Their draws then happen within one batch. Each wrapper
 * passes its arguments to the original unchanged. With require = 0, a missing target method is
 * skipped rather than failing.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.MiscGuiBatch;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "com.ranks.client.chat.ChatStyle", remap = false)
public abstract class MiscRanksChatBatchMixin {

    @WrapMethod(method = "drawLineBackground", require = 0)
    private static boolean createTickController$batchLineBackground(GuiGraphics g, List<GuiMessage.Line> lines,
            int scrollPos, int shown, GuiMessage.Line line, int x1, int y1, int x2, int y2, int color, int hoverEnd,
            boolean focused, Operation<Boolean> original) {
        // A one-element array carries the original's boolean out of the lambda, because a lambda
        // cannot assign a local variable. The result stays false if run never invokes the
        // callback.
        boolean[] result = new boolean[1];
        MiscGuiBatch.run(g,
                () -> result[0] = original.call(g, lines, scrollPos, shown, line, x1, y1, x2, y2, color, hoverEnd,
                        focused));
        return result[0];
    }

    @WrapMethod(method = "drawInputBox", require = 0)
    private static void createTickController$batchInputBox(GuiGraphics g, Font font, int x1, int y1, int x2, int y2,
            int vanillaBg, EditBox input, Operation<Void> original) {
        // No value is returned here, so the original call is simply handed to run with the same
        // arguments.
        MiscGuiBatch.run(g, () -> original.call(g, font, x1, y1, x2, y2, vanillaBg, input));
    }
}
