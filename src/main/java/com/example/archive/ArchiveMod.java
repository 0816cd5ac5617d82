/*
 * Fabric entry point. At startup it loads the config, registers a sound under the id
 * archive:backup_complete and hooks the server-stopped event. On stop it finds the world
 * directory, a file-safe world name and a deduplicated list of backup folders, always including
 * "<game dir>/backups". It then hands one task to ArchiveBackupTaskManager that zips the world
 * into "<target>/<worldName>/" for each folder in turn. The name comes from the first of several
 * sources that yields a usable value, each result sanitized for the file system.
 */
package com.example.archive;

import com.example.archive.fabric.ArchiveConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2487;
import net.minecraft.class_2378;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public class ArchiveMod implements ModInitializer {

    // Global config instance
    public static ArchiveConfig CONFIG;

    @Override
    public void onInitialize() {
        System.out.println("[Archive] Mod initialized!");

        // Load config
        CONFIG = ArchiveConfig.getInstance();
        System.out.println(
                "[Archive] Config loaded: Backup directory: "
                        + CONFIG.backupDirectory
                        + ", max "
                        + CONFIG.backupLimitPerWorld
                        + " backups per world"
        );

        // Register the completion sound that ArchiveToastHelper looks up
        class_2960 backupCompleteSound = new class_2960("archive", "backup_complete");
        class_2378.method_10230(class_7923.field_41172, backupCompleteSound, class_3414.method_47908(backupCompleteSound));

        // Register backup-on-shutdown, after the server's final world save
        ServerLifecycleEvents.SERVER_STOPPED.register(this::onServerStop);
    }

    /**
     * Runs on the stopped-server event and returns right after scheduling, because the zipping
     * happens on the manager's background thread. Any exception while scheduling is logged, and no
     * backup is started.
     */
    private void onServerStop(MinecraftServer server) {
        try {
            File gameDir = toCanonical(server.method_3831());

            // World directory
            File worldDir = server
                    .method_27050(class_5218.field_24188)
                    .toFile();

            // When the save path does not exist, the whole game directory is zipped instead.
            if (worldDir == null || !worldDir.exists()) {
                System.err.println("[Archive] World directory not found via save path, using server run directory instead.");
                worldDir = gameDir;
            }
            // The lambda needs an effectively final variable, and worldDir is reassigned above.
            final File worldDirToBackup = worldDir;

            int backupLimit = ArchiveConfig.getInstance().backupLimitPerWorld;
            String worldName = resolveWorldName(server, gameDir, worldDirToBackup);
            List<File> backupTargets = resolveBackupTargets(gameDir);

            // Always back up inside the game root "backups" folder.
            File minecraftBackupDir = new File(gameDir, "backups");
            // Compared by absolute path; configured targets and gameDir are canonical, so a
            // configured "backups" folder matches and is not added twice.
            if (backupTargets.stream().noneMatch(target -> target.getAbsolutePath().equals(minecraftBackupDir.getAbsolutePath()))) {
                backupTargets.add(minecraftBackupDir);
            }

            // worldName is also the manager's key, so a second stop while this backup is still
            // pending or running returns the existing task and adds no new one.
            ArchiveBackupTaskManager.startBackup(worldName, () -> {
                boolean allWritten = true;
                for (File baseBackupDir : backupTargets) {
                    File backupDir = new File(baseBackupDir, worldName);
                    System.out.println("[Archive] Backing up world: " + worldName);
                    System.out.println("[Archive] Using backup directory: " + backupDir.getAbsolutePath());
                    System.out.println("[Archive] Backup limit: " + backupLimit);
                    // The non-short-circuit &= still calls backupWorld for every remaining target
                    // after one fails.
                    allWritten &= ArchiveManager.backupWorld(worldDirToBackup, backupDir, worldName, backupLimit);
                }
                // A failed target fails the task, so no completion toast follows it.
                if (!allWritten) {
                    // Throwing here lets the manager log the failure and complete the future
                    // exceptionally.
                    throw new IllegalStateException("Backup of " + worldName + " failed for at least one target");
                }
            });

            System.out.println("[Archive] Scheduled background backup for world: " + worldName);

        } catch (Exception e) {
            System.err.println("[Archive] Error during backup scheduling:");
            e.printStackTrace();
        }
    }

    /**
     * A blank name or "." moves on to the next source: save properties, then level.dat, then the
     * first save folder with a level.dat, then the world folder's name.
     */
    private String resolveWorldName(MinecraftServer server, File gameDir, File worldDir) {

        // 1. Level name from the server's save properties
        String levelName = server.method_27728().method_150();
        if (levelName != null && !levelName.isBlank() && !".".equals(levelName.trim())) {
            return sanitizeWorldName(levelName);
        }

        // 2. Read directly from level.dat
        String levelDatName = readLevelNameFromDat(worldDir);
        if (levelDatName != null) {
            return sanitizeWorldName(levelDatName);
        }

        // 3. Fall back to the first folder in gameDir/saves that contains a level.dat
        File canonicalGameDir = toCanonical(gameDir);
        File savesDir = new File(canonicalGameDir, "saves");

        if (savesDir.isDirectory()) {
            // listFiles gives no set order, so with several saves the "first" one depends on the
            // file system.
            File[] saveFolders = savesDir.listFiles(File::isDirectory);
            if (saveFolders != null) {
                for (File saveFolder : saveFolders) {
                    if (new File(saveFolder, "level.dat").exists()) {
                        return sanitizeWorldName(saveFolder.getName());
                    }
                }
            }
        }

        // 4. Fall back to the actual world folder
        File canonicalWorldDir = toCanonical(worldDir);
        String worldName = canonicalWorldDir.getName();
        if (worldName != null && !worldName.isBlank() && !".".equals(worldName)) {
            return sanitizeWorldName(worldName);
        }

        // 5. Final fallback
        return "world";
    }

    /**
     * Returns Data.LevelName, or null when level.dat is missing, the name is blank or reading or
     * parsing fails; every exception is logged, none is thrown.
     */
    private String readLevelNameFromDat(File worldDir) {
        File levelDat = new File(worldDir, "level.dat");
        if (!levelDat.exists()) {
            return null;
        }

        try (InputStream in = Files.newInputStream(levelDat.toPath())) {

            class_2487 root = class_2507.method_10629(in, class_2505.method_53898());

            class_2487 data = root.method_10562("Data");
            String name = data.method_10558("LevelName");
            return (name == null || name.isBlank()) ? null : name;

        } catch (IOException e) {
            System.err.println("[Archive] Could not read LevelName from level.dat: " + e.getMessage());
            return null;
        } catch (Exception e) {
            System.err.println("[Archive] Could not parse LevelName from level.dat: " + e.getMessage());
            return null;
        }
    }

    /**
     * Falls back to the absolute path when canonical resolution throws.
     */
    private File toCanonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    private String sanitizeWorldName(String name) {
        // Trims the name and replaces each of \ / : * ? " < > | with "_", so " My:World? " becomes
        // "My_World_".
        return name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * The explicit list wins over the single directory setting. Relative paths resolve against
     * gameDir, and duplicates by canonical path are dropped while the first occurrence keeps its
     * place, so "backups" and "./backups" collapse to one. Nothing configured yields an empty
     * list.
     */
    private List<File> resolveBackupTargets(File gameDir) {
        List<File> resolvedTargets = new ArrayList<>();
        Set<String> seenTargets = new HashSet<>();

        ArchiveConfig archiveConfig = ArchiveConfig.getInstance();
        List<String> configuredPaths = new ArrayList<>();

        // Prefer the explicit list, otherwise use the single directory setting.
        if (archiveConfig.backupDirectories != null && !archiveConfig.backupDirectories.isEmpty()) {
            configuredPaths.addAll(archiveConfig.backupDirectories);
        } else if (archiveConfig.backupDirectory != null && !archiveConfig.backupDirectory.isBlank()) {
            configuredPaths.add(archiveConfig.backupDirectory);
        }

        for (String configuredPath : configuredPaths) {
            if (configuredPath == null || configuredPath.isBlank()) {
                continue;
            }

            File target = new File(configuredPath);
            if (!target.isAbsolute()) {
                target = new File(gameDir, configuredPath);
            }

            target = toCanonical(target);
            String normalizedTarget = target.getAbsolutePath();
            if (seenTargets.add(normalizedTarget)) {
                resolvedTargets.add(target);
            }
        }

        return resolvedTargets;
    }
}
