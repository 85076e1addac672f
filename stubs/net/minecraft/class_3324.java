// Stand-in for Minecraft's PlayerManager (intermediary class_3324).
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    /**
     * Sends only to the players, whereas the game's broadcast also writes the message to the
     * server console.
     */
    public void method_43514(class_2561 message, boolean overlay) {
        for (class_3222 player : players) player.method_7353(message, overlay);
    }

    public List<class_3222> method_14571() { return players; }

    public class_3222 method_14566(String name) {
        return players.stream().filter(p -> p.method_5477().getString().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public class_3222 method_14602(UUID uuid) {
        return players.stream().filter(p -> p.method_5667().equals(uuid)).findFirst().orElse(null);
    }
}
