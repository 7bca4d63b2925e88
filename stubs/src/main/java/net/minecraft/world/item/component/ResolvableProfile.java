// Stand-in for Minecraft's ResolvableProfile: a player-head profile component.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import java.util.UUID;

public record ResolvableProfile(Optional<String> name, Optional<UUID> id, GameProfile gameProfile) {
    public ResolvableProfile(GameProfile profile) { this(Optional.ofNullable(profile.getName()), Optional.ofNullable(profile.getId()), profile); }
}
