/*
 * Registers one server receiver for each music-settings packet. Each receiver decodes its packet
 * body at once into a Runnable that holds the values it read. On the server thread it then checks
 * admin rights, runs the change, replies to the sender and broadcasts the new config, in that
 * order. A player who is not an admin gets no change and no broadcast; anything they do receive is
 * left to ensureAdmin. The read order below is the wire layout of each op, so the client writer
 * must match it field for field.
 */
package mc.ardacraft.ardamusic.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import mc.ardacraft.ardamusic.ArdaMusic;
import mc.ardacraft.ardamusic.network.ArdaMusicPackets;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/** The admin ops that change the music settings; each answers {@code op_result} and re-syncs every player. */
public final class AdminMusicOpReceivers {
    private AdminMusicOpReceivers() {
    }

    public static void register() {
        // Layout: region id, priority track, a track list, then the minimum and maximum gap as
        // varints. ServerJobsTest's bree body, for example, is "bree", "", 1, "wild/caves.ogg", 2,
        // 5.
        register(ArdaMusicPackets.SET_REGION_MUSIC, "Region music saved", buf -> {
            String regionId = buf.method_19772();
            String priorityTrack = buf.method_19772();
            List<String> tracks = readTracks(buf);
            int gapMin = buf.method_10816();
            int gapMax = buf.method_10816();
            return () -> ArdaMusic.getMusicConfigService().setRegionMusic(regionId, priorityTrack, tracks, gapMin, gapMax);
        });
        register(ArdaMusicPackets.SET_FALLBACK_MUSIC, "Fallback music saved", buf -> {
            String worldId = buf.method_19772();
            List<String> tracks = readTracks(buf);
            int gapMin = buf.method_10816();
            int gapMax = buf.method_10816();
            return () -> ArdaMusic.getMusicConfigService().setFallbackMusic(worldId, tracks, gapMin, gapMax);
        });
        register(ArdaMusicPackets.SET_MENU_TRACKS, "Menu tracks saved", buf -> {
            List<String> tracks = readTracks(buf);
            return () -> ArdaMusic.getMusicConfigService().setMenuTracks(tracks);
        });
        register(ArdaMusicPackets.SET_TRACK_CREDIT, "Track credit saved", buf -> {
            String trackId = buf.method_19772();
            String title = buf.method_19772();
            String composer = buf.method_19772();
            return () -> ArdaMusic.getMusicCreditsService().setCredit(trackId, title, composer);
        });
        register(ArdaMusicPackets.SET_TRACK_VOLUME, "Track volume saved", buf -> {
            String trackId = buf.method_19772();
            float volume = buf.readFloat();
            return () -> ArdaMusic.getMusicVolumeService().setVolume(trackId, volume);
        });
    }

    /** Reads the op's body on the network thread; the change it returns runs on the server thread for an admin. */
    private static void register(class_2960 channel, String message, Function<class_2540, Runnable> reader) {
        // This callback runs on the network thread, and the buffer is only valid while it runs.
        // The reader therefore consumes the whole body here, and only the captured Runnable is
        // handed to the server thread.
        ServerPlayNetworking.registerGlobalReceiver(channel, (server, player, handler, buf, responseSender) -> {
            Runnable change = reader.apply(buf);
            server.execute(() -> {
                // The body is fully decoded before this check, so a member's packet is still read
                // through, but its change is dropped without running.
                if (!ArdaMusicServerNetworkHandler.ensureAdmin(player)) {
                    return;
                }
                change.run();
                // The reply goes to the sender first. The sync then goes to every online player,
                // the sender included, so the admin's own client cache is refreshed as well.
                ArdaMusicServerNetworkHandler.sendOpResult(player, true, message);
                ArdaMusicServerNetworkHandler.broadcastMusicConfig(server.method_3760().method_14571());
            });
        });
    }

    /**
     * The list is a varint count followed by that many strings. A count of 0 or less reads nothing
     * and gives an empty list, which ServerJobsTest uses to remove a region.
     */
    private static List<String> readTracks(class_2540 buf) {
        int count = buf.method_10816();
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            tracks.add(buf.method_19772());
        }
        return tracks;
    }
}
