// Stand-in for Minecraft's SoundEvents.
package net.minecraft;

public final class class_3417 {
    /** The experience orb pickup sound. */
    public static final class_3414 field_14627 = register("entity.experience_orb.pickup");

    private static class_3414 register(String path) {
        class_2960 id = new class_2960("minecraft", path);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }
}
