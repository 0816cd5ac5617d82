// Stand-in for Minecraft's client main: runs the stand-in game, one action per line from standard
// input, in place of playing: play <folder>, menu, quit, frames <n>, screenshot <file.png>, close,
// config, click <x> <y>.
package net.minecraft.client.main;

import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_433;
import net.minecraft.class_526;

public class Main {
    /**
     * The arguments are ignored in this stub, unlike Minecraft's own client main, which parses its
     * launch options, such as the game directory, from them.
     */
    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; client().running && (line = in.readLine()) != null; ) {
            try {
                action(line);
            } catch (Exception e) {
                System.out.println("[Game] " + line + " failed: " + e);
            }
        }
    }

    private static class_310 client() {
        class_310 client = class_310.method_1551();
        return client != null ? client : new class_310(FabricLoader.getInstance().getGameDir().toFile());
    }

    public static void action(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        class_310 client = client();
        switch (words[0]) {
            case "play" -> {
                class_526 screen = new class_526();
                client.setScreen(screen);
                screen.play(words[1]);
            }
            case "menu" -> {
                client.setScreen(new class_433());
                System.out.println("[Game] Quit button active: " + ((class_433) client.currentScreen).quitButton().field_22763);
            }
            case "quit" -> ((class_433) client.currentScreen).quitButton().method_25306();
            case "frames" -> {
                for (int i = Integer.parseInt(words[1]); i > 0 && client.running; i--) {
                    client.frame();
                    Thread.sleep(50);
                }
            }
            case "screenshot" -> {
                client.render();
                ImageIO.write(client.frame, "png", new File(words[1]));
            }
            case "close" -> client.method_22683().closeRequested = true;
            case "config" -> {
                for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
                    client.setScreen(api.getModConfigScreenFactory().create(client.currentScreen));
                }
            }
            case "click" -> {
                double x = Double.parseDouble(words[1]);
                double y = Double.parseDouble(words[2]);
                client.currentScreen.method_25402(x, y, 0);
                client.currentScreen.method_25406(x, y, 0);
            }
            case "" -> {
            }
            default -> System.out.println("[Game] Unknown action: " + line);
        }
    }
}
