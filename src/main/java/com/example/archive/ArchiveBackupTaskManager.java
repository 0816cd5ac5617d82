package com.example.archive;

import com.example.archive.fabric.ArchiveToastHelper;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.minecraft.class_310;

/**
 * Manages asynchronous backup tasks so that worlds are backed up in background threads.
 * Backups are allowed to run in parallel for different world names; if a backup is
 * already scheduled or running for a particular world name, the new task is ignored.
 */
public class ArchiveBackupTaskManager {
    /**
     * Keyed by trimmed world name. An entry exists from scheduling until that task's future
     * completes, so its presence means the backup is scheduled or running.
     */
    private static final ConcurrentHashMap<String, CompletableFuture<Void>> IN_PROGRESS = new ConcurrentHashMap<>();
    /**
     * A cached pool gives each concurrent backup its own thread and reuses idle ones.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "archive-backup-thread");
            // Daemon threads never block JVM exit, so a backup still running when the JVM exits is
            // abandoned.
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Start a backup task asynchronously for the given world name.
     * If a backup is already running for the same worldName, this call is ignored.
     *
     * @param worldName logical world name; null or blank falls back to "world"
     * @param backupAction runnable that performs the actual backup (should be self-contained)
     * @return CompletableFuture representing the asynchronous task
     */
        public static CompletableFuture<Void> startBackup(String worldName, Runnable backupAction) {
            if (worldName == null || worldName.isBlank()) {
                worldName = "world";
            }

            // Blank names have already become "world". Trimming makes " a " and "a" share one
            // slot.
            final String key = worldName.trim();

            // Atomically create the future only if no other future is present for this world.
            return IN_PROGRESS.computeIfAbsent(key, k -> {
                // computeIfAbsent runs this function at most once per absent key, so a second call
                // for the same world gets the existing future and schedules nothing.
                final CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                    try {
                        backupAction.run();
                    } catch (Throwable t) {
                        System.err.println("[Archive] Backup failed for world: " + key);
                        t.printStackTrace();
                        // Rethrow so the CompletableFuture completes exceptionally as well
                        throw new RuntimeException(t);
                    }
                }, EXECUTOR);

                // The entry is removed before the client-side report, so a new startBackup for
                // this world can schedule again right away. Async, because a backup that is already
                // done would otherwise run this inline, before computeIfAbsent stores the entry.
                future.whenCompleteAsync((res, ex) -> {
                    // Remove the entry only if it still references this future
                    IN_PROGRESS.remove(key, future);

                    // Report the result on the client thread if a client is available, otherwise just log failures
                    class_310 mc = class_310.method_1551();
                    if (mc != null) {
                        mc.execute(() -> {
                            // onBackupEnd runs on both success and failure, so every onBackupStart
                            // has a matching end.
                            ArchiveToastHelper.onBackupEnd(mc);
                            if (ex != null) {
                                System.err.println("[Archive] Backup task for world '" + key + "' completed with exception.");
                            } else {
                                // show a toast on the client thread
                                ArchiveToastHelper.showBackupCompleteToast(mc);
                            }
                        });
                    } else {
                        if (ex != null) {
                            System.err.println("[Archive] Backup task for world '" + key + "' completed with exception.");
                        }
                    }
                });

                // Notify client that a backup started (ensure client-thread)
                class_310 mc = class_310.method_1551();
                if (mc != null) mc.execute(() -> ArchiveToastHelper.onBackupStart(mc));

                return future;
            });
        }

    /** Return true if any backups are currently in progress. */
    public static boolean hasInProgressBackups() {
        return !IN_PROGRESS.isEmpty();
    }

    /** Return true if a backup for the specific world name is currently in progress. */
    public static boolean isBackingUp(String worldName) {
        if (worldName == null) return false;
        // Trimmed the same way as startBackup keys. A blank name is not mapped to "world" here, so
        // isBackingUp("") is false even while the "world" fallback runs.
        return IN_PROGRESS.containsKey(worldName.trim());
    }

    /**
     * Information about a scheduled/ongoing backup published by the background task.
     */
    public static class BackupInfo {
        public final Path backupPath;
        public final long worldTotalBytes;
        public final long startTimeMillis;

        public BackupInfo(Path p, long total) {
            this.backupPath = p;
            this.worldTotalBytes = total;
            // The start time is taken when the info is published, not when the task was scheduled.
            this.startTimeMillis = System.currentTimeMillis();
        }
    }

    // The published info maps worldName -> BackupInfo
    private static final ConcurrentHashMap<String, BackupInfo> BACKUP_INFO = new ConcurrentHashMap<>();

    /** Publish backup info for the given world (called by background backup task). */
    public static void publishBackupInfo(String worldName, Path backupFile, long worldTotalBytes) {
        if (worldName == null) return;
        // Replaces any earlier info for the same world.
        BACKUP_INFO.put(worldName.trim(), new BackupInfo(backupFile, worldTotalBytes));
    }

    /** Clear published backup info for a world (called when backup completes). */
    public static void clearBackupInfo(String worldName) {
        if (worldName == null) return;
        BACKUP_INFO.remove(worldName.trim());
    }

    /** Return any currently published backup info (first one found) or null. */
    public static BackupInfo getActiveBackupInfo() {
        // ConcurrentHashMap iteration order is unspecified, so with several worlds published,
        // which one is returned is arbitrary.
        for (BackupInfo info : BACKUP_INFO.values()) {
            return info;
        }
        return null;
    }
}
