/*
 * Registers the client's receivers for the mod's channels and sends its reports to the server. A
 * config sync carries three JSON strings, read in the order config, credits, volumes. On the
 * client thread they are applied, the config is cached to disk, and both runtimes are told about
 * the config and volume changes. On join the client sends two overlay booleans, and
 * reportTrackStarted sends a track id and a flag when a region track begins.
 */
package mc.ardacraft.ardamusic.client.network;

import io.netty.buffer.Unpooled;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardamusic.client.music.ClientMusicConfigPersistence;
import mc.ardacraft.ardamusic.client.music.MusicRuntimeStrings;
import mc.ardacraft.ardamusic.client.music.TrackInfoOverlay;
import mc.ardacraft.ardamusic.network.ArdaMusicPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;

public final class ArdaMusicClientNetworkHandler {
    private ArdaMusicClientNetworkHandler() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.SYNC_MUSIC_CONFIG, (client, handler, buf, responseSender) -> {
            // Each of the three strings is capped at MAX_JSON_LENGTH and read before
            // client.execute, in the same order the sender wrote them.
            String config = buf.method_10800(ArdaMusicPackets.MAX_JSON_LENGTH);
            String credits = buf.method_10800(ArdaMusicPackets.MAX_JSON_LENGTH);
            String volumes = buf.method_10800(ArdaMusicPackets.MAX_JSON_LENGTH);
            client.execute(() -> {
                // All three states are applied before any runtime is notified, so the
                // notifications see the new config and volumes together.
                ArdaMusicClient.getMusicConfigState().apply(config);
                ArdaMusicClient.getMusicCreditsState().apply(credits);
                ArdaMusicClient.getMusicVolumeState().apply(volumes);
                // Only the config JSON is cached; credits and volumes are not written to disk.
                ClientMusicConfigPersistence.save(config);
                ArdaMusicClient.getMusicRuntime().onConfigUpdated();
                ArdaMusicClient.getMenuMusicRuntime().onConfigUpdated();
                ArdaMusicClient.getMusicRuntime().onVolumesUpdated();
                ArdaMusicClient.getMenuMusicRuntime().onVolumesUpdated();
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.CLIENT_TRACK_INFO, (client, handler, buf, responseSender) -> {
            // The first string read is the title and the second is the composer.
            String line = MusicRuntimeStrings.formatTrackInfoLine(buf.method_19772(), buf.method_19772());
            client.execute(() -> {
                // Nothing is shown while client.field_1724 is null.
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470(line), true);
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.INFO_TOGGLED, (client, handler, buf, responseSender) -> {
            boolean enabled = buf.readBoolean();
            client.execute(() -> {
                TrackInfoOverlay.setEnabled(enabled);
                TrackInfoOverlay.showCurrentIfEnabled();
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.CLIENT_SKIP_TRACK, (client, handler, buf, responseSender) ->
                client.execute(() -> ArdaMusicClient.getMusicRuntime().skipCurrentTrack()));

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            class_2540 out = new class_2540(Unpooled.buffer());
            // Two booleans, in this order: whether the overlay is enabled, and whether a persisted
            // preference was loaded.
            out.writeBoolean(TrackInfoOverlay.isEnabled());
            out.writeBoolean(TrackInfoOverlay.isPersistedPreferenceLoaded());
            ClientPlayNetworking.send(ArdaMusicPackets.REPORT_INFO_ENABLED, out);
        });
    }

    public static void reportTrackStarted(String trackId, boolean inGameTrack) {
        class_2540 out = new class_2540(Unpooled.buffer());
        // The track id string is followed by the in-game flag, so the server must read them in
        // that order.
        out.method_10814(trackId);
        out.writeBoolean(inGameTrack);
        ClientPlayNetworking.send(ArdaMusicPackets.REPORT_TRACK_STARTED, out);
    }
}
