// Stand-in for Minecraft's integrated server of one world folder; stopping it fires SERVER_STOPPING.
package net.minecraft.server;

import java.io.File;
import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_5218;
import net.minecraft.class_5219;

public class MinecraftServer {
    private final File runDirectory;
    private final Path worldDirectory;
    private final class_5219 saveProperties;

    public MinecraftServer(File runDirectory, Path worldDirectory) {
        this.runDirectory = runDirectory;
        this.worldDirectory = worldDirectory;
        this.saveProperties = new class_5219(worldDirectory);
    }

    /** The run (game) directory. */
    public File method_3831() {
        return runDirectory;
    }

    /** A path inside the world's save folder. */
    public Path method_27050(class_5218 savePath) {
        return worldDirectory.resolve(savePath.relativePath);
    }

    /** The world's save properties. */
    public class_5219 method_27728() {
        return saveProperties;
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }
}
