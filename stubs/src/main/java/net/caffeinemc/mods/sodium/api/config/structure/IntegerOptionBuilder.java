// Stand-in for Sodium's IntegerOptionBuilder: a slider option.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.minecraft.network.chat.Component;

public interface IntegerOptionBuilder extends OptionBuilder {
    IntegerOptionBuilder setName(Component name);

    IntegerOptionBuilder setTooltip(Component tooltip);

    IntegerOptionBuilder setImpact(OptionImpact impact);

    IntegerOptionBuilder setStorageHandler(StorageEventHandler handler);

    IntegerOptionBuilder setBinding(Consumer<Integer> save, Supplier<Integer> load);

    IntegerOptionBuilder setDefaultValue(int value);

    IntegerOptionBuilder setRange(int min, int max, int step);

    IntegerOptionBuilder setValueFormatter(Function<Integer, Component> formatter);
}
