/*
 * Registers, through Fabric's command callback, a root literal ardamusic with two sub-commands
 * that act only on the player who runs them. skip hands that player to
 * ArdaMusicServerNetworkHandler.sendSkipTrack, and info flips that player's track-info setting
 * through toggleInfo. Each replies with one chat line that is not broadcast to operators, and
 * returns 1 as its success count.
 */
package mc.ardacraft.ardamusic.server.command;

import mc.ardacraft.ardamusic.server.network.ArdaMusicServerNetworkHandler;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

/** {@code /ardamusic skip} and {@code /ardamusic info}, for the player who types them. */
public final class ArdaMusicCommand {
    private ArdaMusicCommand() {
    }

    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                class_2170.method_9247("ardamusic")
                        .then(class_2170.method_9247("skip").executes(context -> {
                            // method_9207 throws a CommandSyntaxException when the source is not a
                            // player, such as the console, so in that case nothing is sent and no
                            // reply is printed.
                            ArdaMusicServerNetworkHandler.sendSkipTrack(context.getSource().method_9207());
                            context.getSource().method_9226(() -> class_2561.method_43470("Skipping the current track."), false);
                            return 1;
                        }))
                        .then(class_2170.method_9247("info").executes(context -> {
                            // toggleInfo returns the player's new state, which the reply reports;
                            // for example, true prints "Track info on.".
                            boolean enabled = ArdaMusicServerNetworkHandler.toggleInfo(context.getSource().method_9207());
                            context.getSource().method_9226(() -> class_2561.method_43470("Track info " + (enabled ? "on" : "off") + "."), false);
                            return 1;
                        }))));
    }
}
