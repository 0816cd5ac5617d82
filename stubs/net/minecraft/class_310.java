// Stand-in for Minecraft's MinecraftClient: the client's state, its task queue and one frame of its
// loop. Frames paint into an image (no renderer); the title screen shows when no world is open.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.MinecraftServer;

public class class_310 {
    private static class_310 instance;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_374 toastManager = new class_374();
    private final class_1144 soundManager = new class_1144();
    private final class_1041 window = new class_1041();
    /** The text renderer. */
    public final class_327 field_1772 = new class_327();
    /** The player while a world is open, else null. */
    public class_746 field_1724;
    public final File runDirectory;
    public class_437 currentScreen;
    public MinecraftServer server;
    public BufferedImage frame;
    public boolean running = true;

    public class_310(File runDirectory) {
        this.runDirectory = runDirectory;
        instance = this;
        setScreen(null);
    }

    /** The client, or null before it starts. */
    public static class_310 method_1551() {
        return instance;
    }

    /** Runs the task on the client thread, in the next frame. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The toast manager. */
    public class_374 method_1566() {
        return toastManager;
    }

    /** The sound manager. */
    public class_1144 method_1483() {
        return soundManager;
    }

    /** The window. */
    public class_1041 method_22683() {
        return window;
    }

    public void setScreen(class_437 screen) {
        currentScreen = screen == null && server == null ? new class_442() : screen;
        if (currentScreen != null) {
            currentScreen.init(this);
        }
    }

    /** One frame: client tasks, the window's close check, then tick and render of the screen. */
    public void frame() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        if (window.shouldClose()) {
            disconnect();
            running = false;
        }
        if (currentScreen != null) {
            currentScreen.tick();
        }
        render();
    }

    public void render() {
        frame = new BufferedImage(window.method_4486(), window.method_4502(), BufferedImage.TYPE_INT_ARGB);
        class_332 context = new class_332(frame);
        context.method_25294(0, 0, frame.getWidth(), frame.getHeight(), 0xFF202020);
        if (currentScreen != null) {
            currentScreen.render(context, 0, 0, 0f);
        }
    }

    public void startWorld(String folder) {
        server = new MinecraftServer(runDirectory, runDirectory.toPath().resolve("saves").resolve(folder));
        field_1724 = new class_746();
        setScreen(null);
        System.out.println("[Game] Playing world " + folder);
    }

    /** Leaves the world: its server stops, and the title screen shows. */
    public void disconnect() {
        if (server != null) {
            server.stop();
            System.out.println("[Game] Left the world");
        }
        server = null;
        field_1724 = null;
        setScreen(null);
    }
}
