// Stand-in for Fabric Loader's FabricLoader: the game dir that the launcher was given, its config
// dir, and the entrypoints that fabric.mod.json declares.
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.launch.Launcher;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "."));
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        ClassLoader loader = getClass().getClassLoader();
        try {
            JsonArray names = Launcher.readModJson().getAsJsonObject("entrypoints").getAsJsonArray(key);
            for (JsonElement name : names != null ? names : new JsonArray()) {
                // Each call builds new instances here, whereas Fabric Loader creates each
                // entrypoint object once and returns it again on later calls.
                entrypoints.add(type.cast(Class.forName(name.getAsString(), true, loader).getConstructor().newInstance()));
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not create the '" + key + "' entrypoints", e);
        }
        return entrypoints;
    }
}
