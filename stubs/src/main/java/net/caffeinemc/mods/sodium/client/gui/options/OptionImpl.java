// Stand-in for Sodium's OptionImpl: an option bound to its storage (0.5 API).
package net.caffeinemc.mods.sodium.client.gui.options;

import java.util.function.BiConsumer;
import java.util.function.Function;
import net.caffeinemc.mods.sodium.client.gui.options.control.Control;
import net.caffeinemc.mods.sodium.client.gui.options.storage.OptionStorage;
import net.minecraft.network.chat.Component;

public class OptionImpl<S, T> implements Option<T> {
    private final OptionStorage<S> storage;
    private final BiConsumer<S, T> setter;
    private final Function<S, T> getter;
    private final Component name;
    private final Component tooltip;
    private final OptionImpact impact;
    private Control<T> control;

    OptionImpl(Builder<S, T> b) {
        this.storage = b.storage;
        this.setter = b.setter;
        this.getter = b.getter;
        this.name = b.name;
        this.tooltip = b.tooltip;
        this.impact = b.impact;
    }

    public static <S, T> Builder<S, T> createBuilder(Class<T> type, OptionStorage<S> storage) {
        return new Builder<>(storage);
    }

    public static class Builder<S, T> {
        private final OptionStorage<S> storage;
        private BiConsumer<S, T> setter;
        private Function<S, T> getter;
        private Component name;
        private Component tooltip;
        private OptionImpact impact;
        private Function<OptionImpl<S, T>, Control<T>> control;

        Builder(OptionStorage<S> storage) {
            this.storage = storage;
        }

        public Builder<S, T> setName(Component name) {
            this.name = name;
            return this;
        }

        public Builder<S, T> setTooltip(Component tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder<S, T> setImpact(OptionImpact impact) {
            this.impact = impact;
            return this;
        }

        public Builder<S, T> setBinding(BiConsumer<S, T> setter, Function<S, T> getter) {
            this.setter = setter;
            this.getter = getter;
            return this;
        }

        public Builder<S, T> setControl(Function<OptionImpl<S, T>, Control<T>> control) {
            this.control = control;
            return this;
        }

        public OptionImpl<S, T> build() {
            // No checks here. Sodium's build throws when the name, tooltip, binding or control was
            // never set, while this one builds with nulls and leaves control null when none was
            // given.
            OptionImpl<S, T> option = new OptionImpl<>(this);
            option.control = control == null ? null : control.apply(option);
            return option;
        }
    }
}
