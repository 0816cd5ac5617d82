// Stand-in for Minecraft's ClientPlayerEntity: a played sound is printed as its id.
package net.minecraft;

public class class_746 {
    /** Plays a sound at the player. */
    public void method_5783(class_3414 sound, float volume, float pitch) {
        System.out.println("[Sound] " + sound.method_14833());
    }
}
