// Stand-in for FML's IConfigSpec: a spec that can be corrected against and bound to a loaded config file.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    void acceptConfig(ILoadedConfig config);

    /** Returns how many values were replaced. */
    int correct(CommentedConfig config);

    interface ILoadedConfig {
        CommentedConfig config();

        void save();
    }
}
