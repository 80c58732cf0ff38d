package me.lucko.fabric.api.permissions.v0;

import net.minecraft.class_3222;

/** Stand-in for fabric-permissions-api with no permissions mod installed: the operator level decides. */
public final class Permissions {
    public static boolean check(class_3222 player, String permission, int defaultRequiredLevel) {
        // This always uses the operator level; the real API first asks any installed permissions
        // provider.
        return player.method_5687(defaultRequiredLevel);
    }
}
