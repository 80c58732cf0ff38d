/*
 * Plays region and fallback music through the host, joining as an op before each test and leaving
 * after it. One tick after leaving lets the client react before the next join. Positions refer to
 * TestGame's regions: 15,15 lies in house inside city, 1000,1000 lies in no region, and 350,50
 * lies in bree, which has no music in CONFIG. activeVolume() reads private fields by reflection to
 * get the gain of the active playback slot.
 */
package mc.ardacraft.ardamusic.client.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mc.ardacraft.ardamusic.TestGame;
import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardamusic.network.ArdaMusicPackets;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Region and fallback music as a player joined as an op hears it, 20 ticks a second. */
class RegionMusicTest {
    private static Path config;

    @BeforeAll
    static void start() throws Exception {
        config = TestGame.start(Map.of("music-config.json", TestGame.CONFIG,
                "music-credits.json", "{\"credits\": {\"city/theme.ogg\": {\"title\": \"The White City\", \"composer\": \"Eldarion\"}}}"));
        ExampleHost.start();
    }

    @BeforeEach
    void join() {
        ExampleHost.join(true);
    }

    @AfterEach
    void leave() throws Exception {
        ExampleHost.run("leave");
        ExampleHost.tick(1);
    }

    private static String playing() {
        return ArdaMusicClient.getMusicRuntime().getCurrentTrackId();
    }

    private static float activeVolume() throws Exception {
        // The fields are looked up by name, so renaming slots or volume breaks this helper with a
        // NoSuchFieldException.
        Field slots = RegionMusicRuntime.class.getDeclaredField("slots");
        Field volume = JavaSoundTrackPlayer.class.getDeclaredField("volume");
        slots.setAccessible(true);
        volume.setAccessible(true);
        return volume.getFloat(((RegionMusicSlots) slots.get(ArdaMusicClient.getMusicRuntime())).active());
    }

    @Test
    void aHouseInTheCityPlaysTheCityPriorityTrackThenAnotherAfterTheGap() throws Exception {
        ExampleHost.run("move 15 15");
        ExampleHost.tick(6);
        // Six ticks after moving, no scope has been chosen yet, so playback starts only after a
        // wait.
        assertNull(ArdaMusicClient.getMusicRuntime().getPlaybackScopeId());
        TestGame.tickUntil(() -> "city/theme.ogg".equals(playing()), 20);
        assertEquals("region:city", ArdaMusicClient.getMusicRuntime().getPlaybackScopeId());
        // This counts calls that reached the stub client's stop method.
        assertTrue(class_310.method_1551().method_1538().stops > 0);
        // The priority track ends within 140 ticks. After the 1-second gap, one of city's two pool
        // tracks plays.
        TestGame.tickUntil(() -> playing() == null, 140);
        TestGame.tickUntil(() -> playing() != null, 60);
        assertTrue(List.of("city/market.ogg", "city/walls.ogg").contains(playing()));
    }

    @Test
    void skipFadesToAnotherTrackUntilEveryTrackIsOnCooldownAndInfoShowsEach() throws Exception {
        TestGame.tickUntil(() -> "city/theme.ogg".equals(playing()), 20);
        ExampleHost.run("/ardamusic info");
        // A credited track is shown as the title, a dash, then the composer from
        // music-credits.json.
        assertTrue(TestGame.shown().contains("[action bar] The White City — Eldarion"));
        assertTrue(Files.readString(config.resolve("client-info-prefs.json")).contains("true"));
        Set<String> played = new HashSet<>(Set.of("city/theme.ogg"));
        for (int skip = 0; skip < 2; skip++) {
            String skipped = playing();
            ExampleHost.run("/ardamusic skip");
            TestGame.tickUntil(() -> playing() != null && !playing().equals(skipped), 80);
            played.add(playing());
        }
        // Two skips from theme reach market and walls, which gives 3 distinct tracks.
        assertEquals(3, played.size());
        // Tracks with no credit show only their file name.
        assertTrue(TestGame.shown().contains("[action bar] market\n") && TestGame.shown().contains("[action bar] walls\n"));
        ExampleHost.run("/ardamusic skip");
        ExampleHost.tick(50);
        // A third skip, with all three tracks recently played, leaves nothing playing even after
        // 50 ticks.
        assertNull(playing());
    }

    @Test
    void fallbackWaitsForTheSettleAndFollowsTheWorld() throws Exception {
        ExampleHost.run("move 1000 1000");
        ExampleHost.tick(30);
        // Outside every region nothing plays for 30 ticks. After that the overworld's own fallback
        // plays, not the global wild/caves.ogg.
        assertNull(playing());
        TestGame.tickUntil(() -> playing() != null, 30);
        assertEquals("wild/plains.ogg", playing());
        ExampleHost.run("move 350 50");
        ExampleHost.tick(20);
        // Entering bree, which has no region music, keeps the fallback playing.
        assertEquals("wild/plains.ogg", playing());
    }

    @Test
    void syncedVolumeIsCachedAndPlayedAndDuckedDuringAPreview() throws Exception {
        TestGame.send(ArdaMusicPackets.SET_TRACK_VOLUME, buf -> buf.method_10814("city/theme.ogg").writeFloat(0.5F));
        // The synced volume is written to the client's cached config file.
        assertTrue(Files.readString(config.resolve("client-music-config.json")).contains("city/theme.ogg"));
        TestGame.tickUntil(() -> "city/theme.ogg".equals(playing()), 20);
        TestGame.tickUntil(() -> {
            try {
                return activeVolume() == 0.5F;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 50);
        ClientMusicPreviewState.setActive(true);
        ExampleHost.tick(2);
        // A preview ducks playback to a quarter within 2 ticks: 0.5 × 0.25 = 0.125. Ending the
        // preview brings it back to 0.5.
        assertEquals(0.125F, activeVolume());
        ClientMusicPreviewState.setActive(false);
        ExampleHost.tick(2);
        assertEquals(0.5F, activeVolume());
    }
}
