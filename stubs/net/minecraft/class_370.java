// Stand-in for Minecraft's SystemToast and its type.
package net.minecraft;

public class class_370 {
    /** Adds a toast of the given type. */
    public static void method_27024(class_374 manager, class_9037 type, class_2561 title, class_2561 description) {
        manager.add(title.getString() + ": " + description.getString());
    }

    public static final class class_9037 {
        public static final class_9037 field_47586 = new class_9037();
    }
}
