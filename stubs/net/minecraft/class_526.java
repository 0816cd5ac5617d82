// Stand-in for Minecraft's SelectWorldScreen: the world list and its "Play Selected World" button.
package net.minecraft;

public class class_526 extends class_437 {
    private class_528 field_3218;
    private class_4185 selectButton;

    @Override
    protected void method_25426() {
        selectButton = class_4185.method_46430(class_2561.method_43470("Play Selected World"),
                button -> field_3218.method_20159().ifPresent(entry -> client.startWorld(entry.folder)))
                .method_46434(width / 2 - 154, height - 52, 150, 20).method_46431();
        selectButton.field_22763 = false;
        buttons.add(selectButton);
        field_3218 = new class_528(this, client.runDirectory.toPath().resolve("saves"));
    }

    /** Enables playing the selected world. */
    public void worldSelected(boolean active) {
        selectButton.field_22763 = active;
    }

    /** Selects the world in this save folder and presses "Play Selected World". */
    public void play(String folder) {
        field_3218.setSelected(field_3218.entry(folder));
        if (selectButton.field_22763) {
            selectButton.method_25306();
        } else {
            System.out.println("[Game] World not opened: " + folder);
        }
    }
}
