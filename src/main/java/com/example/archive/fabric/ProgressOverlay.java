/*
 * Draws a backup progress bar from static state that a single polling thread shares with tick and
 * render. tick asks ArchiveBackupTaskManager for the active backup and starts monitoring when its
 * path differs from the one already watched. When none is registered but a backup is in progress,
 * tick instead picks the newest .zip under the configured backup directories. Monitoring polls the
 * file size every three seconds and turns it into a percentage of the world's total bytes, held
 * below 100 until the manager reports no backup in progress; the bar is then marked done, and tick
 * hides it five seconds later.
 */
package com.example.archive.fabric;

import com.example.archive.ArchiveBackupTaskManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Client overlay that shows backup progress bar near the bottom of the screen.
 * Estimates progress from the size of the backup file being written, and checks
 * ArchiveBackupTaskManager to tell when the backup has finished.
 */
public class ProgressOverlay {

    /**
     * Every poll runs on this one daemon thread, so polls never overlap, and the thread does not
     * keep the JVM running.
     */
    private static final ScheduledExecutorService SCHED = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "archive-progress-poller");
        t.setDaemon(true);
        return t;
    });

    /**
     * These fields are volatile because the poll thread writes them while tick and render read
     * them. No code in this class sets currentBackupPath back to null once it has been set.
     */
    private static volatile Path currentBackupPath = null;
    private static volatile long worldTotalBytes = 0L;
    private static volatile int percent = 0;
    private static volatile boolean visible = false;
    private static volatile boolean done = false;
    private static volatile long hideAt = 0L;
    /**
     * Guarded by the class lock held in startMonitoring and stopMonitoring, instead of being
     * volatile.
     */
    private static ScheduledFuture<?> pollTask = null;

    public static void tick() {
        // Check for an active backup registered with the manager
        ArchiveBackupTaskManager.BackupInfo info = ArchiveBackupTaskManager.getActiveBackupInfo();
        
        if (info == null) {
            // No active backup info in manager, fallback to local detection while a backup runs
            if (currentBackupPath == null && ArchiveBackupTaskManager.hasInProgressBackups()) {
                // currentBackupPath is never cleared, so this local scan can start monitoring only
                // before any path has been watched.
                detectLocalBackupCandidate();
            }
            // Check if overlay should hide
            if (visible && done && hideAt > 0) {
                // hideAt is set by the poll five seconds after completion. This check runs only on
                // ticks with no active backup info, and it resets percent so the next bar starts
                // at 0.
                if (System.currentTimeMillis() > hideAt) {
                    visible = false;
                    done = false;
                    percent = 0;
                }
            }
            return;
        }

        // If we have a new active backup, start polling it
        if (currentBackupPath == null || !currentBackupPath.equals(info.backupPath)) {
            // An equal path does not restart monitoring, so a backup reported again under the same
            // path leaves the bar as it is.
            startMonitoring(info);
        }
    }

    private static synchronized void startMonitoring(ArchiveBackupTaskManager.BackupInfo info) {
        // Any earlier poll is cancelled first, so only one task updates the shared fields.
        stopMonitoring();
        currentBackupPath = info.backupPath;
        worldTotalBytes = info.worldTotalBytes;
        System.out.println("[Archive] ProgressOverlay monitoring: " + currentBackupPath + " totalBytes=" + worldTotalBytes);
        percent = 0;
        visible = true;
        done = false;
        hideAt = 0L;

        // Start a periodic poll task every 3s
        pollTask = SCHED.scheduleAtFixedRate(() -> {
            try {
                long size = 0L;
                if (currentBackupPath != null && Files.exists(currentBackupPath)) {
                    size = Files.size(currentBackupPath);
                }

                int p = 0;
                if (worldTotalBytes > 0) {
                    // Example: 50 MB written of a 200 MB world gives 25. A file larger than the
                    // world is held at 99, and a world total of 0 leaves the percentage at 0 until
                    // completion.
                    p = (int) Math.min(99, (size * 100L) / worldTotalBytes);
                }
                percent = p;

                // Check if backup is still in manager
                if (!ArchiveBackupTaskManager.hasInProgressBackups()) {
                    // Backup completed or was removed
                    percent = 100;
                    // Completion is judged only by the manager, not by the file size.
                    // stopMonitoring is called from inside this task, and cancel(false) lets the
                    // current run finish.
                    done = true;
                    hideAt = System.currentTimeMillis() + 5000; // 5s
                    stopMonitoring();
                }
            } catch (Throwable t) {
                // The exception is caught and logged here because one escaping the task would stop
                // scheduleAtFixedRate from running it again.
                System.err.println("[Archive] ProgressOverlay poll failed: " + t);
            }
        }, 0, 3, TimeUnit.SECONDS);
    }

    private static void detectLocalBackupCandidate() {
        try {
            ArchiveConfig cfg = ArchiveConfig.getInstance();
            Path gameDir = FabricLoader.getInstance().getGameDir();
            Path candidate = null;
            long latest = 0L;
            long candidateSize = 0L;

            // Relative entries are resolved against the game directory, and missing ones are
            // skipped. Each entry is searched three levels deep for .zip files, matching the
            // extension in any letter case.
            for (String dir : cfg.backupDirectories) {
                Path p = Paths.get(dir);
                if (!p.isAbsolute()) p = gameDir.resolve(dir);
                if (!Files.exists(p)) continue;
                try (Stream<Path> s = Files.walk(p, 3)) {
                    List<Path> list = s.filter(x -> !Files.isDirectory(x) && x.toString().toLowerCase().endsWith(".zip")).collect(Collectors.toList());
                    for (Path f : list) {
                        try {
                            long lm = Files.getLastModifiedTime(f).toMillis();
                            // The newest modification time across all directories wins. Files
                            // whose time or size cannot be read are skipped.
                            if (lm > latest) {
                                latest = lm;
                                candidateSize = Files.size(f);
                                candidate = f;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            if (candidate != null) {
                System.out.println("[Archive] ProgressOverlay detected local candidate: " + candidate + " size=" + candidateSize + " lastMod=" + latest);
                currentBackupPath = candidate;
                // The total comes from the most recently modified folder under saves, not from the
                // backup itself.
                worldTotalBytes = detectMostRecentWorldSize(gameDir);
                System.out.println("[Archive] ProgressOverlay estimated world total bytes: " + worldTotalBytes);
                percent = 0;
                visible = true;
                done = false;
                hideAt = 0L;
                // start polling local file size
                startMonitoring(new ArchiveBackupTaskManager.BackupInfo(candidate, worldTotalBytes));
            }
        } catch (Throwable t) {
            System.err.println("[Archive] detectLocalBackupCandidate failed: " + t);
        }
    }

    private static long detectMostRecentWorldSize(Path gameDir) {
        try {
            Path saves = gameDir.resolve("saves");
            if (!Files.exists(saves)) return 0L;
            Path recent = null;
            long latest = 0L;
            try (Stream<Path> s = Files.list(saves)) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    try {
                        long lm = Files.getLastModifiedTime(p).toMillis();
                        // Only directories count, and the one with the newest modification time
                        // wins.
                        if (lm > latest && Files.isDirectory(p)) {
                            latest = lm;
                            recent = p;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            if (recent == null) return 0L;
            try (Stream<Path> w = Files.walk(recent)) {
                // Sums the size of every non-directory file under that folder, recursively.
                // Unreadable files count as 0, and any other failure returns 0, which keeps the
                // bar at 0% until completion.
                return w.filter(f -> !Files.isDirectory(f)).mapToLong(f -> {
                    try { return Files.size(f); } catch (Exception ignored) { return 0L; }
                }).sum();
            }
        } catch (Throwable t) {
            return 0L;
        }
    }

    /** Synchronized with startMonitoring, so a first poll that ends at once still finds its task. */
    private static synchronized void stopMonitoring() {
        if (pollTask != null) {
            // Passing false lets a poll that is already running finish instead of interrupting it.
            pollTask.cancel(false);
            pollTask = null;
        }
    }

    /**
     * Render the progress overlay into the provided DrawContext.
     */
    public static void render(class_332 context) {
        if (!visible) return;

        class_310 client = class_310.method_1551();
        // The bar sits near the bottom of this height: with a height of 240, its top is at 240 -
        // 12 - 6 - 10 = 212, and the label is drawn 10 pixels higher, at 202.
        int height = client.method_22683().method_4502();

        int barWidth = 160;
        int barHeight = 12;
        int padding = 6;
        int x = padding;
        int y = height - barHeight - padding - 10;

        // Draw background
        context.method_25294(x - 2, y - 2, x + barWidth + 2, y + barHeight + 2, 0x90000000);
        context.method_25294(x, y, x + barWidth, y + barHeight, 0xFF333333);

        // Draw progress fill
        int filled = (int) ((percent / 100.0) * barWidth);
        // The fill scales percent to the 160-pixel bar, so 25% fills 40 pixels. At 0%, one pixel
        // is still drawn.
        context.method_25294(x, y, x + Math.max(1, filled), y + barHeight, 0xFF66CC66);

        // Draw percentage text
        String text = done ? "Done" : (percent + "%" );
        // The label is centred on the bar by subtracting half its measured width from the bar's
        // midpoint.
        context.method_51439(client.field_1772, class_2561.method_30163(text), x + (barWidth / 2) - (client.field_1772.method_1727(text) / 2), y - 10, 0xFFFFFF, false);
    }

}
