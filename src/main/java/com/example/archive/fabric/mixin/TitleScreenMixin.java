/*
 * Hooks the end of class_442's render, so after the screen has drawn, ProgressOverlay is first
 * advanced with tick and then drawn into the same class_332 context. This happens once per
 * rendered frame.
 */
package com.example.archive.fabric.mixin;

import com.example.archive.fabric.ProgressOverlay;

import net.minecraft.class_332;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_442.class)
public abstract class TitleScreenMixin {
    @Inject(method = "render", at = @At("TAIL"))
    private void archive$onRender(class_332 context, int mouseX, int mouseY, float tickDelta, CallbackInfo ci) {
        ProgressOverlay.tick();
        ProgressOverlay.render(context);
    }
}
