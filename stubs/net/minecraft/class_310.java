// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the one client of the console
// host, with its player and open screen. No window: the host prints a screen when asked.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    public class_437 field_1755;
    public class_746 field_1724;
    public final class_327 field_1772 = new class_327();
    /** The server this client has joined; the loopback network channel delivers to it. */
    public MinecraftServer server;

    public static class_310 method_1551() { return INSTANCE; }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen == null) return;
        screen.method_25423(this);
        MinecraftServer.log("[client] opened " + screen.getClass().getSimpleName());
    }
}
