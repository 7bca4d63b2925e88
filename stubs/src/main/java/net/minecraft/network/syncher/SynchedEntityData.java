// Stand-in for Minecraft's SynchedEntityData: an entity's synced data slots, held in itemsById.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private T value;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() {
            return accessor;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }
    }

    private final DataItem<?>[] itemsById;

    public SynchedEntityData(DataItem<?>... itemsById) {
        this.itemsById = itemsById;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return ((DataItem<T>) itemsById[accessor.id()]).getValue();
    }

}
