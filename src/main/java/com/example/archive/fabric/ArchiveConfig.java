package com.example.archive.fabric;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The mod's settings, kept as JSON in <configDir>/archive.json. Loaded once; a missing file is
 * written with the defaults.
 */
public class ArchiveConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static ArchiveConfig instance;

    /** Used when backupDirectories is empty. Relative paths resolve against the game dir. */
    public String backupDirectory = "backups";
    public List<String> backupDirectories = new ArrayList<>();
    public int backupLimitPerWorld = 5;

    public static synchronized ArchiveConfig getInstance() {
        if (instance == null) {
            Path file = configFile();
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    instance = GSON.fromJson(reader, ArchiveConfig.class);
                } catch (IOException | JsonParseException e) {
                    // The unreadable file is left as it is; the defaults are used for this run.
                    System.err.println("[Archive] Could not read config, using defaults: " + e.getMessage());
                }
            } else {
                instance = new ArchiveConfig();
                instance.save();
            }
            if (instance == null) {
                instance = new ArchiveConfig();
            }
            if (instance.backupDirectories == null) {
                instance.backupDirectories = new ArrayList<>();
            }
        }
        return instance;
    }

    public synchronized void save() {
        Path file = configFile();
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            System.err.println("[Archive] Could not save config: " + e.getMessage());
        }
    }

    private static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("archive.json");
    }
}
