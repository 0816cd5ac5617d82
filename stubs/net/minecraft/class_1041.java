// Stand-in for Minecraft's Window: a fixed scaled size and a close request.
package net.minecraft;

public class class_1041 {
    public volatile boolean closeRequested;

    /** The scaled width. */
    public int method_4486() {
        return 480;
    }

    /** The scaled height. */
    public int method_4502() {
        return 270;
    }

    public boolean shouldClose() {
        return closeRequested;
    }
}
