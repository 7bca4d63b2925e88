// Stand-in for Minecraft's SkinManager: the skin lookup.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.concurrent.CompletableFuture;

public class SkinManager {
    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) {
        // The returned future is never completed here. Minecraft's completes once the skin is
        // resolved.
        return new CompletableFuture<>();
    }
}
