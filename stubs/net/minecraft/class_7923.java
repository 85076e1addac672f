// Stand-in for Minecraft's Registries (intermediary class_7923). Every "minecraft:" id is taken as
// registered, created on first use; ids of other namespaces (mods that are not loaded here) are not.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class class_7923 {
    public static final class_7922<class_1792> field_41178 = new Registry<>(class_1792::new, "minecraft:air");
    public static final class_2378<class_3414> field_41172 = new Registry<>(class_3414::new, null);

    private static final class Registry<T> implements class_7922<T> {
        private final Map<class_2960, T> entries = new ConcurrentHashMap<>();
        private final Function<String, T> factory;
        private final String defaultId;

        Registry(Function<String, T> factory, String defaultId) {
            this.factory = factory;
            this.defaultId = defaultId;
        }

        @Override
        public T method_10223(class_2960 id) {
            if (id.method_12836().equals("minecraft")) return entries.computeIfAbsent(id, key -> factory.apply(key.toString()));
            return defaultId == null ? null : method_10223(class_2960.method_60654(defaultId));
        }
    }
}
