// Stand-in for Minecraft's ButtonWidget and its builder.
package net.minecraft;

public class class_4185 implements class_364, class_6379 {
    /** Active: takes clicks. */
    public boolean field_22763 = true;
    /** Visible. */
    public boolean field_22764 = true;
    private final class_2561 message;
    private final class_4241 onPress;
    private int x;
    private int y;
    private int width;
    private int height;

    private class_4185(class_2561 message, class_4241 onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    /** A builder for a button with this message and press action. */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(new class_4185(message, onPress));
    }

    /** Presses the button. */
    public void method_25306() {
        onPress.onPress(this);
    }

    public void method_46421(int x) {
        this.x = x;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public int method_25368() {
        return width;
    }

    public int method_25364() {
        return height;
    }

    /** Renders the button. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) {
            return;
        }
        class_327 renderer = class_310.method_1551().field_1772;
        context.method_25294(x, y, x + width, y + height, field_22763 ? 0xFF6F6F6F : 0xFF3A3A3A);
        context.method_51439(renderer, message, x + (width - renderer.method_1727(message.getString())) / 2,
                y + (height - 9) / 2, field_22763 ? 0xFFFFFF : 0xA0A0A0, true);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (isClickable(mouseX, mouseY)) {
            method_25306();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return isClickable(mouseX, mouseY);
    }

    private boolean isClickable(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static class class_7840 {
        private final class_4185 button;

        private class_7840(class_4185 button) {
            this.button = button;
        }

        /** Sets position and size. */
        public class_7840 method_46434(int x, int y, int width, int height) {
            button.x = x;
            button.y = y;
            button.width = width;
            button.height = height;
            return this;
        }

        /** Builds the button. */
        public class_4185 method_46431() {
            return button;
        }
    }
}
