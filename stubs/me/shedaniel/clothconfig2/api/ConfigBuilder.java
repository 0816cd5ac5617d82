// Stand-in for Cloth Config's ConfigBuilder: builds a screen that lays out, renders and routes
// mouse clicks and releases to its categories' entries, one below the other.
package me.shedaniel.clothconfig2.api;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class ConfigBuilder {
    private final Map<String, ConfigCategory> categories = new LinkedHashMap<>();
    private class_2561 title = class_2561.method_43470("");

    public static ConfigBuilder create() {
        return new ConfigBuilder();
    }

    /**
     * The parent is ignored here, unlike Cloth Config, whose screen returns to it when it closes.
     */
    public ConfigBuilder setParentScreen(class_437 parent) {
        return this;
    }

    public ConfigBuilder setTitle(class_2561 title) {
        this.title = title;
        return this;
    }

    public ConfigCategory getOrCreateCategory(class_2561 name) {
        return categories.computeIfAbsent(name.getString(), key -> new ConfigCategory());
    }

    /**
     * This stub's screen has no save button and never calls the entries' save(), which Cloth
     * Config's screen does on saving.
     */
    public class_437 build() {
        return new class_437() {
            @Override
            public void render(class_332 context, int mouseX, int mouseY, float delta) {
                context.method_51439(client.field_1772, title, 20, 8, 0xFFFFFF, true);
                int y = 30;
                for (ConfigCategory category : categories.values()) {
                    for (int i = 0; i < category.entries.size(); i++) {
                        AbstractConfigListEntry<?> entry = category.entries.get(i);
                        entry.render(context, i, y, 20, width - 40, entry.getItemHeight(), mouseX, mouseY, false, delta);
                        y += entry.getItemHeight();
                    }
                }
            }

            @Override
            public boolean method_25402(double mouseX, double mouseY, int button) {
                return categories.values().stream().flatMap(category -> category.entries.stream())
                        .anyMatch(entry -> entry.method_25402(mouseX, mouseY, button));
            }

            @Override
            public boolean method_25406(double mouseX, double mouseY, int button) {
                return categories.values().stream().flatMap(category -> category.entries.stream())
                        .anyMatch(entry -> entry.method_25406(mouseX, mouseY, button));
            }
        };
    }
}
