// Stand-in for Minecraft's server, which no registry serves: a plain host with a run directory, one
// world, its players and commands, and a game loop thread that runs what execute() hands it.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5321;

public class MinecraftServer {
    public final class_3218 world = new class_3218(new class_5321<>(class_2960.method_60654("minecraft:overworld")));
    /** The game loop: one thread, as the game's server thread, for execute() tasks and ticks. */
    public final ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Server thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Path runDirectory;
    private final class_2170 commandManager = new class_2170();
    private final class_3324 playerManager = new class_3324();

    public MinecraftServer(Path runDirectory) { this.runDirectory = runDirectory; }

    public Path method_3831() { return runDirectory; }
    public class_2170 method_3734() { return commandManager; }
    public class_2168 method_3739() { return new class_2168(this, null, 4); }
    public class_3324 method_3760() { return playerManager; }

    public void execute(Runnable task) {
        loop.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /** The console: colour codes (a section sign and one character) are left out, as a terminal shows text. */
    public static void log(String line) { System.out.println(line.replaceAll("§.", "")); }
}
