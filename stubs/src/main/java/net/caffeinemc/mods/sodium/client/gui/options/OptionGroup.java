// Stand-in for Sodium's OptionGroup: a group of options (0.5 API).
package net.caffeinemc.mods.sodium.client.gui.options;

import com.google.common.collect.ImmutableList;

public class OptionGroup {
    private final ImmutableList<Option<?>> options;

    OptionGroup(ImmutableList<Option<?>> options) {
        this.options = options;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ImmutableList.Builder<Option<?>> options = ImmutableList.builder();

        public Builder add(Option<?> option) {
            options.add(option);
            return this;
        }

        public OptionGroup build() {
            // Sodium's build rejects an empty group. This one does not.
            return new OptionGroup(options.build());
        }
    }
}
