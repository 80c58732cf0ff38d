/*
 * Declares the channel identifiers used by both sides and the length cap for the JSON strings in
 * config sync packets. A packet is routed only when sender and receiver use the same id.
 */
package mc.ardacraft.ardamusic.network;

import net.minecraft.class_2960;

/** Channel ids shared by the server and client network handlers. */
public final class ArdaMusicPackets {
    /**
     * 1 << 20 is 1,048,576. It is passed as the cap to each of the three string reads in the
     * config sync receiver.
     */
    public static final int MAX_JSON_LENGTH = 1 << 20;

    public static final class_2960 REQUEST_REGIONS = id("request_regions");
    public static final class_2960 REQUEST_MUSIC_CONFIG = id("request_music_config");
    public static final class_2960 REPORT_TRACK_STARTED = id("report_track_started");
    public static final class_2960 REPORT_INFO_ENABLED = id("report_info_enabled");
    public static final class_2960 SET_REGION_MUSIC = id("set_region_music");
    public static final class_2960 SET_FALLBACK_MUSIC = id("set_fallback_music");
    public static final class_2960 SET_MENU_TRACKS = id("set_menu_tracks");
    public static final class_2960 SET_TRACK_CREDIT = id("set_track_credit");
    public static final class_2960 SET_TRACK_VOLUME = id("set_track_volume");
    public static final class_2960 SYNC_REGIONS = id("sync_regions");
    public static final class_2960 SYNC_MUSIC_CONFIG = id("sync_music_config");
    public static final class_2960 CLIENT_TRACK_INFO = id("client_track_info");
    public static final class_2960 INFO_TOGGLED = id("info_toggled");
    public static final class_2960 CLIENT_SKIP_TRACK = id("client_skip_track");
    public static final class_2960 OP_RESULT = id("op_result");

    private ArdaMusicPackets() {
    }

    /**
     * Every channel id is built from the namespace "ardamusic" and the given path, such as
     * "op_result".
     */
    private static class_2960 id(String path) {
        return new class_2960("ardamusic", path);
    }
}
