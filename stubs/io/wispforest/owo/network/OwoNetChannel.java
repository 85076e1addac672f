// Stand-in for owo-lib's OwoNetChannel (owo-lib is not served by any registry here): a loopback
// inside the one process. A message the server sends to the host's client player reaches the client
// handlers at once; a message the client sends reaches the server handlers with that player. Other
// players have no client here, so what is sent to them goes nowhere.
package io.wispforest.owo.network;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_746;

public final class OwoNetChannel {
    private final Set<Class<?>> clientbound = ConcurrentHashMap.newKeySet();
    private final Map<Class<?>, ChannelHandler<?, ClientAccess>> clientHandlers = new ConcurrentHashMap<>();
    private final Map<Class<?>, ChannelHandler<?, ServerAccess>> serverHandlers = new ConcurrentHashMap<>();

    private OwoNetChannel() {}

    /**
     * The id is ignored, unlike owo-lib, which names the network channel by it.
     */
    public static OwoNetChannel create(class_2960 id) { return new OwoNetChannel(); }

    public <R extends Record> void registerClientboundDeferred(Class<R> messageClass) { clientbound.add(messageClass); }

    public <R extends Record> void registerClientbound(Class<R> messageClass, ChannelHandler<R, ClientAccess> handler) {
        clientbound.add(messageClass);
        clientHandlers.put(messageClass, handler);
    }

    public <R extends Record> void registerServerbound(Class<R> messageClass, ChannelHandler<R, ServerAccess> handler) {
        serverHandlers.put(messageClass, handler);
    }

    public ServerHandle serverHandle(class_1657 player) { return new ServerHandle(player); }

    public ClientHandle clientHandle() { return new ClientHandle(); }

    @SuppressWarnings("unchecked")
    private static <R extends Record, E> void deliver(Map<Class<?>, ChannelHandler<?, E>> handlers, R message, E access) {
        ChannelHandler<R, E> handler = (ChannelHandler<R, E>) handlers.get(message.getClass());
        if (handler == null) throw new IllegalStateException("No handler registered for " + message.getClass().getName());
        handler.handle(message, access);
    }

    public final class ServerHandle {
        private final class_1657 target;

        private ServerHandle(class_1657 target) { this.target = target; }

        @SafeVarargs
        public final <R extends Record> void send(R... messages) {
            class_746 clientPlayer = class_310.method_1551().field_1724;
            if (clientPlayer == null || !clientPlayer.method_5667().equals(target.method_5667())) return;
            for (R message : messages) {
                if (!clientbound.contains(message.getClass())) throw new IllegalStateException("Not registered clientbound: " + message.getClass().getName());
                deliver(clientHandlers, message, new ClientAccess());
            }
        }
    }

    public final class ClientHandle {
        @SafeVarargs
        public final <R extends Record> void send(R... messages) {
            class_310 client = class_310.method_1551();
            class_3222 player = client.server.method_3760().method_14602(client.field_1724.method_5667());
            for (R message : messages) deliver(serverHandlers, message, new ServerAccess(player));
        }
    }

    @FunctionalInterface
    public interface ChannelHandler<R extends Record, E> {
        void handle(R message, E access);
    }

    public record ServerAccess(class_3222 player) {}

    public record ClientAccess() {
        public class_746 player() { return runtime().field_1724; }
        public class_310 runtime() { return class_310.method_1551(); }
    }
}
