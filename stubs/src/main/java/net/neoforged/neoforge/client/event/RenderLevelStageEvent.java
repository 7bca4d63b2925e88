// Stand-in for NeoForge's RenderLevelStageEvent: game-bus event fired at each stage of level rendering.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;

    public RenderLevelStageEvent(Stage stage) { this.stage = stage; }

    public Stage getStage() { return stage; }

    public enum Stage {
        AFTER_ENTITIES, AFTER_BLOCK_ENTITIES
    }
}
