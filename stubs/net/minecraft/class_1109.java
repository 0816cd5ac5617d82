// Stand-in for Minecraft's PositionedSoundInstance.
package net.minecraft;

public class class_1109 {
    final class_3414 sound;

    private class_1109(class_3414 sound) {
        this.sound = sound;
    }

    /** A non-positioned sound instance. */
    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109(sound);
    }
}
