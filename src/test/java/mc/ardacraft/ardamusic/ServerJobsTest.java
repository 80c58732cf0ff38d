/*
 * Drives the mod's server side end to end. ArdaMusic.onInitialize() registers its receivers, and
 * this class registers client receivers on each server-to-client channel, recording every buffer
 * by channel. One server holds two players who differ only in the level passed to their
 * constructors: 4 for ADMIN and 0 for MEMBER. send() marks which player a packet comes from.
 * Recorded buffers are cleared before each test, but the config folder and the service state last
 * for the whole class. Assertions therefore look for contained text and count only what the
 * current test caused.
 */
package mc.ardacraft.ardamusic;

import static mc.ardacraft.ardamusic.network.ArdaMusicPackets.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import mc.ardacraft.ardamusic.server.config.MusicInfoPreferenceService;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The server jobs through ArdaMusic.onInitialize() and the loopback, with this test where the client would be. */
class ServerJobsTest {
    /**
     * Buffers stay unread until a test reads them, so each one must be read in the order its
     * packet was written.
     */
    private static final Map<class_2960, List<class_2540>> RECEIVED = new HashMap<>();
    private static final class_3222 ADMIN = new class_3222(UUID.randomUUID(), 4);
    private static final class_3222 MEMBER = new class_3222(UUID.randomUUID(), 0);
    private static Path config;
    private static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        // The credits file is cut off in the middle of an object so that loading it fails.
        // music-volumes.json and music-info-prefs.json are absent, so start has to create them.
        config = TestGame.start(Map.of("music-config.json", TestGame.CONFIG, "music-credits.json", "{\"credits\": {\"city/theme.ogg\": {"));
        new ArdaMusic().onInitialize();
        server = new MinecraftServer();
        // Both players stay online for every test, so one broadcast produces two sync packets.
        server.method_3760().method_14571().addAll(List.of(ADMIN, MEMBER));
        // Packets sent with send() are dispatched to this server.
        ServerPlayNetworking.server = server;
        for (class_2960 channel : List.of(SYNC_REGIONS, SYNC_MUSIC_CONFIG, CLIENT_TRACK_INFO, INFO_TOGGLED, CLIENT_SKIP_TRACK, OP_RESULT)) {
            ClientPlayNetworking.registerGlobalReceiver(channel, (client, handler, buf, sender) ->
                    RECEIVED.computeIfAbsent(channel, key -> new ArrayList<>()).add(buf));
        }
    }

    @BeforeEach
    void forgetReceived() {
        // RECEIVED is static, so without this, packets from an earlier test would be added into
        // this test's counts.
        RECEIVED.clear();
    }

    private static List<class_2540> received(class_2960 channel) {
        return RECEIVED.getOrDefault(channel, List.of());
    }

    private static void send(class_3222 player, class_2960 channel, Consumer<class_2540> body) {
        // Setting the player before sending is what makes the packet arrive as coming from that
        // player.
        ServerPlayNetworking.player = player;
        TestGame.send(channel, body);
    }

    /** A saved file without white space. */
    private static String saved(String file) throws Exception {
        // Whitespace is removed inside values as well, which is why the credit check expects
        // "TheWalls".
        return Files.readString(config.resolve(file)).replaceAll("\\s", "");
    }

    @Test
    void startLoadsTheFilesWritesMissingOnesAndStartsEmptyOnABadOne() throws Exception {
        // The volumes file did not exist before start, so this version header shows it was
        // written.
        assertTrue(saved("music-volumes.json").startsWith("{\"version\":1,"));
        // Null here shows that the truncated credits file left an empty store rather than partial
        // data.
        assertNull(ArdaMusic.getMusicCreditsService().getCredit("city/theme.ogg"));
    }

    @Test
    void joiningOrAskingSendsTheMusicConfig() {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(MEMBER), null, server);
        send(MEMBER, REQUEST_MUSIC_CONFIG, buf -> { });
        // One sync comes from the join event and one from the explicit request, which makes 2.
        assertEquals(2, received(SYNC_MUSIC_CONFIG).size());
        class_2540 sync = received(SYNC_MUSIC_CONFIG).get(0);
        // The three strings are read in their write order: config, credits, volumes. The regex
        // only requires a configured track, then the word credits, then the word volumes to appear
        // in that order.
        assertTrue((sync.method_10800(MAX_JSON_LENGTH) + sync.method_10800(MAX_JSON_LENGTH) + sync.method_10800(MAX_JSON_LENGTH))
                .matches("(?s).*city/theme.ogg.*credits.*volumes.*"));
    }

    @Test
    void regionsGoOnlyToAdmins() {
        send(MEMBER, REQUEST_REGIONS, buf -> { });
        assertTrue(received(SYNC_REGIONS).isEmpty());
        // The member gets no regions; it gets an op_result of false with the permission message
        // instead.
        class_2540 refusal = received(OP_RESULT).get(0);
        assertEquals(List.of(false, "Missing permission: ardamusic.admin"), List.of(refusal.readBoolean(), refusal.method_19772()));
        send(ADMIN, REQUEST_REGIONS, buf -> { });
        class_2540 regions = received(SYNC_REGIONS).get(0);
        // Only the start of the payload is checked. It reads the count 3, then city's id, its name
        // (the host uses the id as the name when no name is given) and an empty parent for null,
        // then the varint 1 and "house".
        assertEquals(List.of(3, "city", "city", "", 1, "house"), List.of(regions.method_10816(), regions.method_19772(),
                regions.method_19772(), regions.method_19772(), regions.method_10816(), regions.method_19772()));
    }

    @Test
    void regionMusicIsSavedForAdminsAnsweredAndBroadcastAndRemovedWithNoTracks() throws Exception {
        Consumer<class_2540> bree = buf -> buf.method_10814("bree").method_10814("").method_10804(1)
                .method_10814("wild/caves.ogg").method_10804(2).method_10804(5);
        send(MEMBER, SET_REGION_MUSIC, bree);
        // The member's attempt changes nothing on disk.
        assertFalse(saved("music-config.json").contains("bree"));
        send(ADMIN, SET_REGION_MUSIC, bree);
        // The first op_result is the member's refusal; the second is the admin's success.
        assertEquals(List.of(false, true), List.of(received(OP_RESULT).get(0).readBoolean(), received(OP_RESULT).get(1).readBoolean()));
        assertTrue(saved("music-config.json").contains("\"bree\":{\"priorityTrack\":\"\",\"tracks\":[\"wild/caves.ogg\"],\"gapMinSeconds\":2,\"gapMaxSeconds\":5}"));
        // Only the admin's save broadcast, to two online players, giving 2.
        assertEquals(2, received(SYNC_MUSIC_CONFIG).size());
        // Zero tracks with both gaps 0 removes bree from the saved file.
        send(ADMIN, SET_REGION_MUSIC, buf -> buf.method_10814("bree").method_10814("").method_10804(0).method_10804(0).method_10804(0));
        assertFalse(saved("music-config.json").contains("bree"));
    }

    @Test
    void fallbackMenuCreditAndVolumeOpsAreSaved() throws Exception {
        // The first op adds a nether entry next to the config's overworld one. The second, with an
        // empty world id, leads to the global fallbackTracks becoming [] with gaps of 3 and 4, as
        // the expected JSON below shows.
        send(ADMIN, SET_FALLBACK_MUSIC, buf -> buf.method_10814("minecraft:the_nether").method_10804(1).method_10814("wild/caves.ogg").method_10804(3).method_10804(4));
        send(ADMIN, SET_FALLBACK_MUSIC, buf -> buf.method_10814("").method_10804(0).method_10804(3).method_10804(4));
        send(ADMIN, SET_MENU_TRACKS, buf -> buf.method_10804(1).method_10814("menu/title.ogg"));
        send(ADMIN, SET_TRACK_CREDIT, buf -> buf.method_10814("city/walls.ogg").method_10814("The Walls").method_10814("Eldarion"));
        send(ADMIN, SET_TRACK_VOLUME, buf -> buf.method_10814("city/walls.ogg").writeFloat(0.5F));
        assertTrue(saved("music-config.json").contains("\"fallbackTracks\":[],\"worldFallbackTracks\":{\"minecraft:overworld\":[\"wild/plains.ogg\"],"
                + "\"minecraft:the_nether\":[\"wild/caves.ogg\"]},\"fallbackGapMinSeconds\":3,\"fallbackGapMaxSeconds\":4,\"menuTracks\":[\"menu/title.ogg\"]"));
        assertTrue(saved("music-credits.json").contains("\"city/walls.ogg\":{\"title\":\"TheWalls\",\"composer\":\"Eldarion\"}"));
        assertTrue(saved("music-volumes.json").contains("\"city/walls.ogg\":0.5"));
    }

    @Test
    void trackStartedAnswersWithTheCreditOrTheFileNameWhenInfoIsOn() {
        send(ADMIN, SET_TRACK_CREDIT, buf -> buf.method_10814("city/walls.ogg").method_10814("The Walls").method_10814("Eldarion"));
        for (boolean enabled : new boolean[] {false, true}) {
            // Each pass first reports the info setting and then a started track, so only the pass
            // with info on gets an answer.
            send(ADMIN, REPORT_INFO_ENABLED, buf -> buf.writeBoolean(enabled).writeBoolean(true));
            send(ADMIN, REPORT_TRACK_STARTED, buf -> buf.method_10814("city/walls.ogg").writeBoolean(true));
        }
        // A track with no credit is answered with its file name, without the folder or ".ogg", and
        // an empty composer: "deep caves".
        send(ADMIN, REPORT_TRACK_STARTED, buf -> buf.method_10814("wild/deep caves.ogg").writeBoolean(true));
        // The false flag on this menu track gets no answer. The total stays 2: the credited walls
        // track and deep caves.
        send(ADMIN, REPORT_TRACK_STARTED, buf -> buf.method_10814("menu/title.ogg").writeBoolean(false));
        assertEquals(2, received(CLIENT_TRACK_INFO).size());
        class_2540 credited = received(CLIENT_TRACK_INFO).get(0);
        class_2540 named = received(CLIENT_TRACK_INFO).get(1);
        assertEquals(List.of("The Walls", "Eldarion", "deep caves", ""),
                List.of(credited.method_19772(), credited.method_19772(), named.method_19772(), named.method_19772()));
    }

    @Test
    void infoPreferenceIsStoredFromALoadedClientAndSentToANewOne() {
        // The first report, second flag true, stores true. The second report, second flag false,
        // does not store false; it is answered with one INFO_TOGGLED carrying the stored true.
        send(MEMBER, REPORT_INFO_ENABLED, buf -> buf.writeBoolean(true).writeBoolean(true));
        send(MEMBER, REPORT_INFO_ENABLED, buf -> buf.writeBoolean(false).writeBoolean(false));
        assertEquals(1, received(INFO_TOGGLED).size());
        assertTrue(received(INFO_TOGGLED).get(0).readBoolean());
    }

    @Test
    void skipAndInfoCommands() throws Exception {
        server.runCommand(MEMBER, "ardamusic skip");
        // The preference may have been changed by an earlier test, so the toggle is checked
        // against whatever it was before.
        boolean before = ArdaMusic.getMusicInfoPreferenceService().isEnabled(MEMBER.method_5667());
        server.runCommand(MEMBER, "ardamusic info");
        assertEquals(1, received(CLIENT_SKIP_TRACK).size());
        assertEquals(!before, received(INFO_TOGGLED).get(0).readBoolean());
        assertTrue(TestGame.shown().contains("[chat] Skipping the current track.\n[chat] Track info " + (before ? "off." : "on.")));
        // The prefs file is polled by a fresh service each tick until the toggled value appears on
        // disk, for up to 40 ticks, which is 2 seconds at 50 ms each.
        TestGame.tickUntil(() -> {
            MusicInfoPreferenceService saved = new MusicInfoPreferenceService(config.resolve("music-info-prefs.json"));
            saved.initialize();
            return saved.isEnabled(MEMBER.method_5667()) != before;
        }, 40);
    }
}
