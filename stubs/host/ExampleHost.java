package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.server.ServerRegionManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3264;
import net.minecraft.class_5321;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

/** Example host: calls fabric.mod.json's entrypoints, then runs typed lines as the game would (see README). */
public final class ExampleHost {
    private static MinecraftServer server;

    public static void main(String[] args) throws Exception {
        System.setProperty("fabric.gameDir", args.length > 0 ? args[0] : "run");
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            System.out.println("> " + line.trim());
            run(line.trim());
        }
        System.exit(0);
    }

    public static void start() throws Exception {
        JsonObject entrypoints;
        try (Reader reader = new InputStreamReader(ExampleHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        ((ModInitializer) entrypoint(entrypoints, "main")).onInitialize();
        ((ClientModInitializer) entrypoint(entrypoints, "client")).onInitializeClient();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(class_310.method_1551());
        server = new MinecraftServer();
    }

    public static void run(String line) throws InterruptedException {
        String[] w = line.split("\\s+");
        class_310 client = class_310.method_1551();
        switch (w[0]) {
            case "region" -> ServerRegionManager.getInstance().addRegion(new Region(w[1], w.length > 7 ? line.split("\\s+", 8)[7] : w[1],
                    w[2].equals("-") ? null : w[2], Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]), Double.parseDouble(w[6])));
            case "join" -> join(line.endsWith(" op"));
            case "move" -> {
                client.field_1724.x = Double.parseDouble(w[1]);
                client.field_1724.z = Double.parseDouble(w[2]);
            }
            case "tick" -> tick(Integer.parseInt(w[1]));
            case "reload" -> ResourceManagerHelper.get(class_3264.field_14188).reload();
            // Leaving fires no disconnect event, unlike the game; it only clears the player list
            // and the client's world and player.
            case "leave" -> {
                server.method_3760().method_14571().clear();
                ServerPlayNetworking.player = null;
                client.field_1687 = null;
                client.field_1724 = null;
            }
            default -> {
                if (line.startsWith("/")) {
                    server.runCommand(ServerPlayNetworking.player, line.substring(1));
                }
            }
        }
    }

    public static void join(boolean op) {
        class_310 client = class_310.method_1551();
        class_3222 player = new class_3222(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), op ? 4 : 0);
        server.method_3760().method_14571().add(player);
        ServerPlayNetworking.server = server;
        ServerPlayNetworking.player = player;
        client.field_1687 = new class_638(new class_5321<>(new class_2960("minecraft", "overworld")));
        client.field_1724 = new class_746();
        // Both JOIN events get null where Fabric passes a packet sender.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player), null, server);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_634(), null, client);
    }

    public static void tick(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(class_310.method_1551());
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(class_310.method_1551());
            Thread.sleep(50);
        }
    }

    private static Object entrypoint(JsonObject entrypoints, String name) throws Exception {
        // Only the first class listed under each key is built and run, and only from a plain
        // string, whereas Fabric Loader runs every listed entrypoint.
        return Class.forName(entrypoints.getAsJsonArray(name).get(0).getAsString()).getDeclaredConstructor().newInstance();
    }
}
