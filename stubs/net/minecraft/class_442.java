// Stand-in for Minecraft's TitleScreen.
package net.minecraft;

public class class_442 extends class_437 {
    @Override
    public void render(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_51439(client.field_1772, class_2561.method_43470("Title screen"), width / 2 - 25, 20, 0xFFFFFF, true);
        super.render(context, mouseX, mouseY, delta);
    }
}
