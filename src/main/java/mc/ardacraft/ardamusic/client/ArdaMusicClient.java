/*
 * Client entry point that owns the shared music state, library and the two playback runtimes
 * (region and menu) as static singletons exposed through getters. At startup it loads persisted
 * config into the state and runtimes, loads the overlay preference, rescans the library and
 * schedules menu preloading. It then registers a resource reload listener that forwards to both
 * runtimes, plus tick hooks. On each tick the menu runtime gets its pre-world tick, the region
 * runtime ticks, and while in a world the menu runtime is stopped whenever region music owns
 * playback or whenever menu music is still playing.
 */
package mc.ardacraft.ardamusic.client;

import mc.ardacraft.ardamusic.client.music.ClientMusicConfigPersistence;
import mc.ardacraft.ardamusic.client.music.ClientMusicConfigState;
import mc.ardacraft.ardamusic.client.music.ClientMusicCreditsState;
import mc.ardacraft.ardamusic.client.music.ClientMusicLibrary;
import mc.ardacraft.ardamusic.client.music.ClientMusicVolumeState;
import mc.ardacraft.ardamusic.client.music.MenuMusicRuntime;
import mc.ardacraft.ardamusic.client.music.MenuMusicStartup;
import mc.ardacraft.ardamusic.client.music.RegionMusicRuntime;
import mc.ardacraft.ardamusic.client.music.TrackInfoOverlay;
import mc.ardacraft.ardamusic.client.network.ArdaMusicClientNetworkHandler;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

public class ArdaMusicClient implements ClientModInitializer {
    private static final ClientMusicConfigState MUSIC_CONFIG_STATE = new ClientMusicConfigState();
    private static final ClientMusicCreditsState MUSIC_CREDITS_STATE = new ClientMusicCreditsState();
    private static final ClientMusicVolumeState MUSIC_VOLUME_STATE = new ClientMusicVolumeState();
    private static final ClientMusicLibrary MUSIC_LIBRARY = new ClientMusicLibrary();
    private static final RegionMusicRuntime MUSIC_RUNTIME = new RegionMusicRuntime();
    private static final MenuMusicRuntime MENU_MUSIC_RUNTIME = new MenuMusicRuntime();
    /**
     * Remembers that menu playback was already stopped for the current stretch of region
     * ownership, so stopPlayback runs once per stretch rather than on every tick; it is cleared as
     * soon as the region runtime stops owning playback.
     */
    private static boolean menuYieldedToRegion;

    public static ClientMusicConfigState getMusicConfigState() {
        return MUSIC_CONFIG_STATE;
    }

    public static ClientMusicCreditsState getMusicCreditsState() {
        return MUSIC_CREDITS_STATE;
    }

    public static ClientMusicVolumeState getMusicVolumeState() {
        return MUSIC_VOLUME_STATE;
    }

    public static ClientMusicLibrary getMusicLibrary() {
        return MUSIC_LIBRARY;
    }

    public static RegionMusicRuntime getMusicRuntime() {
        return MUSIC_RUNTIME;
    }

    public static MenuMusicRuntime getMenuMusicRuntime() {
        return MENU_MUSIC_RUNTIME;
    }

    @Override
    public void onInitializeClient() {
        // Persisted config is applied to the state and both runtimes before the library rescan and
        // preload scheduling below, so those steps start from the saved settings.
        ClientMusicConfigPersistence.hydrateClientStateEarly(MUSIC_CONFIG_STATE, MUSIC_RUNTIME, MENU_MUSIC_RUNTIME);
        TrackInfoOverlay.loadPersistedPreference();
        MUSIC_LIBRARY.rescan();
        MenuMusicStartup.schedulePreloadAttempts(MENU_MUSIC_RUNTIME);

        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        // Fixed identifier "ardamusic:music_reload" under which Fabric registers
                        // this listener.
                        return new class_2960("ardamusic", "music_reload");
                    }

                    @Override
                    public void method_14491(class_3300 manager) {
                        // Every reload notifies both runtimes, region first, then menu.
                        MUSIC_RUNTIME.onResourceReload();
                        MENU_MUSIC_RUNTIME.onResourceReload();
                    }
                });

        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            MENU_MUSIC_RUNTIME.tryStartEarly(client);
            // Preload attempts are scheduled a second time here, after tryStartEarly, in addition
            // to the call made during initialization.
            MenuMusicStartup.schedulePreloadAttempts(MENU_MUSIC_RUNTIME);
        });

        // tickIfPreWorld is called at both the start and the end of every client tick.
        ClientTickEvents.START_CLIENT_TICK.register(client -> MENU_MUSIC_RUNTIME.tickIfPreWorld(client));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            MENU_MUSIC_RUNTIME.tickIfPreWorld(client);
            // inWorld needs both field_1687 and field_1724 to be non-null; the region runtime is
            // ticked either way because its tick resets itself when either is null.
            boolean inWorld = client.field_1687 != null && client.field_1724 != null;
            MUSIC_RUNTIME.tick(client);
            if (inWorld) {
                // Example: region music takes ownership on one tick, so the menu is stopped and
                // the flag is set; the following owned ticks skip the call; once ownership ends
                // the flag clears and the menu is stopped again only if it is actively playing.
                if (MUSIC_RUNTIME.ownsPlayback(client)) {
                    if (!menuYieldedToRegion) {
                        MENU_MUSIC_RUNTIME.stopPlayback();
                        menuYieldedToRegion = true;
                    }
                } else {
                    menuYieldedToRegion = false;
                    if (MENU_MUSIC_RUNTIME.isActivelyPlaying()) {
                        MENU_MUSIC_RUNTIME.stopPlayback();
                    }
                }
            }
        });

        ArdaMusicClientNetworkHandler.register();
    }
}
