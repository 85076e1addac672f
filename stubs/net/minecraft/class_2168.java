// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): the console (no player) or
// a player, with a permission level. Replies go to the player's chat, or to the console.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final int level;

    public class_2168(MinecraftServer server, class_3222 player, int level) {
        this.server = server;
        this.player = player;
        this.level = level;
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public class_3222 method_44023() { return player; }
    public class_3218 method_9225() { return player != null ? player.method_51469() : server.world; }
    public MinecraftServer method_9211() { return server; }
    /**
     * broadcastToOps is ignored here; Minecraft also relays the feedback to other operators when
     * it is true.
     */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) { tell(feedback.get()); }
    public void method_9213(class_2561 message) { tell(class_2561.method_43470("§c" + message.getString())); }

    @Override public boolean method_9259(int level) { return this.level >= level; }

    private void tell(class_2561 message) {
        if (player != null) player.method_7353(message, false);
        else MinecraftServer.log("[Server] " + message.getString());
    }
}
