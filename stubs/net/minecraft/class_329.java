package net.minecraft;

/** Stand-in for Minecraft's InGameHud: prints the action-bar line. */
public class class_329 {
    /**
     * The tinted flag is ignored here, unlike the real HUD.
     */
    public void method_1758(class_2561 message, boolean tinted) {
        System.out.println("[action bar] " + message);
    }
}
