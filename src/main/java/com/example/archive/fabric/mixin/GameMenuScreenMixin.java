/*
 * Mixin into class_433 that keeps the button held in field_40792 from acting while
 * ArchiveBackupTaskManager reports backups in progress. Each tick and at the end of initWidgets it
 * sets that button's field_22763 from the backup state and keeps field_22764 true. Two press
 * handlers cancel a press of that same button and show the close-suppressed toast. Every check
 * calls hasInProgressBackups afresh, so the button returns to its normal state on the first tick
 * after backups finish.
 */
package com.example.archive.fabric.mixin;

import com.example.archive.ArchiveBackupTaskManager;
import com.example.archive.fabric.ArchiveToastHelper;

import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_433;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_433.class)
public abstract class GameMenuScreenMixin {
    @Shadow
    private class_4185 field_40792;

    @Inject(method = "initWidgets", at = @At("TAIL"))
    private void archive$onInitWidgets(CallbackInfo ci) {
        // Here field_22763 is only ever cleared. Setting it back to true is left to the tick hook,
        // and nothing is touched if the button was never assigned.
        if (ArchiveBackupTaskManager.hasInProgressBackups() && field_40792 != null) {
            field_40792.field_22763 = false;
            field_40792.field_22764 = true;
        }
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void archive$onTick(CallbackInfo ci) {
        if (field_40792 == null) {
            return;
        }
        // Runs at the head of every tick. While backups run, field_22763 is false; once they
        // finish, it becomes true again on the next tick.
        boolean inProgress = ArchiveBackupTaskManager.hasInProgressBackups();
        field_40792.field_22763 = !inProgress;
        field_40792.field_22764 = true;
    }

    @Inject(method = "disconnect", at = @At("HEAD"), cancellable = true)
    private void archive$onDisconnect(CallbackInfo ci) {
        if (ArchiveBackupTaskManager.hasInProgressBackups()) {
            ArchiveToastHelper.showCloseSuppressedToast(class_310.method_1551());
        }
    }

    @Inject(method = "method_19845", at = @At("HEAD"), cancellable = true)
    private void archive$onAnyButtonPressed(class_4185 buttonWidget, CallbackInfo ci) {
        // The comparison is by identity, so only the shadowed button is blocked. Presses of any
        // other button reach the original handler.
        if (ArchiveBackupTaskManager.hasInProgressBackups() && buttonWidget == field_40792) {
            ci.cancel();
            ArchiveToastHelper.showCloseSuppressedToast(class_310.method_1551());
        }
    }

    @Inject(method = "method_19836", at = @At("HEAD"), cancellable = true)
    private void archive$onButtonPressed(class_4185 buttonWidget, CallbackInfo ci) {
        if (ArchiveBackupTaskManager.hasInProgressBackups() && buttonWidget == field_40792) {
            ci.cancel();
            ArchiveToastHelper.showCloseSuppressedToast(class_310.method_1551());
        }
    }
}
