// Stand-in for Create's AllBlockEntityTypes: the block entity types the mod's visuals register for.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.actors.harvester.HarvesterBlockEntity;
import com.simibubi.create.content.fluids.drain.ItemDrainBlockEntity;
import com.simibubi.create.content.fluids.spout.SpoutBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class AllBlockEntityTypes {
    public static final BlockEntityEntry<BasinBlockEntity> BASIN = entry();
    public static final BlockEntityEntry<BeltBlockEntity> BELT = entry();
    public static final BlockEntityEntry<ChainConveyorBlockEntity> CHAIN_CONVEYOR = entry();
    public static final BlockEntityEntry<DeployerBlockEntity> DEPLOYER = entry();
    public static final BlockEntityEntry<DepotBlockEntity> DEPOT = entry();
    public static final BlockEntityEntry<FactoryPanelBlockEntity> FACTORY_PANEL = entry();
    public static final BlockEntityEntry<HarvesterBlockEntity> HARVESTER = entry();
    public static final BlockEntityEntry<ItemDrainBlockEntity> ITEM_DRAIN = entry();
    public static final BlockEntityEntry<ArmBlockEntity> MECHANICAL_ARM = entry();
    public static final BlockEntityEntry<MechanicalCrafterBlockEntity> MECHANICAL_CRAFTER = entry();
    public static final BlockEntityEntry<PackagerBlockEntity> PACKAGER = entry();
    public static final BlockEntityEntry<RepackagerBlockEntity> REPACKAGER = entry();
    public static final BlockEntityEntry<SawBlockEntity> SAW = entry();
    public static final BlockEntityEntry<SpoutBlockEntity> SPOUT = entry();

    private static <T extends BlockEntity> BlockEntityEntry<T> entry() {
        return new BlockEntityEntry<>(new BlockEntityType<>());
    }
}
