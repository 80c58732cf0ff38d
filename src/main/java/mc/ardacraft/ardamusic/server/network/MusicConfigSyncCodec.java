package mc.ardacraft.ardamusic.server.network;

import mc.ardacraft.ardamusic.ArdaMusic;
import mc.ardacraft.ardamusic.network.ArdaMusicPackets;

import net.minecraft.class_2540;
import net.minecraft.class_3222;

/** Body of {@code sync_music_config}: the config, credits and volumes documents as their services save them. */
public final class MusicConfigSyncCodec {
    private MusicConfigSyncCodec() {
    }

    public static void write(class_2540 buf, class_3222 player) {
        buf.method_10788(ArdaMusic.getMusicConfigService().toJson(), ArdaMusicPackets.MAX_JSON_LENGTH);
        buf.method_10788(ArdaMusic.getMusicCreditsService().toJson(), ArdaMusicPackets.MAX_JSON_LENGTH);
        buf.method_10788(ArdaMusic.getMusicVolumeService().toJson(), ArdaMusicPackets.MAX_JSON_LENGTH);
    }
}
