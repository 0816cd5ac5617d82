// Stand-in for Minecraft's DrawContext: paints into an image with AWT instead of a renderer.
package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class class_332 {
    private final Graphics2D graphics;

    public class_332(BufferedImage image) {
        this.graphics = image.createGraphics();
    }

    /** Fills x1..x2, y1..y2 with an ARGB color. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Draws text with its top left at x, y in an RGB color. */
    public void method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        graphics.setFont(renderer.font);
        if (shadow) {
            graphics.setColor(Color.DARK_GRAY);
            graphics.drawString(text.getString(), x + 1, y + 1 + renderer.metrics.getAscent());
        }
        graphics.setColor(new Color(color));
        graphics.drawString(text.getString(), x, y + renderer.metrics.getAscent());
    }
}
