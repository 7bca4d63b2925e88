// Stand-in for NeoForge's ModConfigSpec: builds a config spec, loads/corrects/saves its values through night-config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final UnmodifiableConfig values;
    private final Map<List<String>, ValueSpec> specs;
    private final Map<List<String>, String> levelComments;
    private ILoadedConfig loadedConfig;

    private ModConfigSpec(UnmodifiableConfig values, Map<List<String>, ValueSpec> specs, Map<List<String>, String> levelComments) {
        this.values = values;
        this.specs = specs;
        this.levelComments = levelComments;
    }

    public UnmodifiableConfig getValues() { return values; }

    public boolean isLoaded() { return loadedConfig != null; }

    @Override
    public void acceptConfig(ILoadedConfig config) { this.loadedConfig = config; }

    /** Puts every value into the spec's type, replaces missing or invalid ones by their default, and writes the comments. */
    @Override
    public int correct(CommentedConfig config) {
        int fixed = 0;
        for (Map.Entry<List<String>, ValueSpec> e : specs.entrySet()) {
            ValueSpec vs = e.getValue();
            Object raw = config.get(e.getKey());
            Object v = vs.correct(raw);
            if (v != raw) {
                config.set(e.getKey(), v);
                fixed++;
            }
            if (vs.comment != null) config.setComment(e.getKey(), vs.comment);
        }
        for (Map.Entry<List<String>, String> e : levelComments.entrySet()) {
            if (config.get(e.getKey()) instanceof Config) config.setComment(e.getKey(), e.getValue());
        }
        return fixed;
    }

    public static class Builder {
        private final Config values = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final Map<List<String>, ValueSpec> specs = new LinkedHashMap<>();
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> created = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            return comment(String.join("\n", comment));
        }

        public Builder push(String path) {
            currentPath.addAll(List.of(path.split("\\.")));
            if (comment != null) levelComments.put(List.copyOf(currentPath), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalArgumentException("Attempted to pop past the root");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <T, V extends ConfigValue<T>> V add(String path, V cv, Supplier<T> def, Class<?> clazz, Predicate<Object> validator) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(List.of(path.split("\\.")));
            cv.path = List.copyOf(full);
            cv.defaultSupplier = def;
            specs.put(cv.path, new ValueSpec(def, clazz, validator, comment));
            values.set(cv.path, cv);
            created.add(cv);
            comment = null;
            return cv;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(), () -> defaultValue, Boolean.class, o -> o instanceof Boolean);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(path, new ConfigValue<>(), () -> defaultValue, defaultValue.getClass(),
                    o -> o != null && defaultValue.getClass().isAssignableFrom(o.getClass()));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, new IntValue(), () -> defaultValue, Integer.class,
                    o -> o instanceof Integer i && i >= min && i <= max);
        }


        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, new DoubleValue(), () -> defaultValue, Double.class,
                    o -> o instanceof Double d && d >= min && d <= max);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> clazz = defaultValue.getDeclaringClass();
            EnumValue<V> ev = new EnumValue<>();
            ev.clazz = clazz;
            return add(path, ev, () -> defaultValue, clazz, o -> clazz.isInstance(o) || (o instanceof String s && EnumValue.parse(clazz, s) != null));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(path, new ConfigValue<List<? extends T>>(), () -> defaultValue, List.class,
                    o -> o instanceof List<?> l && l.stream().allMatch(elementValidator));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(values.unmodifiable(), specs, levelComments);
            for (ConfigValue<?> cv : created) cv.spec = spec;
            return spec;
        }
    }

    public static class ValueSpec {
        private final Supplier<?> supplier;
        private final Class<?> clazz;
        private final Predicate<Object> validator;
        private final String comment;

        ValueSpec(Supplier<?> supplier, Class<?> clazz, Predicate<Object> validator, String comment) {
            this.supplier = supplier;
            this.clazz = clazz;
            this.validator = validator;
            this.comment = comment;
        }

        Object getDefault() { return supplier.get(); }

        public boolean test(Object value) { return validator.test(value); }

        /** The value in the spec's type when it is valid (numbers widened or narrowed losslessly, enum names parsed), else the default. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Object correct(Object value) {
            Object v = value;
            if (v instanceof Number n && !clazz.isInstance(v)) {
                if (clazz == Integer.class && n.longValue() == n.intValue() && !(n instanceof Double)) v = n.intValue();
                else if (clazz == Double.class) v = n.doubleValue();
            } else if (v instanceof String s && clazz.isEnum()) {
                Object e = EnumValue.parse((Class) clazz, s);
                if (e != null) v = e;
            }
            // An out-of-range number falls back to its default here, while NeoForge's ranged
            // values clamp it to the nearest bound.
            return test(v) ? v : getDefault();
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        List<String> path;
        Supplier<T> defaultSupplier;
        ModConfigSpec spec;

        ConfigValue() {}

        public List<String> getPath() { return new ArrayList<>(path); }

        public ValueSpec getSpec() { return spec.specs.get(path); }

        private ILoadedConfig loaded() {
            if (spec == null || spec.loadedConfig == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return spec.loadedConfig;
        }

        @Override
        public T get() {
            // Reads the loaded config on every call here, while NeoForge caches the value until
            // the config reloads.
            Object raw = loaded().config().get(path);
            return raw == null ? getDefault() : convert(raw);
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) { return (T) raw; }

        public T getDefault() { return defaultSupplier.get(); }

        public void set(T value) { loaded().config().set(path, value); }

        public void save() { loaded().save(); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue() {}
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue() {}

        @Override
        Integer convert(Object raw) { return ((Number) raw).intValue(); }
    }


    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue() {}

        @Override
        Double convert(Object raw) { return ((Number) raw).doubleValue(); }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        Class<T> clazz;

        EnumValue() {}

        static <E extends Enum<E>> E parse(Class<E> clazz, String s) {
            for (E e : clazz.getEnumConstants()) if (e.name().equalsIgnoreCase(s)) return e;
            return null;
        }

        @Override
        T convert(Object raw) {
            if (clazz.isInstance(raw)) return clazz.cast(raw);
            T e = parse(clazz, String.valueOf(raw));
            return e == null ? getDefault() : e;
        }
    }
}
