// Stand-in for Minecraft's integrated server of one world folder; stopping it saves
// the world's level.dat, then fires SERVER_STOPPED.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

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

    /** Saves the world, stamping LastPlayed in its level.dat, then reports the server stopped. */
    public void stop() {
        Path levelDat = worldDirectory.resolve("level.dat");
        try {
            if (Files.exists(levelDat)) {
                CompoundBinaryTag root = BinaryTagIO.unlimitedReader().read(levelDat, BinaryTagIO.Compression.GZIP);
                root = root.put("Data", root.getCompound("Data").putLong("LastPlayed", System.currentTimeMillis()));
                BinaryTagIO.writer().write(root, levelDat, BinaryTagIO.Compression.GZIP);
            }
            System.out.println("[Game] Saved world " + worldDirectory.getFileName());
        } catch (IOException e) {
            System.out.println("[Game] Could not save " + levelDat + ": " + e);
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
}
