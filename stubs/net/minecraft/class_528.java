// Stand-in for Minecraft's WorldListWidget: one entry per folder under saves/.
package net.minecraft;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;

public class class_528 {
    private final class_526 screen;
    private final Path savesDirectory;
    private class_4272 selected;

    public class_528(class_526 screen, Path savesDirectory) {
        this.screen = screen;
        this.savesDirectory = savesDirectory;
    }

    /** The entry of a save folder, or null when there is none. */
    public class_4272 entry(String folder) {
        return new File(savesDirectory.toFile(), folder).isDirectory() ? new class_4272(savesDirectory, folder) : null;
    }

    public void setSelected(class_4272 entry) {
        selected = entry;
        screen.worldSelected(entry != null);
    }

    /** The selected entry. */
    public Optional<class_4272> method_20159() {
        return Optional.ofNullable(selected);
    }

    public static class class_4272 {
        public final String folder;
        private final String levelName;

        class_4272(Path savesDirectory, String folder) {
            this.folder = folder;
            this.levelName = new class_5219(savesDirectory.resolve(folder)).method_150();
        }

        /** The level name. */
        public String method_35740() {
            return levelName;
        }
    }
}
