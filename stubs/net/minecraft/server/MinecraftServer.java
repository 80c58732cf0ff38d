package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.class_3324;

/** Stand-in for Minecraft's server: its players and commands; tasks run at once. */
public class MinecraftServer {
    private final class_3324 playerManager = new class_3324();
    private final CommandDispatcher<class_2168> commands = new CommandDispatcher<>();

    public MinecraftServer() {
        CommandRegistrationCallback.EVENT.invoker().register(commands, null, null);
    }

    /**
     * Runs the task at once on the caller's thread; Minecraft queues off-thread tasks for its
     * server thread.
     */
    public void execute(Runnable task) {
        task.run();
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public void runCommand(class_3222 player, String line) {
        try {
            commands.execute(line, new class_2168(player));
        } catch (CommandSyntaxException e) {
            System.out.println("[chat] " + e.getMessage());
        }
    }
}
