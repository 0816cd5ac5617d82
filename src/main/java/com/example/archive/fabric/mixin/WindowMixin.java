package com.example.archive.fabric.mixin;

import com.example.archive.ArchiveBackupTaskManager;
import com.example.archive.fabric.ArchiveToastHelper;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1041.class)
public abstract class WindowMixin {
    /**
     * A close request is held off, with the toast, while any backup is in progress, so the window
     * closes once backups finish.
     */
    @Inject(method = "shouldClose", at = @At("RETURN"), cancellable = true)
    private void archive$onWindowShouldClose(CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ() && ArchiveBackupTaskManager.hasInProgressBackups()) {
            cir.setReturnValue(false);
            ArchiveToastHelper.showCloseSuppressedToast(class_310.method_1551());
        }
    }
}
