// Stand-in for Flywheel's SupplierWithContext: a supplier given a context.
package dev.engine_room.flywheel.lib.task.functional;

@FunctionalInterface
public interface SupplierWithContext<C, R> {
    R get(C context);

    @FunctionalInterface
    interface Ignored<C, R> extends SupplierWithContext<C, R> {
        R get();

        @Override
        default R get(C context) {
            return get();
        }
    }
}
