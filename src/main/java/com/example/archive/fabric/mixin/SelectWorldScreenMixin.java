/*
 * Cancels worldSelected in class_526 and shows the still-backing-up toast when the entry currently
 * chosen in field_3218 is one that ArchiveBackupTaskManager reports as backing up. Otherwise the
 * original handler runs as usual.
 */
package com.example.archive.fabric.mixin;

import com.example.archive.ArchiveBackupTaskManager;
import com.example.archive.fabric.ArchiveToastHelper;

import net.minecraft.class_310;
import net.minecraft.class_526;
import net.minecraft.class_528;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_526.class)
public abstract class SelectWorldScreenMixin {
    @Shadow
    private class_528 field_3218;

    @Inject(method = "worldSelected", at = @At("HEAD"), cancellable = true)
    private void archive$onWorldSelected(CallbackInfo ci) {
        if (isBackingUpSelectedWorld()) {
            ci.cancel();
            ArchiveToastHelper.showWorldStillBackingUpToast(class_310.method_1551());
        }
    }

    private boolean isBackingUpSelectedWorld() {
        // Any Throwable from the lookup counts as not backing up, so a failure here lets the
        // selection go ahead.
        try {
            if (field_3218 == null) {
                return false;
            }
            // method_20159 gives an Optional entry, and its method_35740 value goes to
            // isBackingUp. An empty selection maps to false.
            return field_3218.method_20159().map(class_528.class_4272::method_35740)
                    .map(ArchiveBackupTaskManager::isBackingUp).orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
