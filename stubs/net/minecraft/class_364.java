// Stand-in for Minecraft's Element: takes mouse clicks and releases.
package net.minecraft;

public interface class_364 {
    /** Mouse clicked; true when taken. */
    default boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    /** Mouse released; true when taken. */
    default boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }
}
