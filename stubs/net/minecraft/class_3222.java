package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's ServerPlayerEntity: a uuid and an operator level. */
public class class_3222 {
    private final UUID uuid;
    private final int opLevel;

    public class_3222(UUID uuid, int opLevel) {
        this.uuid = uuid;
        this.opLevel = opLevel;
    }

    public UUID method_5667() {
        return uuid;
    }

    public boolean method_5687(int level) {
        return opLevel >= level;
    }
}
