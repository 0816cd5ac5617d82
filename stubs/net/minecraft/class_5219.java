// Stand-in for Minecraft's SaveProperties: the level name read from the world's level.dat.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class class_5219 {
    private final String levelName;

    public class_5219(Path worldDirectory) {
        String name = null;
        try (InputStream in = Files.newInputStream(worldDirectory.resolve("level.dat"))) {
            name = class_2507.method_10629(in, class_2505.method_53898()).method_10562("Data").method_10558("LevelName");
        } catch (IOException e) {
            System.err.println("[Game] No level name in " + worldDirectory + ": " + e);
        }
        this.levelName = name;
    }

    /** The level name. */
    public String method_150() {
        return levelName;
    }
}
