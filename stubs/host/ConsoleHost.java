// Stand-in host and the README's example: plays Fabric Loader, a Minecraft server and one client in
// a console, since none of them is served by a registry here. It reads fabric.mod.json and calls the
// entrypoints it names (once per process, as the game does), starts a server in the run directory,
// joins a player with a client, then takes commands from standard input:
//   /<command>   run a command as the player (an operator)
//   use X Y Z    right-click the block at X Y Z
//   screen       print the open screen: each component, its tooltip, what it draws, buttons numbered
//   click N      press button N of the last print
//   close        close the open screen, as Escape does
//   wait S       let S seconds of game time pass
//   join NAME    another player joins (with no client); like the player joined at start, the next line
//                waits half a second, as a joining client spends that and more loading the world
//   leave NAME   a player leaves
//   quit         stop the server (so does the end of input)
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.wispforest.owo.ui.base.BaseOwoScreen;
import io.wispforest.owo.ui.component.ButtonComponent;
import io.wispforest.owo.ui.core.Component;
import io.wispforest.owo.ui.core.OwoUIDrawContext;
import io.wispforest.owo.ui.core.ParentComponent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

public class ConsoleHost {
    private static final class_310 CLIENT = class_310.method_1551();
    private static boolean modsLoaded;
    public final MinecraftServer server;
    public final class_3222 player;
    private final List<ButtonComponent> printedButtons = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        ConsoleHost host = start(Path.of("run"), args.length > 0 ? args[0] : "Steve");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine()) {
            if (!line.isBlank()) host.handle(line.trim());
        }
        host.stop();
    }

    public static synchronized ConsoleHost start(Path runDirectory, String playerName) throws Exception {
        if (!modsLoaded) {
            for (ModInitializer mod : entrypoints("main", ModInitializer.class)) mod.onInitialize();
            for (ClientModInitializer mod : entrypoints("client", ClientModInitializer.class)) mod.onInitializeClient();
            modsLoaded = true;
        }
        return new ConsoleHost(runDirectory, playerName);
    }

    private ConsoleHost(Path runDirectory, String playerName) {
        server = new MinecraftServer(runDirectory);
        CommandRegistrationCallback.EVENT.invoker().register(server.method_3734().method_9235(), null, null);
        onLoop(() -> {
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
            return null;
        });
        player = join(playerName);
        CLIENT.server = server;
        CLIENT.field_1724 = new class_746(playerName, server.world);
        // The client ticks 20 times a second, and with it the open screen.
        server.loop.scheduleAtFixedRate(() -> {
            class_437 screen = CLIENT.field_1755;
            try {
                if (screen != null) screen.method_25393();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
    }

    // An entry is a class name, or {"adapter": "kotlin", "value": name}, where a Kotlin object's
    // instance is taken instead of a new one.
    private static <T> List<T> entrypoints(String kind, Class<T> type) throws Exception {
        JsonObject mod;
        try (Reader reader = new InputStreamReader(ConsoleHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        }
        List<T> instances = new ArrayList<>();
        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray(kind)) {
            boolean kotlin = entry.isJsonObject() && entry.getAsJsonObject().get("adapter").getAsString().equals("kotlin");
            Class<?> entrypoint = Class.forName(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
            boolean isObject = kotlin && List.of(entrypoint.getFields()).stream().anyMatch(f -> f.getName().equals("INSTANCE"));
            instances.add(type.cast(isObject ? entrypoint.getField("INSTANCE").get(null) : entrypoint.getConstructor().newInstance()));
        }
        return instances;
    }

    public void handle(String line) {
        MinecraftServer.log("> " + line);
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "use" -> {
                    if (use(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])) == class_1269.field_5811)
                        MinecraftServer.log("Nothing happens.");
                }
                case "screen" -> screen().forEach(MinecraftServer::log);
                case "click" -> press(printedButtons.get(Integer.parseInt(words[1]) - 1));
                case "close" -> close();
                case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                case "join" -> join(words[1]);
                case "leave" -> leave(words[1]);
                default -> {
                    if (!line.startsWith("/")) throw new IllegalArgumentException("unknown command " + words[0]);
                    command(line);
                }
            }
        } catch (Exception e) {
            MinecraftServer.log("Cannot do that: " + e.getMessage());
        }
    }

    /** Runs the task on the game loop, where the game runs all that touches the world, and waits for it. */
    public <T> T onLoop(Callable<T> task) {
        try {
            return server.loop.submit(task).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void command(String command) {
        onLoop(() -> {
            server.method_3734().method_44252(player.method_5671(), command);
            return null;
        });
    }

    /** Right-clicks the block with the main hand, as the game's player would. */
    public class_1269 use(int x, int y, int z) {
        return onLoop(() -> UseBlockCallback.EVENT.invoker()
                .interact(player, player.method_37908(), class_1268.field_5808, new class_3965(new class_2338(x, y, z))));
    }

    public class_3222 join(String name) {
        class_3222 joinedPlayer = onLoop(() -> {
            class_3222 joined = new class_3222(server, name);
            server.method_3760().method_14571().add(joined);
            MinecraftServer.log(name + " joined the game");
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(joined), null, server);
            return joined;
        });
        // The JOIN handler loads the player's keys on a database thread and then replaces the cache;
        // a "/pokecrates give Steve sample 2" sent at once would be overwritten by that older read.
        // In the game nothing comes that soon, so the host waits, off the game loop, as a client would.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return joinedPlayer;
    }

    public void leave(String name) {
        onLoop(() -> {
            class_3222 leaving = server.method_3760().method_14566(name);
            if (leaving == null) throw new IllegalArgumentException("no player " + name + " is online");
            disconnect(leaving);
            return null;
        });
    }

    private void disconnect(class_3222 leaving) {
        server.method_3760().method_14571().remove(leaving);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(leaving), server);
        MinecraftServer.log(leaving.method_5477().getString() + " left the game");
    }

    /** Stops as the game does: SERVER_STOPPING first, then every player is disconnected. */
    public void stop() throws InterruptedException {
        onLoop(() -> {
            CLIENT.method_1507(null);
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
            server.method_3760().method_14571().forEach(this::disconnect);
            return null;
        });
        server.loop.shutdown();
        server.loop.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** The open owo screen's root component, or null. Read it on the game loop. */
    public ParentComponent root() {
        return CLIENT.field_1755 instanceof BaseOwoScreen<?> screen && screen.uiAdapter != null ? screen.uiAdapter.rootComponent : null;
    }

    public List<String> screen() {
        return onLoop(() -> {
            printedButtons.clear();
            ParentComponent root = root();
            if (root == null) return List.of("No screen is open.");
            List<String> lines = new ArrayList<>();
            root.layout(0, 0);
            describe(root, "", lines);
            return lines;
        });
    }

    private void describe(Component component, String indent, List<String> lines) {
        OwoUIDrawContext context = new OwoUIDrawContext();
        component.draw(context);
        String line = indent + component.getClass().getSimpleName() + (component.id() != null ? " #" + component.id() : "");
        if (component instanceof ButtonComponent button) {
            printedButtons.add(button);
            line += " [button " + printedButtons.size() + "]";
        }
        if (component.state().tooltip != null && !component.state().tooltip.getString().isEmpty())
            line += " tooltip: " + component.state().tooltip.getString().replace("\n", " | ");
        lines.add(line);
        context.drawn.forEach(drawn -> lines.add(indent + "  " + drawn));
        if (component instanceof ParentComponent parent) parent.children().forEach(child -> describe(child, indent + "  ", lines));
    }

    public void press(ButtonComponent button) {
        onLoop(() -> {
            button.onPress();
            return null;
        });
    }

    public void close() {
        onLoop(() -> {
            if (CLIENT.field_1755 != null) CLIENT.field_1755.method_25419();
            return null;
        });
    }
}
