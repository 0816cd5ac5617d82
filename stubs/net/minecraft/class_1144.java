// Stand-in for Minecraft's SoundManager: a played sound is printed as its id, no sound device.
package net.minecraft;

public class class_1144 {
    /** Plays a sound. */
    public void method_4873(class_1109 sound) {
        System.out.println("[Sound] " + sound.sound.method_14833());
    }
}
