// Stand-in for Minecraft's NbtCompound, over adventure-nbt's compound tag.
package net.minecraft;

import net.kyori.adventure.nbt.CompoundBinaryTag;

public class class_2487 {
    private final CompoundBinaryTag tag;

    class_2487(CompoundBinaryTag tag) {
        this.tag = tag;
    }

    /** The compound under key, empty when missing. */
    public class_2487 method_10562(String key) {
        return new class_2487(tag.getCompound(key));
    }

    /** The string under key, "" when missing. */
    public String method_10558(String key) {
        return tag.getString(key);
    }
}
