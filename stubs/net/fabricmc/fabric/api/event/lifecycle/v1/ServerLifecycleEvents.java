// Stand-in for Fabric API's ServerLifecycleEvents: the stand-in server fires SERVER_STOPPED.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(
            callbacks -> server -> callbacks.forEach(callback -> callback.onServerStopped(server)));

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
