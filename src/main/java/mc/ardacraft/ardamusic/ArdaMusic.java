/*
 * Server-side entry point for the music mod: it builds four service singletons when the class
 * loads and hands them out through static getters. onInitialize runs each service's initialize in
 * a fixed order and then registers the command and the server network handler. The getters return
 * the same instances both before and after onInitialize, but only calls made after it reach
 * services that have been initialized.
 */
package mc.ardacraft.ardamusic;

import mc.ardacraft.ardamusic.server.command.ArdaMusicCommand;
import mc.ardacraft.ardamusic.server.config.MusicConfigService;
import mc.ardacraft.ardamusic.server.config.MusicCreditsService;
import mc.ardacraft.ardamusic.server.config.MusicInfoPreferenceService;
import mc.ardacraft.ardamusic.server.config.MusicVolumeService;
import mc.ardacraft.ardamusic.server.network.ArdaMusicServerNetworkHandler;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArdaMusic implements ModInitializer {
    public static final String MOD_ID = "ardamusic";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Created once when the class loads and never reassigned, so every caller of the matching
     * getter shares this single instance.
     */
    private static final MusicConfigService MUSIC_CONFIG_SERVICE = new MusicConfigService();
    private static final MusicCreditsService MUSIC_CREDITS_SERVICE = new MusicCreditsService();
    private static final MusicVolumeService MUSIC_VOLUME_SERVICE = new MusicVolumeService();
    private static final MusicInfoPreferenceService MUSIC_INFO_PREFERENCE_SERVICE = new MusicInfoPreferenceService();

    public static MusicConfigService getMusicConfigService() {
        return MUSIC_CONFIG_SERVICE;
    }

    public static MusicCreditsService getMusicCreditsService() {
        return MUSIC_CREDITS_SERVICE;
    }

    public static MusicVolumeService getMusicVolumeService() {
        return MUSIC_VOLUME_SERVICE;
    }

    public static MusicInfoPreferenceService getMusicInfoPreferenceService() {
        return MUSIC_INFO_PREFERENCE_SERVICE;
    }

    @Override
    public void onInitialize() {
        // All four services are initialized before the command and network handler are registered,
        // so anything those registrations trigger afterwards sees services that have already run
        // initialize.
        MUSIC_CONFIG_SERVICE.initialize();
        MUSIC_CREDITS_SERVICE.initialize();
        MUSIC_VOLUME_SERVICE.initialize();
        MUSIC_INFO_PREFERENCE_SERVICE.initialize();
        ArdaMusicCommand.register();
        ArdaMusicServerNetworkHandler.register();
    }
}
