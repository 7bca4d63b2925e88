// Stand-in for Create's AllBlockEntityTypes: the block entity types the mod's visuals register for, under their create: ids.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.actors.harvester.HarvesterBlockEntity;
import com.simibubi.create.content.fluids.drain.ItemDrainBlockEntity;
import com.simibubi.create.content.fluids.spout.SpoutBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltVisual;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.crafter.MechanicalCrafterBlockEntity;
import com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.repackager.RepackagerBlockEntity;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.tterrag.registrate.util.entry.BlockEntityEntry;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class AllBlockEntityTypes {
    public static final BlockEntityEntry<BasinBlockEntity> BASIN = entry("basin");
    public static final BlockEntityEntry<BeltBlockEntity> BELT = entry("belt");
    public static final BlockEntityEntry<ChainConveyorBlockEntity> CHAIN_CONVEYOR = entry("chain_conveyor");
    public static final BlockEntityEntry<DeployerBlockEntity> DEPLOYER = entry("deployer");
    public static final BlockEntityEntry<DepotBlockEntity> DEPOT = entry("depot");
    public static final BlockEntityEntry<FactoryPanelBlockEntity> FACTORY_PANEL = entry("factory_panel");
    public static final BlockEntityEntry<HarvesterBlockEntity> HARVESTER = entry("harvester");
    public static final BlockEntityEntry<ItemDrainBlockEntity> ITEM_DRAIN = entry("item_drain");
    public static final BlockEntityEntry<ArmBlockEntity> MECHANICAL_ARM = entry("mechanical_arm");
    public static final BlockEntityEntry<MechanicalCrafterBlockEntity> MECHANICAL_CRAFTER = entry("mechanical_crafter");
    public static final BlockEntityEntry<PackagerBlockEntity> PACKAGER = entry("packager");
    public static final BlockEntityEntry<RepackagerBlockEntity> REPACKAGER = entry("repackager");
    public static final BlockEntityEntry<SawBlockEntity> SAW = entry("saw");
    public static final BlockEntityEntry<SpoutBlockEntity> SPOUT = entry("spout");

    /** Create's own client setup, before other mods': the types it draws with Flywheel get a plain visualizer. */
    public static void registerVisualizers() {
        plainVisualizer(SAW.get());
        plainVisualizer(MECHANICAL_CRAFTER.get());
        plainVisualizer(CHAIN_CONVEYOR.get());
        SimpleBlockEntityVisualizer.builder(BELT.get()).factory(BeltVisual::new).apply();
    }

    private static <T extends KineticBlockEntity> void plainVisualizer(BlockEntityType<T> type) {
        SimpleBlockEntityVisualizer.builder(type).factory((ctx, be, pt) -> new KineticBlockEntityVisual<T>(ctx, be, pt) {}).apply();
    }

    private static <T extends BlockEntity> BlockEntityEntry<T> entry(String id) {
        // Each type is made with no factory and no valid blocks and registered only under its
        // create: id, unlike Create, whose Registrate builds every type with its block entity
        // constructor and valid blocks.
        return new BlockEntityEntry<>(Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("create", id), new BlockEntityType<T>()));
    }
}
