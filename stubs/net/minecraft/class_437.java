// Stand-in for Minecraft's Screen: buttons that are rendered and take mouse clicks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 implements class_364 {
    protected final List<class_4185> buttons = new ArrayList<>();
    protected class_310 client;
    protected int width;
    protected int height;

    public void init(class_310 client) {
        this.client = client;
        this.width = client.method_22683().method_4486();
        this.height = client.method_22683().method_4502();
        buttons.clear();
        method_25426();
    }

    /** Adds the screen's widgets. */
    protected void method_25426() {
    }

    public void tick() {
    }

    public void render(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4185 button : buttons) {
            button.method_25394(context, mouseX, mouseY, delta);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_4185 widget : buttons) {
            if (widget.method_25402(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }
}
