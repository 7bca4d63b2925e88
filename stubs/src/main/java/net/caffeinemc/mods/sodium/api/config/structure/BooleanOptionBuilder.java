// Stand-in for Sodium's BooleanOptionBuilder: a tick-box option.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.minecraft.network.chat.Component;

public interface BooleanOptionBuilder extends OptionBuilder {
    BooleanOptionBuilder setName(Component name);

    BooleanOptionBuilder setTooltip(Component tooltip);

    BooleanOptionBuilder setImpact(OptionImpact impact);

    BooleanOptionBuilder setStorageHandler(StorageEventHandler handler);

    BooleanOptionBuilder setBinding(Consumer<Boolean> save, Supplier<Boolean> load);

    BooleanOptionBuilder setDefaultValue(boolean value);
}
