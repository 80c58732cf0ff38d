/*
 * Runs the full client and server through ExampleHost in a fixed order, because each test starts
 * where the previous one left the client. The states are the title screen, then into and out of a
 * world, then after a reload. client-music-config.json gives the client a cached config before any
 * server sync exists, and the first test checks that cache.
 */
package mc.ardacraft.ardamusic.client.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import mc.ardacraft.ardamusic.TestGame;
import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardamusic.network.ArdaMusicPackets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The client's start and its menu music, from the title screen into a world and back. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuMusicTest {
    private static Path config;

    @BeforeAll
    static void start() throws Exception {
        // The client prefs file turns track info on from the start.
        config = TestGame.start(Map.of("music-config.json", TestGame.CONFIG, "client-music-config.json", TestGame.CONFIG,
                "client-info-prefs.json", "{\"trackInfoEnabled\": true}"));
        ExampleHost.start();
    }

    private static String menuTrack() {
        return ArdaMusicClient.getMenuMusicRuntime().getCurrentTrackId();
    }

    @Test
    @Order(1)
    void startHydratesTheCacheAndPlaysMenuTracksWithoutRepeat() throws Exception {
        assertEquals(List.of("menu/title.ogg", "menu/credits.ogg"), ArdaMusicClient.getMusicConfigState().getMenuTracks());
        assertTrue(TrackInfoOverlay.isEnabled());
        assertTrue(ArdaMusicClient.getMusicLibrary().hasTrack("wild/caves.ogg"));
        String first = menuTrack();
        assertTrue(ArdaMusicClient.getMusicConfigState().getMenuTracks().contains(first));
        // A different menu track must start within 100 ticks, which is 5 seconds; with two menu
        // tracks, that means the menu moved on to the other one.
        TestGame.tickUntil(() -> menuTrack() != null && !menuTrack().equals(first), 100);
    }

    @Test
    @Order(2)
    void joiningStopsTheMenuAndLeavingBringsItBack() throws Exception {
        ExampleHost.join(false);
        // Within 20 ticks of joining, menu music must stop and region playback must start.
        TestGame.tickUntil(() -> menuTrack() == null && ArdaMusicClient.getMusicRuntime().getCurrentTrackId() != null, 20);
        ExampleHost.run("leave");
        // Within 3 ticks of leaving, menu music is back, and region playback must already be
        // stopped.
        TestGame.tickUntil(() -> menuTrack() != null, 3);
        assertNull(ArdaMusicClient.getMusicRuntime().getCurrentTrackId());
    }

    @Test
    @Order(3)
    void reloadRescansTheLibraryAndRetriesTheMenu() throws Exception {
        ExampleHost.join(true);
        ExampleHost.tick(1);
        // Joined as an op, the test saves the menu list as only menu/new.ogg, a file that does not
        // exist yet.
        TestGame.send(ArdaMusicPackets.SET_MENU_TRACKS, buf -> buf.method_10804(1).method_10814("menu/new.ogg"));
        ExampleHost.run("leave");
        Files.copy(config.resolve("music/menu/title.ogg"), config.resolve("music/menu/new.ogg"));
        ExampleHost.tick(3);
        // The file is now copied, but the library has not been rescanned, so no menu track can
        // play.
        assertNull(menuTrack());
        ExampleHost.run("reload");
        // A reload rescans the library and starts the new track at once, with no tick in between.
        assertEquals("menu/new.ogg", menuTrack());
    }
}
