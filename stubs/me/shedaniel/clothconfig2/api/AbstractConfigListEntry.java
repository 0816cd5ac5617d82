// Stand-in for Cloth Config's AbstractConfigListEntry: one entry of a config screen.
package me.shedaniel.clothconfig2.api;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_364;

public abstract class AbstractConfigListEntry<T> implements class_364 {
    /**
     * Both arguments are ignored here; Cloth Config keeps them for the entry.
     */
    public AbstractConfigListEntry(class_2561 fieldName, boolean requiresRestart) {
    }

    public abstract T getValue();

    public abstract void save();

    public abstract int getItemHeight();

    public abstract void render(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                                int mouseX, int mouseY, boolean isHovered, float delta);
}
