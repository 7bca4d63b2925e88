// Stand-in for Minecraft's CompoundTag: a keyed NBT compound; keeps plain Java values and tags in a map.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte getId() { return 10; }

    @Override
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        values.forEach((k, v) -> c.values.put(k, v instanceof Tag t ? t.copy() : v));
        return c;
    }

    public Set<String> getAllKeys() { return values.keySet(); }

    public int size() { return values.size(); }

    public boolean isEmpty() { return values.isEmpty(); }

    public boolean contains(String key) { return values.containsKey(key); }

    /**
     * The type argument is ignored here, so any entry under the key counts, unlike Minecraft,
     * where the entry must also have that tag type (or any numeric type when 99 is asked).
     */
    public boolean contains(String key, int type) { return values.containsKey(key); }

    public void remove(String key) { values.remove(key); }

    public Tag put(String key, Tag tag) {
        Object old = values.put(key, tag);
        return old instanceof Tag t ? t : null;
    }

    /**
     * Entries stored by putInt, putLong, putBoolean, putUUID or putString are plain Java values
     * here, so this gives null for them, unlike Minecraft, where they are tags.
     */
    public Tag get(String key) { return values.get(key) instanceof Tag t ? t : null; }

    public void putInt(String key, int v) { values.put(key, v); }

    public void putLong(String key, long v) { values.put(key, v); }

    public void putBoolean(String key, boolean v) { values.put(key, v ? (byte) 1 : (byte) 0); }

    public void putUUID(String key, UUID v) { values.put(key, v); }

    public void putString(String key, String v) { values.put(key, v); }

    private Number num(String key) { return values.get(key) instanceof Number n ? n : 0; }

    public int getInt(String key) { return num(key).intValue(); }

    public long getLong(String key) { return num(key).longValue(); }

    public boolean getBoolean(String key) { return num(key).byteValue() != 0; }

    public UUID getUUID(String key) { return (UUID) values.get(key); }

    public boolean hasUUID(String key) { return values.get(key) instanceof UUID; }

    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }

    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && values.equals(c.values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return values.toString(); }
}
