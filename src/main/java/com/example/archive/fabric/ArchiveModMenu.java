package com.example.archive.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import me.shedaniel.clothconfig2.api.ConfigBuilder;

import net.minecraft.class_2561;

/**
 * Mod Menu entry: the settings screen holds the backup folder picker, bound to the config's
 * backupDirectories and saving the config on every change.
 */
public class ArchiveModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> {
            ConfigBuilder builder = ConfigBuilder.create()
                    .setParentScreen(parent)
                    .setTitle(class_2561.method_43470("Archive"));
            ArchiveConfig config = ArchiveConfig.getInstance();
            builder.getOrCreateCategory(class_2561.method_43470("Backups"))
                    .addEntry(new MultiDirectoryPickerEntry(
                            class_2561.method_43470("Backup directories"),
                            class_2561.method_43470("Every backup is also written to each of these folders"),
                            config.backupDirectories,
                            config::save));
            return builder.build();
        };
    }
}
