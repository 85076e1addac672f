// Stand-in for Minecraft's PlayerEntity (intermediary class_1657).
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;

public abstract class class_1657 extends class_1297 {
    /** The chat lines this player has been sent, oldest first, as their chat box would show them. */
    public final List<String> chat = new CopyOnWriteArrayList<>();

    protected class_1657(String name, class_1937 world) { super(name, world); }

    public void method_7353(class_2561 message, boolean overlay) {
        chat.add(message.getString());
        MinecraftServer.log("[chat to " + method_5477().getString() + "] " + message.getString());
    }
}
