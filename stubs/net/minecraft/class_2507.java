// Stand-in for Minecraft's NbtIo: reads gzip-compressed NBT through adventure-nbt.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

import net.kyori.adventure.nbt.BinaryTagIO;

public final class class_2507 {
    /** Reads a gzip-compressed compound. */
    public static class_2487 method_10629(InputStream stream, class_2505 tracker) throws IOException {
        return new class_2487(BinaryTagIO.reader(tracker.maxBytes).read(stream, BinaryTagIO.Compression.GZIP));
    }
}
