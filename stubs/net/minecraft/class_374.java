// Stand-in for Minecraft's ToastManager: a toast is printed as one line, no renderer.
package net.minecraft;

public class class_374 {
    void add(String toast) {
        System.out.println("[Toast] " + toast);
    }
}
