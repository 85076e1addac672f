// Stand-in for Minecraft's Entity (intermediary class_1297). Offline-mode UUIDs, as a server without
// authentication gives them, so a player keeps the same UUID from one run to the next.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public abstract class class_1297 {
    private final String name;
    private final UUID uuid;
    private final class_1937 world;

    protected class_1297(String name, class_1937 world) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.world = world;
    }

    public UUID method_5667() { return uuid; }
    public class_2561 method_5477() { return class_2561.method_43470(name); }
    public class_1937 method_37908() { return world; }

    public void method_5783(class_3414 sound, float volume, float pitch) {
        MinecraftServer.log("[sound] " + name + " hears " + sound);
    }
}
