/*
 * Boots the game once in a temporary game dir that holds four saves. It then drives the game with
 * text actions passed to Main.action and checks the lines those actions print, which capture
 * copies from System.out. The running game's config, client and backup manager are reached by
 * reflection through the class loader that Launcher.boot returns, so the tests see the objects the
 * game itself uses. All tests share that game, its config and its open screen, so tests that
 * change them put them back before they end. Backups are kept open with hold, released through its
 * latch, then waited out with untilBackupsEnd.
 */
package com.example.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import net.fabricmc.loader.launch.Launcher;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs through the stand-in game as the launcher starts it, one action at a time. Mixin boots
 * once per JVM, so all tests share one game dir.
 */
class ArchiveGameTest {
    /**
     * Expected zip names embed today's date in LocalDate.toString form, yyyy-MM-dd.
     */
    private static final String TODAY = LocalDate.now().toString();
    /**
     * Set once in boot and shared by every test in the class.
     */
    private static Path gameDir;
    private static ClassLoader game;
    /**
     * Everything printed while the game booted; the first test reads it.
     */
    private static String bootLog;

    /**
     * Lets capture and run take code that throws checked exceptions, which Runnable can't.
     */
    interface Step {
        void run() throws Exception;
    }

    @BeforeAll
    static void boot() throws Exception {
        // The static guard makes a repeated call of this hook reuse the game that is already
        // booted.
        if (game == null) {
            gameDir = Files.createTempDirectory("archive-game");
            // Each entry is folder:level name. Tests play a world by its folder letter, but
            // backups and holds use the level name, so folder D is backed up under backups/Delta.
            for (String world : List.of("A:Alpha", "B:Beta", "D:Delta", "T:Theta")) {
                world(gameDir.resolve("saves").resolve(world.split(":")[0]), world.split(":")[1]);
            }
            // The lambda assigns game inside capture, so the boot output and the class loader come
            // from the same call.
            bootLog = capture(() -> game = Launcher.boot(gameDir));
        }
    }

    @Test
    void loadsTheModAndWritesTheDefaultConfig() throws Exception {
        // The fresh game dir had no archive.json, so the config starts from its defaults, and the
        // boot log must report them.
        assertTrue(bootLog.contains("[Archive] Config loaded: Backup directory: backups, max 5 backups per world"), bootLog);
        String config = Files.readString(gameDir.resolve("config/archive.json"));
        // Gson's pretty printing writes "key": value with one space after the colon, which these
        // substrings depend on.
        assertTrue(config.contains("\"backupDirectory\": \"backups\"") && config.contains("\"backupDirectories\": []")
                && config.contains("\"backupLimitPerWorld\": 5"), config);
    }

    @Test
    void backsUpTheWorldWhenItsServerStops() throws Exception {
        // Leaving the world through the menu stops its server, and that is what schedules the
        // backup.
        String stop = run("play D", "menu", "quit");
        int saved = stop.indexOf("[Game] Saved world D");
        // Both indexes come from the same captured log, so this checks that the backup is
        // scheduled only after the game's last save of world D.
        assertTrue(saved >= 0 && saved < stop.indexOf("[Archive] Scheduled background backup"), "after the final save: " + stop);
        String log = untilBackupsEnd();
        Path zip = gameDir.resolve("backups/Delta/Delta-" + TODAY + "-(#1).zip");
        try (ZipFile entries = new ZipFile(zip.toFile())) {
            // Directory entries are expected as well, so the empty folder survives in the zip.
            assertEquals(Set.of("level.dat", "empty/", "region/", "region/r.0.0.mca"),
                    entries.stream().map(entry -> entry.getName()).collect(Collectors.toSet()));
        }
        // The toast, the sound lookup and the played sound must appear as consecutive lines.
        assertTrue(log.contains("[Toast] Backup complete: The world was backed up.\n[Archive] backup_complete SoundEvent resolved: true\n[Sound] archive:backup_complete"), log);

        // A second backup on the same day takes the next number, #2.
        run("play D", "menu", "quit");
        untilBackupsEnd();
        assertTrue(Files.exists(gameDir.resolve("backups/Delta/Delta-" + TODAY + "-(#2).zip")));
    }

    @Test
    void playsTheCompletionSoundAtThePlayerInAWorld() throws Exception {
        // Gamma is not one of the saves. The held task only keeps a backup in progress, so that it
        // ends while world B is open and a player exists.
        CountDownLatch backup = hold("Gamma");
        run("play B");
        // The latch is released after entering B, so completion happens in a world and the sound
        // is played at the player.
        backup.countDown();
        String log = untilBackupsEnd();
        assertTrue(log.contains("[Sound] archive:backup_complete\n[Archive] Played custom backup_complete sound via player.playSound()"), log);
        // Leaves B and waits for its exit backup, so the next test starts on the title screen with
        // nothing running.
        toTitleScreen();
    }

    @Test
    void showsTheProgressBarOnTheTitleScreenThenHidesIt() throws Exception {
        // The bar is drawn on the title screen, so any open world or screen is left first.
        toTitleScreen();
        CountDownLatch backup = hold("Epsilon");
        // This is a 500-byte file against the 1000 bytes passed to publishBackupInfo. The test
        // expects 500/1000 of the 160 px bar, which is 80 px, over 12 rows, so 80 × 12 = 960 green
        // pixels.
        Path zip = Files.write(gameDir.resolve("epsilon.zip"), new byte[500]);
        Method publish = manager().getMethod("publishBackupInfo", String.class, Path.class, long.class);
        publish.invoke(null, "Epsilon", zip, 1000L);
        // A few frames let the screen draw the published progress before the screenshot is taken.
        run("frames 5");
        assertEquals(80 * 12, greenPixels(), "half of the 160 px bar");

        backup.countDown();
        manager().getMethod("clearBackupInfo", String.class).invoke(null, "Epsilon");
        // After clearBackupInfo the bar must show full, 160 × 12 = 1920 pixels. After 110 more
        // frames it must be gone.
        run("frames 70");
        assertEquals(160 * 12, greenPixels(), "the full bar under \"Done\"");
        run("frames 110");
        assertEquals(0, greenPixels(), "hidden 5 s after the end");
    }

    @Test
    void quitIsOffInTheGameMenuWhileABackupRuns() throws Exception {
        Thread.sleep(3100); // past the toast throttle of the other tests
        CountDownLatch backup = hold("Zeta");
        run("frames 1", "play B");
        // While any backup is in progress, the game menu's quit button is inactive.
        assertTrue(run("menu").contains("[Game] Quit button active: false"));
        // Two quit attempts while Zeta is held must give one toast and must not leave the world.
        String log = run("quit", "quit");
        assertTrue(log.contains("[Toast] Backup in progress: Wait for the backup to finish before quitting."), log);
        // Splitting on "[Toast]" gives one more piece than there are matches, so subtracting one
        // counts the toasts.
        assertEquals(1, log.split("\\[Toast]").length - 1, "once per backup");
        assertFalse(log.contains("Left the world"), log);

        backup.countDown();
        untilBackupsEnd();
        // The button is read from the open menu screen. Its field_22763 must be true again once
        // the hold is released and the backups end.
        Object quitButton = screen().getClass().getMethod("quitButton").invoke(screen());
        assertTrue(quitButton.getClass().getField("field_22763").getBoolean(quitButton), "active again after a tick");
        // Now quitting leaves the world, which starts B's own backup. It is waited out next so
        // that later tests find none running.
        assertTrue(run("quit").contains("[Game] Left the world"));
        untilBackupsEnd();
    }

    @Test
    void closingTheWindowWhileABackupRunsWaitsForItWithAToast() throws Exception {
        Thread.sleep(3100);
        CountDownLatch backup = hold("Eta");
        // Frames on their own must not toast; only a close request does.
        assertFalse(run("frames 3").contains("[Toast]"), "no toast without a close request");
        // close asks the window to close, but the client must keep running while Eta's backup is
        // held.
        String log = run("close", "frames 3");
        assertTrue(log.contains("[Toast] Backup in progress"), log);
        Field running = client().getClass().getField("running");
        assertTrue(running.getBoolean(client()), "still open while the backup runs");
        backup.countDown();
        untilBackupsEnd();
        // Once the backup ends, the pending close goes through and running becomes false.
        assertFalse(running.getBoolean(client()), "closed once it ends");
        // Reopens the client and clears the window's close request, so the shared game keeps
        // working for the tests that follow.
        running.setBoolean(client(), true);
        Object window = client().getClass().getMethod("method_22683").invoke(client());
        window.getClass().getField("closeRequested").setBoolean(window, false);
        run("frames 2");
    }

    @Test
    void aWorldThatIsBeingBackedUpCantBeOpened() throws Exception {
        Thread.sleep(3100);
        // Alpha is the level name of folder A, so holding it blocks opening A, while B can still
        // be opened.
        CountDownLatch backup = hold("Alpha");
        String log = run("play A");
        assertTrue(log.contains("[Toast] World is being backed up: This world can be opened once its backup ends.\n[Game] World not opened: A"), log);
        assertTrue(run("play B").contains("[Game] Playing world B"));
        backup.countDown();
        untilBackupsEnd();
        // Leaves B and waits for B's exit backup; after that A must open, because its hold has
        // ended.
        toTitleScreen();
        assertTrue(run("play A").contains("[Game] Playing world A"));
        toTitleScreen();
    }

    @Test
    void theSettingsScreenAddsAndRemovesBackupFolders() throws Exception {
        // configList returns the config's own list, so clearing it empties the game's setting, and
        // the asserts below see the picker's changes.
        List<String> folders = configList();
        folders.clear();
        // The test writes the dialog's answer into the file that PICK_FILE names: the chosen path,
        // or later an empty file, which the assert message treats as a cancel.
        Path pick = Path.of(System.getenv("PICK_FILE"));
        Path chosen = Files.createDirectories(gameDir.resolve("chosen"));
        Files.writeString(pick, chosen + "\n");
        // The asserts that follow show that a click at (410, 40) opens the folder dialog and adds
        // its answer. frames 1 first lets the settings screen draw.
        run("config", "frames 1", "click 410 40");
        // The dialog runs on its own thread, and its answer is taken on the frame after that
        // thread ends.
        untilPickerCloses();
        assertEquals(List.of(chosen.toString()), folders);
        // Adding a folder also saves the config, so the path must be in archive.json.
        assertTrue(Files.readString(gameDir.resolve("config/archive.json")).contains(chosen.toString()));

        // Picking the same folder again must not add it a second time.
        run("click 410 40");
        untilPickerCloses();
        Files.writeString(pick, "");
        run("click 410 40");
        untilPickerCloses();
        assertEquals(List.of(chosen.toString()), folders, "the same folder again, then a cancel, add nothing");

        // The asserts show that a click at (410, 65) removes the listed folder, and that the save
        // then writes an empty list.
        run("click 410 65", "frames 1");
        assertEquals(List.of(), folders);
        assertTrue(Files.readString(gameDir.resolve("config/archive.json")).contains("\"backupDirectories\": []"));
        toTitleScreen();
    }

    @Test
    void namesTheBackupAfterTheWorldWithFallbacks() throws Exception {
        // A separate run dir keeps these backups apart from gameDir's.
        Path runDir = Files.createTempDirectory("archive-names");
        // The level name " A:B? " is trimmed to "A:B?", and ':' and '?' become '_', which gives
        // A_B_.
        world(runDir.resolve("saves/S"), " A:B? ");
        // stopServer backs up a world without opening it in the client.
        stopServer(runDir, runDir.resolve("saves/S"));
        untilBackupsEnd();
        // S loses its level.dat, which leaves First as the only save under saves/ with one. The
        // blank-named world below then falls back to First.
        Files.delete(runDir.resolve("saves/S/level.dat"));
        world(runDir.resolve("saves/First"), "");
        // This world lies outside saves/, and its blank LevelName forces the fallback.
        world(runDir.resolve("other/Unnamed"), "");
        stopServer(runDir, runDir.resolve("other/Unnamed"));
        untilBackupsEnd();
        assertTrue(Files.isDirectory(runDir.resolve("backups/A_B_")), "level name, trimmed and made a safe file name");
        assertTrue(Files.isDirectory(runDir.resolve("backups/First")), "a blank name: the save under saves/ with a level.dat");

        // This run dir has no level.dat anywhere, so the name falls back to the world folder,
        // NoDat.
        Path bare = Files.createTempDirectory("archive-bare");
        Files.createDirectories(bare.resolve("w/NoDat"));
        stopServer(bare, bare.resolve("w/NoDat"));
        untilBackupsEnd();
        assertTrue(Files.isDirectory(bare.resolve("backups/NoDat")), "no level.dat anywhere: the world folder's name");
    }

    @Test
    void backsUpIntoEveryConfiguredFolderOnce() throws Exception {
        // An absolute target outside the game dir.
        Path absolute = Files.createTempDirectory("archive-target");
        List<String> folders = configList();
        folders.clear();
        // blocked is a file, so no backup folder can be created under it.
        Files.writeString(gameDir.resolve("blocked"), "a file, not a folder");
        // The five entries name three folders: mirror twice, the absolute path, and the same
        // absolute path spelled through "..". Each real folder must get exactly one zip, and
        // blocked must fail.
        folders.addAll(List.of("mirror", absolute.toString(), "blocked", "mirror", absolute + "/../" + absolute.getFileName()));
        run("play T", "menu", "quit");
        String log = untilBackupsEnd();
        // Because one target fails, no completion toast may be shown.
        assertFalse(log.contains("[Toast] Backup complete"), "a target that can't be written: " + log);
        folders.clear();
        // With the list empty, the backup goes to backupDirectory, set here to single; it is set
        // back to backups afterwards for the other tests.
        config().getClass().getField("backupDirectory").set(config(), "single");
        run("play T", "menu", "quit");
        untilBackupsEnd();
        config().getClass().getField("backupDirectory").set(config(), "backups");

        for (Path target : List.of(gameDir.resolve("mirror"), absolute)) {
            assertEquals(List.of("Theta-" + TODAY + "-(#1).zip"), zips(target.resolve("Theta")));
        }
        assertEquals(List.of("Theta-" + TODAY + "-(#1).zip"), zips(gameDir.resolve("single/Theta")));
        // Both runs, the one with the list and the fallback one, also wrote to backups, so it
        // holds two zips.
        assertEquals(2, zips(gameDir.resolve("backups/Theta")).size(), "<gameDir>/backups always");
    }

    /**
     * Builds a minimal save: an empty folder, one 4096-byte zeroed region file, and a GZIP
     * level.dat whose Data compound holds only LevelName. ArchiveRulesTest reuses it.
     */
    static void world(Path folder, String levelName) throws Exception {
        Files.createDirectories(folder.resolve("empty"));
        Files.createDirectories(folder.resolve("region"));
        Files.write(folder.resolve("region/r.0.0.mca"), new byte[4096]);
        CompoundBinaryTag data = CompoundBinaryTag.builder().putString("LevelName", levelName).build();
        BinaryTagIO.writer().write(CompoundBinaryTag.builder().put("Data", data).build(),
                folder.resolve("level.dat"), BinaryTagIO.Compression.GZIP);
    }

    /**
     * Copies every byte written to System.out into a buffer while still passing it to the console.
     * The original stream is put back even when the step throws.
     */
    static String capture(Step step) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                original.write(b);
            }
        }, true));
        try {
            step.run();
        } finally {
            System.setOut(original);
        }
        // Line separators become \n, so asserts that contain \n hold on any platform.
        return out.toString().replace(System.lineSeparator(), "\n");
    }

    /**
     * Main.action is looked up through the game's loader. Each string is one action, run in order,
     * and the result is everything they printed.
     */
    private static String run(String... actions) throws Exception {
        Method action = game.loadClass("net.minecraft.client.main.Main").getMethod("action", String.class);
        return capture(() -> {
            for (String line : actions) {
                action.invoke(null, line);
            }
        });
    }

    /**
     * Runs one frame at a time while the manager reports a backup in progress, for at most 400
     * frames. It then runs two more frames so that output printed after a backup ends, such as the
     * toast and the sound, is captured. It returns the whole log and does not fail if backups are
     * still running.
     */
    private static String untilBackupsEnd() throws Exception {
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < 400 && (boolean) manager().getMethod("hasInProgressBackups").invoke(null); i++) {
            log.append(run("frames 1"));
        }
        return log.append(run("frames 2")).toString();
    }

    /** Waits for the folder dialog, then runs the frame that takes its answer. */
    private static void untilPickerCloses() throws Exception {
        // The picker is found only by its thread name.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("archive-folder-picker"))) {
            Thread.sleep(20);
        }
        run("frames 1");
    }

    private static void toTitleScreen() throws Exception {
        // If a world is open (server is set), it is left, and the backup that leaving starts is
        // waited out.
        if (client().getClass().getField("server").get(client()) != null) {
            run("menu", "quit");
            untilBackupsEnd();
        }
        // The (Object) cast passes one null argument to setScreen; a null without the cast would
        // be taken as the varargs array itself.
        client().getClass().getMethod("setScreen", game.loadClass("net.minecraft.class_437")).invoke(client(), (Object) null);
    }

    /** Holds a backup of this world name in progress until the latch is released. */
    private static CountDownLatch hold(String worldName) throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Runnable backup = () -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the task then ends as if it had been released.
                Thread.currentThread().interrupt();
            }
        };
        // Invoked through the game's loader, so the manager the game uses is the one that sees the
        // held world.
        manager().getMethod("startBackup", String.class, Runnable.class).invoke(null, worldName, backup);
        return release;
    }

    private static void stopServer(Path runDir, Path worldDir) throws Exception {
        // Builds a server for any run dir and world dir and stops it, so a world outside gameDir
        // is backed up without the client.
        Object server = game.loadClass("net.minecraft.server.MinecraftServer")
                .getConstructor(File.class, Path.class).newInstance(runDir.toFile(), worldDir);
        server.getClass().getMethod("stop").invoke(server);
    }

    private static int greenPixels() throws Exception {
        // The screenshot action fills the client's frame field, which is read back here.
        run("screenshot " + gameDir.resolve("frame.png"));
        BufferedImage frame = (BufferedImage) client().getClass().getField("frame").get(client());
        int green = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                // The mask drops alpha, and only pixels that are exactly 0x66CC66 count as bar.
                green += (frame.getRGB(x, y) & 0xFFFFFF) == 0x66CC66 ? 1 : 0;
            }
        }
        return green;
    }

    private static List<String> zips(Path folder) throws Exception {
        try (var files = Files.list(folder)) {
            // Sorting the names makes list comparisons independent of directory listing order.
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    private static Class<?> manager() throws Exception {
        return game.loadClass("com.example.archive.ArchiveBackupTaskManager");
    }

    private static Object client() throws Exception {
        // method_1551 is invoked as a static method on class_310, and its result is used as the
        // running client.
        return game.loadClass("net.minecraft.class_310").getMethod("method_1551").invoke(null);
    }

    private static Object screen() throws Exception {
        return client().getClass().getField("currentScreen").get(client());
    }

    private static Object config() throws Exception {
        return game.loadClass("com.example.archive.fabric.ArchiveConfig").getMethod("getInstance").invoke(null);
    }

    @SuppressWarnings("unchecked")
    private static List<String> configList() throws Exception {
        return (List<String>) config().getClass().getField("backupDirectories").get(config());
    }
}
