// Stand-in for Minecraft's Selectable (a type only).
package net.minecraft;

public interface class_6379 {
}
