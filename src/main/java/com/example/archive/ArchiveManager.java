/*
 * Writes a zip of a world directory into a backup folder, named "<name>-<yyyy-MM-dd>-(#<n>).zip",
 * then deletes that world's oldest zips beyond a limit. backupWorld settles the name, takes the
 * next sequence number for today's date from the files already there, and sums the world's size.
 * That size is published to ArchiveBackupTaskManager while zipDirectory runs and cleared once it
 * finishes, before cleanupOldBackups prunes. BACKUP_PATTERN parses the file-name shape, and
 * numbering, pruning and ordering all rely on it; nothing is kept in memory between calls.
 */
package com.example.archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiveManager {
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Group 1 is everything before the trailing "-<date>-(#n).zip", group 2 the date and group 3
     * the sequence number, so hyphens inside a world name are allowed.
     */
    private static final Pattern BACKUP_PATTERN = Pattern.compile("^(.+?)-(\\d{4}-\\d{2}-\\d{2})-\\(#(\\d+)\\)\\.zip$");

    /**
     * Uses the directory's own name as the world name and discards the boolean result.
     */
    public static void backupWorld(File worldDirectory, File backupFolder, int maxBackups) {
        backupWorld(worldDirectory, backupFolder, worldDirectory.getName(), maxBackups);
    }

    /** Returns false when no backup was written. */
    public static boolean backupWorld(File worldDirectory, File backupFolder, String worldName, int maxBackups) {
        // Returns false only when the world directory is missing or an exception escapes.
        // Per-entry errors inside zipDirectory are logged there and still end in true.
        try {
            if (!worldDirectory.exists()) {
                System.out.println("[Archive] World directory not found!");
                return false;
            }

            // Resolve the world name used in the backup file name.
            if (worldName == null || worldName.isBlank() || ".".equals(worldName)) {
                worldName = worldDirectory.getName();
            }

            // As a last resort, use a generic world name.
            if (worldName == null || worldName.isBlank() || ".".equals(worldName)) {
                worldName = "world";
            }

            // Make sure the backup folder exists
            backupFolder.mkdirs();

            // With zips #1 and #2 of "MyWorld" already present for today, the new file becomes
            // "MyWorld-<date>-(#3).zip"; numbering restarts at 1 on a new date.
            String date = LocalDateTime.now().format(DATE_FORMAT);
            int nextBackupNumber = getNextBackupNumber(backupFolder, worldName, date);
            String backupFileName = worldName + "-" + date + "-(#" + nextBackupNumber + ").zip";
            File backupFile = new File(backupFolder, backupFileName);

            System.out.println("[Archive] Starting backup of " + worldName);
            System.out.println("[Archive] Creating: " + backupFileName);
            // Compute world total bytes and publish backup info for overlay/diagnostics
            long worldTotalBytes = 0L;
            try {
                // Counts regular files only. A file whose size cannot be read adds 0, and if the
                // walk itself fails the total stays 0 instead of aborting the backup.
                worldTotalBytes = Files.walk(worldDirectory.toPath())
                    .filter(p -> !Files.isDirectory(p))
                    .mapToLong(p -> {
                        try {
                            return Files.size(p);
                        } catch (Exception ex) {
                            return 0L;
                        }
                    }).sum();
            } catch (Exception ex) {
                System.err.println("[Archive] Could not compute world total size: " + ex.getMessage());
            }

            // Publish backup info before zipping
            try {
                // The info is cleared after zipDirectory returns, or in the catch below if it throws.
                ArchiveBackupTaskManager.publishBackupInfo(worldName, backupFile.toPath(), worldTotalBytes);
            } catch (Throwable ignored) {
                // If publish fails don't break backup
            }

            zipDirectory(worldDirectory.toPath(), backupFile);

            // Clear the published info now that backup completed
            try {
                ArchiveBackupTaskManager.clearBackupInfo(worldName);
            } catch (Throwable ignored) {}

            // Integer division truncates, so a zip under 1 MiB is logged as 0 MB.
            long size = backupFile.length() / 1024 / 1024;
            System.out.println("[Archive] Backup completed: " + backupFileName + " (" + size + " MB)");

            // Runs after the new zip exists, so it is counted. With maxBackups 3 and four matching
            // files, only the oldest is deleted.
            cleanupOldBackups(backupFolder, worldName, maxBackups);
            return true;

        } catch (Exception e) {
            System.err.println("[Archive] Backup failed!");
            e.printStackTrace();
            // Clears the published info on this failure path too, so a thrown zip error does not
            // leave it behind.
            ArchiveBackupTaskManager.clearBackupInfo(worldName);
            return false;
        }
    }

    /**
     * Returns the highest existing number for this name and date plus one, so gaps are not reused:
     * files #1 and #4 give #5. A missing folder, a failed listing or no matches give 1.
     */
    private static int getNextBackupNumber(File backupFolder, String worldName, String date) {
        if (!backupFolder.exists()) return 1;

        File[] files = backupFolder.listFiles((dir, name) -> {
            // This prefix test is a cheap filter run before the full regex match.
            if (!name.startsWith(worldName + "-" + date)) return false;
            Matcher m = BACKUP_PATTERN.matcher(name);
            return m.matches();
        });

        if (files == null || files.length == 0) return 1;

        int maxNumber = 0;
        for (File file : files) {
            Matcher matcher = BACKUP_PATTERN.matcher(file.getName());
            if (matcher.matches()) {
                int number = Integer.parseInt(matcher.group(3));
                maxNumber = Math.max(maxNumber, number);
            }
        }

        return maxNumber + 1;
    }

    /**
     * Keeps the newest maxBackups zips of this world across all dates, judged by the date and
     * number in the name, not by file times.
     */
    private static void cleanupOldBackups(File backupFolder, String worldName, int maxBackups) {
        if (!backupFolder.exists()) return;

        File[] backupFiles = backupFolder.listFiles((dir, name) -> {
            if (!name.startsWith(worldName + "-")) return false;
            Matcher m = BACKUP_PATTERN.matcher(name);
            // Only this world's own name, so "W-x-<date>-(#n).zip" of world "W-x" is not counted for "W".
            return m.matches() && m.group(1).equals(worldName);
        });

        if (backupFiles == null || backupFiles.length <= maxBackups) return;

        // Sorts ascending, oldest first, so the loop below removes from the front.
        Arrays.sort(backupFiles, Comparator.comparing(ArchiveManager::extractSortKey));

        int deleteCount = backupFiles.length - maxBackups;
        for (int i = 0; i < deleteCount; i++) {
            if (backupFiles[i].delete()) {
                System.out.println("[Archive] Deleted old backup: " + backupFiles[i].getName());
            } else {
                System.err.println("[Archive] Failed to delete old backup: " + backupFiles[i].getName());
            }
        }
    }

    /**
     * Zero-padding the number makes string order match numeric order: #9 gives "0000000009", which
     * sorts before #10's "0000000010", while unpadded "9" would sort after "10". The yyyy-MM-dd
     * date prefix already sorts chronologically.
     */
    private static String extractSortKey(File file) {
        Matcher m = BACKUP_PATTERN.matcher(file.getName());
        if (m.matches()) {
            String date = m.group(2);
            int id = Integer.parseInt(m.group(3));
            return date + "#" + String.format("%010d", id);
        }
        return "0000-00-00#0000000000_" + file.getName();
    }

    /**
     * Entry names are relative to sourceDir with forward slashes. The root itself is skipped, and
     * each directory gets its own entry ending in "/".
     */
    private static void zipDirectory(Path sourceDir, File zipFile) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            Files.walk(sourceDir)
                    .filter(path -> !path.equals(sourceDir))
                    .forEach(path -> {
                        try {
                            String zipEntryName = sourceDir.relativize(path).toString()
                                    .replace("\\", "/");

                            if (Files.isDirectory(path)) {
                                if (!zipEntryName.endsWith("/")) zipEntryName += "/";
                                zos.putNextEntry(new ZipEntry(zipEntryName));
                                zos.closeEntry();
                            } else {
                                zos.putNextEntry(new ZipEntry(zipEntryName));
                                // The entry is already open, so if reading fails the zip still
                                // holds this path with whatever bytes were copied, possibly none.
                                try (InputStream in = Files.newInputStream(path)) {
                                    in.transferTo(zos);
                                } catch (IOException e) {
                                    System.err.println("[Archive] Skipping locked file: " + path.getFileName());
                                }
                                zos.closeEntry();
                            }
                        } catch (IOException e) {
                            // Failures from putNextEntry or closeEntry are only logged, and the
                            // walk goes on with the next path.
                            System.err.println("[Archive] Error adding: " + path);
                        }
                    });
        }
    }
}
