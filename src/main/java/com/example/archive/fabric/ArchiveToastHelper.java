package com.example.archive.fabric;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;

/**
 * Client-side toast notification helper for the archive mod.
 * Displays non-intrusive notifications when backups are suppressed due to world closing
 * or when the current world is being backed up.
 */
public class ArchiveToastHelper {

    /**
     * Every toast uses this type, so all of them share the same display slot.
     */
    private static final class_370.class_9037 TOAST_TYPE = class_370.class_9037.field_47586;
    /**
     * Minimum gap between throttled toasts: after one shown at t=10000 ms, the next passes only at
     * t >= 13000 ms. The completion toast is not throttled.
     */
    private static final long TOAST_THROTTLE_MS = 3000L;
    /**
     * 0 means no toast yet; the current time is far past 3000 ms, so the first check always
     * passes.
     */
    private static long lastToastTimestamp = 0L;
    /**
     * Volatile because onBackupStart and onBackupEnd clear it without taking the class lock.
     */
    private static volatile boolean closeSuppressedToastShown = false;

    /**
     * Show a toast indicating that the backup was suppressed because the world is closing.
     * Only shown once until the flag is reset by a backup start or end.
     */
    public static synchronized void showCloseSuppressedToast(class_310 client) {
        if (client == null || client.method_1566() == null) {
            return;
        }

        // Checked before the throttle so a repeat call returns without using up the throttle
        // window.
        if (closeSuppressedToastShown) {
            return;
        }

        if (!shouldDisplayToast()) {
            return;
        }

        class_2561 title = class_2561.method_43471("archive.toast.backup_closing.title");
        class_2561 description = class_2561.method_43471("archive.toast.backup_closing.text");

        // Use System Toast for non-intrusive notification
        class_370.method_27024(client.method_1566(), TOAST_TYPE, title, description);
        // Set only once the toast is actually added; a throttled call leaves it false so a later
        // call can still show it.
        closeSuppressedToastShown = true;
    }

    /**
     * Show a toast indicating that the current world is being backed up.
     */
    public static void showWorldStillBackingUpToast(class_310 client) {
        if (client == null || client.method_1566() == null) {
            return;
        }

        // No once-only flag here, so repeated calls show this toast at most once every 3 s.
        if (!shouldDisplayToast()) {
            return;
        }

        class_2561 title = class_2561.method_43471("archive.toast.backup_world.title");
        class_2561 description = class_2561.method_43471("archive.toast.backup_world.text");

        // Use System Toast for non-intrusive notification
        class_370.method_27024(client.method_1566(), TOAST_TYPE, title, description);
    }


    /**
     * Show a toast indicating that a backup has completed.
     */
    public static void showBackupCompleteToast(class_310 client) {
        if (client == null || client.method_1566() == null) {
            return;
        }

        class_2561 title = class_2561.method_43471("archive.toast.backup_complete.title");
        class_2561 description = class_2561.method_43471("archive.toast.backup_complete.text");

        // Use System Toast for non-intrusive notification
        class_370.method_27024(client.method_1566(), TOAST_TYPE, title, description);

        // Try to play the mod's custom backup_complete sound event
        try {
            // Lookup the SoundEvent from the registry using Identifier(namespace, path)
            var id = new net.minecraft.class_2960("archive", "backup_complete");
            // A null result selects the XP fallback below; an exception from the lookup goes to
            // the catch block.
            net.minecraft.class_3414 evt = net.minecraft.class_7923.field_41172.method_10223(id);
            System.out.println("[Archive] backup_complete SoundEvent resolved: " + (evt != null));

            if (evt != null) {
                // When a player exists (likely in-world) play a player-centered sound so it behaves like other player sounds
                if (client.field_1724 != null) {
                    client.field_1724.method_5783(evt, 1.0f, 1.0f);
                    System.out.println("[Archive] Played custom backup_complete sound via player.playSound()");
                } else {
                    client.method_1483().method_4873(
                        net.minecraft.class_1109.method_4757(
                            evt,
                            1.0f,
                            1.0f
                        )
                    );
                    System.out.println("[Archive] Played custom backup_complete sound via sound manager (no player present)");
                }
            } else {
                System.out.println("[Archive] backup_complete SoundEvent not found in registry; falling back to XP sound");
                // fallback to vanilla XP pickup sound if custom sound not available
                if (client.field_1724 != null) {
                    client.field_1724.method_5783(net.minecraft.class_3417.field_14627, 1.0f, 1.0f);
                } else {
                    client.method_1483().method_4873(
                        net.minecraft.class_1109.method_4757(
                            net.minecraft.class_3417.field_14627,
                            1.0f,
                            1.0f
                        )
                    );
                }
            }
        } catch (Throwable t) {
            // If anything goes wrong, fall back to vanilla sound
            System.err.println("[Archive] Failed to play custom sound: " + t);
            // This fallback runs outside any try, so an exception here reaches the caller after
            // the toast has already been added.
            if (client.field_1724 != null) {
                client.field_1724.method_5783(net.minecraft.class_3417.field_14627, 1.0f, 1.0f);
            } else {
                client.method_1483().method_4873(
                    net.minecraft.class_1109.method_4757(
                        net.minecraft.class_3417.field_14627,
                        1.0f,
                        1.0f
                    )
                );
            }
        }
    }

    /**
     * Called when a backup starts. Resets the close-suppressed toast flag.
     */
    public static void onBackupStart(class_310 client) {
        // Clearing the flag lets the next close suppression show its toast again, once per backup
        // cycle.
        closeSuppressedToastShown = false;
    }

    /**
     * Called when a backup ends. Resets the close-suppressed toast flag.
     */
    public static void onBackupEnd(class_310 client) {
        closeSuppressedToastShown = false;
    }

    /**
     * Throttle toast notifications to avoid spamming the user.
     */
    private static synchronized boolean shouldDisplayToast() {
        long now = System.currentTimeMillis();
        if (now - lastToastTimestamp < TOAST_THROTTLE_MS) {
            return false;
        }
        lastToastTimestamp = now;
        return true;
    }
}
