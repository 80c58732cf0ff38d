package mc.ardacraft.ardamusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/** A game folder with the test tracks, run by the example host as the tests drive it. */
public final class TestGame {
    /**
     * One-second gaps keep the tests' waits short. City has a priority track and two more tracks.
     */
    public static final String CONFIG = """
            {"version": 1, "regions": {"city": {"priorityTrack": "city/theme.ogg", "tracks": ["city/market.ogg", "city/walls.ogg"],
            "gapMinSeconds": 1, "gapMaxSeconds": 1}}, "fallbackTracks": ["wild/caves.ogg"],
            "worldFallbackTracks": {"minecraft:overworld": ["wild/plains.ogg"]}, "fallbackGapMinSeconds": 1,
            "fallbackGapMaxSeconds": 1, "menuTracks": ["menu/title.ogg", "menu/credits.ogg"]}""";
    private static final ByteArrayOutputStream SHOWN = new ByteArrayOutputStream();

    /** Makes the game folder with these files in config/arda-music/ and the regions city > house and bree. */
    public static Path start(Map<String, String> files) throws Exception {
        // fabric.gameDir is the temporary folder two levels above config/arda-music.
        Path config = Files.createDirectories(Files.createTempDirectory("arda-music").resolve("config/arda-music"));
        System.setProperty("fabric.gameDir", config.getParent().getParent().toString());
        String music = Path.of(TestGame.class.getResource("/music").toURI()).toString();
        // This runs an external cp, so it needs a Unix-like system. It copies the /music test
        // resource to config/arda-music/music.
        assertEquals(0, new ProcessBuilder("cp", "-r", music, config.toString()).start().waitFor());
        for (Map.Entry<String, String> file : files.entrySet()) {
            Files.writeString(config.resolve(file.getKey()), file.getValue());
        }
        PrintStream out = System.out;
        // Output still reaches the console and is also kept for shown().
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                SHOWN.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        // Each entry is a name, a parent ("-" for none) and four coordinates. House lies inside
        // city, and bree lies apart from both.
        for (String region : new String[] {"city - -100 -100 100 100", "house city 10 10 20 20", "bree - 300 0 400 100"}) {
            ExampleHost.run("region " + region);
        }
        return config;
    }

    /** What the game printed (action bar, chat) since the start. */
    public static String shown() {
        // This is never cleared, so output from earlier tests still matches a contains check.
        return SHOWN.toString(StandardCharsets.UTF_8);
    }

    /** Sends a client packet, as the mod's client would, to the joined server. */
    public static void send(class_2960 channel, Consumer<class_2540> body) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        body.accept(buf);
        ClientPlayNetworking.send(channel, buf);
    }

    /** Runs client ticks (20 a second) until done, failing after maxTicks. */
    public static void tickUntil(BooleanSupplier done, int maxTicks) throws InterruptedException {
        // The condition is checked before every tick, so one that is already true costs no tick.
        // The test fails once maxTicks ticks have passed.
        for (int tick = 0; !done.getAsBoolean(); tick++) {
            assertTrue(tick < maxTicks, "not reached in " + maxTicks + " ticks");
            ExampleHost.tick(1);
        }
    }
}
