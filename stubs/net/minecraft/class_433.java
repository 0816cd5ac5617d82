// Stand-in for Minecraft's GameMenuScreen: "Back to Game" and the quit button, which disconnects.
package net.minecraft;

public class class_433 extends class_437 {
    private class_4185 field_40792;

    @Override
    protected void method_25426() {
        initWidgets();
    }

    private void initWidgets() {
        buttons.add(class_4185.method_46430(class_2561.method_43470("Back to Game"), this::method_19845)
                .method_46434(width / 2 - 102, 60, 204, 20).method_46431());
        field_40792 = class_4185.method_46430(class_2561.method_43470("Save and Quit to Title"), this::method_19836)
                .method_46434(width / 2 - 102, 84, 204, 20).method_46431();
        buttons.add(field_40792);
    }

    @Override
    public void tick() {
    }

    /** The quit button, for the stand-in game's actions. */
    public class_4185 quitButton() {
        return field_40792;
    }

    private void disconnect() {
        client.disconnect();
    }

    /** The other buttons' press handler. */
    private void method_19845(class_4185 button) {
        client.setScreen(null);
    }

    /** The quit button's press handler. */
    private void method_19836(class_4185 button) {
        button.field_22763 = false;
        disconnect();
    }
}
