/*
 * Checks backup numbering, pruning, the one-task-per-world rule, toast throttling and config
 * reading by calling the mod's classes directly, with no game booted. It borrows world and capture
 * from ArchiveGameTest to build saves and to count printed toasts. The backup manager and the
 * toast helper keep their state for the whole JVM, so each test uses world names of its own. The
 * config test points the fabric.gameDir property at a temp dir only for its own duration.
 */
package com.example.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.archive.fabric.ArchiveConfig;
import com.example.archive.fabric.ArchiveToastHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, through the mod's own classes outside the game. */
class ArchiveRulesTest {
    private static final String TODAY = LocalDate.now().toString();

    @Test
    void numbersBackupsPerWorldAndDayWithoutRefillingGaps() throws Exception {
        Path world = world();
        File folder = Files.createTempDirectory("archive-numbers").toFile();
        // Existing files are today's #1 and #4 for W, an older #9 for W, and today's #7 for Other.
        // Only W's numbers for today count, so the next number is 4 + 1 = #5, and #2 and #3 stay
        // unused.
        for (String name : List.of("W-" + TODAY + "-(#1).zip", "W-" + TODAY + "-(#4).zip", "W-2020-01-01-(#9).zip", "Other-" + TODAY + "-(#7).zip")) {
            new File(folder, name).createNewFile();
        }
        // A limit of 10 keeps every old file, so only the numbering is tested.
        ArchiveManager.backupWorld(world.toFile(), folder, "W", 10);
        assertTrue(new File(folder, "W-" + TODAY + "-(#5).zip").isFile());

        File newDay = Files.createTempDirectory("archive-day").toFile();
        // Only an older day's #7 exists, so today's numbering starts at #1.
        new File(newDay, "W-2020-01-01-(#7).zip").createNewFile();
        ArchiveManager.backupWorld(world.toFile(), newDay, "W", 10);
        assertTrue(new File(newDay, "W-" + TODAY + "-(#1).zip").isFile());
    }

    @Test
    void prunesTheOldestBackupsByDateThenNumber() throws Exception {
        File folder = Files.createTempDirectory("archive-prune").toFile();
        // W has four backups: 2020-01-02 #1, 2020-01-01 #10, today #9 and today #10. The new one
        // is today #11, so five against a limit of 3 drops the two oldest by date, 2020-01-01 #10
        // and 2020-01-02 #1. Other and W-x are not W's files and stay.
        for (String name : List.of("W-2020-01-02-(#1).zip", "W-2020-01-01-(#10).zip", "W-" + TODAY + "-(#9).zip", "W-" + TODAY + "-(#10).zip", "Other-2019-01-01-(#1).zip", "W-x-2019-01-01-(#1).zip")) {
            new File(folder, name).createNewFile();
        }
        ArchiveManager.backupWorld(world().toFile(), folder, "W", 3);
        // The names are compared as sorted strings, so #10 and #11 sort before #9 here.
        assertEquals(List.of("Other-2019-01-01-(#1).zip", "W-" + TODAY + "-(#10).zip", "W-" + TODAY + "-(#11).zip", "W-" + TODAY + "-(#9).zip", "W-x-2019-01-01-(#1).zip"),
                List.of(folder.list()).stream().sorted().toList());
    }

    @Test
    void runsOneBackupPerWorldNameAtATime() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch otherWorld = new CountDownLatch(1);
        boolean[] secondRan = {false};
        // The first task blocks on release, which keeps Rules in progress.
        CompletableFuture<Void> first = ArchiveBackupTaskManager.startBackup("Rules", () -> await(release));
        // A name that differs only by surrounding spaces gets the same future back, and its task
        // is never run.
        assertSame(first, ArchiveBackupTaskManager.startBackup(" Rules ", () -> secondRan[0] = true));
        // A different world starts at once even though Rules is held.
        ArchiveBackupTaskManager.startBackup("Parallel", otherWorld::countDown);
        assertTrue(otherWorld.await(5, TimeUnit.SECONDS), "another world runs meanwhile");
        assertTrue(ArchiveBackupTaskManager.isBackingUp("Rules"));

        release.countDown();
        // The future must complete within 5 s, then the world is polled for up to 100 × 10 ms
        // until it is no longer marked.
        first.get(5, TimeUnit.SECONDS);
        assertFalse(secondRan[0]);
        for (int i = 0; i < 100 && ArchiveBackupTaskManager.isBackingUp("Rules"); i++) {
            Thread.sleep(10);
        }
        assertFalse(ArchiveBackupTaskManager.isBackingUp("Rules"));

        // Twenty empty tasks can finish before startBackup has stored them, yet all their worlds
        // must still be freed, which the poll below checks.
        for (int i = 0; i < 20; i++) {
            ArchiveBackupTaskManager.startBackup("Instant" + i, () -> { });
        }
        for (int i = 0; i < 100 && ArchiveBackupTaskManager.hasInProgressBackups(); i++) {
            Thread.sleep(10);
        }
        assertFalse(ArchiveBackupTaskManager.hasInProgressBackups(), "a backup done before it was stored frees its world");
    }

    @Test
    void throttlesToastsAndShowsTheClosingToastOncePerBackup() throws Exception {
        // A client on a temp dir; toasts are counted from the printed [Toast] lines.
        class_310 client = new class_310(Files.createTempDirectory("archive-client").toFile());
        assertEquals(1, toasts(() -> {
            ArchiveToastHelper.showCloseSuppressedToast(client);
            ArchiveToastHelper.showCloseSuppressedToast(client);
        }), "once until a backup starts or ends");
        // Ending a backup rearms the close toast, but a call within 3 s of the last toast is still
        // throttled.
        ArchiveToastHelper.onBackupEnd(client);
        assertEquals(0, toasts(() -> ArchiveToastHelper.showCloseSuppressedToast(client)), "within 3 s");
        // After 3.1 s the throttle has passed. The throttled call before must not have used up the
        // once-per-backup flag, so one toast appears.
        Thread.sleep(3100);
        assertEquals(1, toasts(() -> ArchiveToastHelper.showCloseSuppressedToast(client)), "a throttled call left the flag off");
        // The toast just shown also throttles this other kind.
        assertEquals(0, toasts(() -> ArchiveToastHelper.showWorldStillBackingUpToast(client)), "one throttle for all kinds");
        assertEquals(1, toasts(() -> ArchiveToastHelper.showBackupCompleteToast(client)), "completion is not throttled");
    }

    @Test
    void readsEditedConfigValues() throws Exception {
        Path gameDir = Files.createTempDirectory("archive-config");
        Files.createDirectories(gameDir.resolve("config"));
        // Only the limit is given, and the list is null. The missing backupDirectory keeps its
        // field default, and getInstance replaces the null list with an empty one.
        Files.writeString(gameDir.resolve("config/archive.json"), "{\"backupLimitPerWorld\": 2, \"backupDirectories\": null}");
        String booted = System.getProperty("fabric.gameDir");
        // FabricLoader reads fabric.gameDir on every call, so setting it before getInstance points
        // the config at the temp dir; the earlier value is restored afterwards.
        System.setProperty("fabric.gameDir", gameDir.toString());
        try {
            // getInstance caches its first result, so the file is read only if nothing in this
            // class loader has called it before.
            ArchiveConfig config = ArchiveConfig.getInstance();
            assertEquals(2, config.backupLimitPerWorld);
            assertEquals("backups", config.backupDirectory);
            assertEquals(List.of(), config.backupDirectories);
        } finally {
            if (booted != null) {
                System.setProperty("fabric.gameDir", booted);
            } else {
                System.clearProperty("fabric.gameDir");
            }
        }
    }

    private static Path world() throws Exception {
        Path world = Files.createTempDirectory("archive-world");
        ArchiveGameTest.world(world, "W");
        return world;
    }

    private static int toasts(ArchiveGameTest.Step step) throws Exception {
        // Counts the occurrences of "[Toast]" in the captured output.
        return ArchiveGameTest.capture(step).split("\\[Toast]").length - 1;
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
