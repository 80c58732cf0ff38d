/*
 * Calls runtime.preload on a daemon timer thread, once immediately and then every second, and
 * cancels the task after the first success. The static timer turns repeat calls into no-ops.
 * Cancelling the task does not end the timer's own thread.
 */
package mc.ardacraft.ardamusic.client.music;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Preloads menu music on a daemon timer, retrying each second until an attempt succeeds. */
public final class MenuMusicStartup {
    private static final Logger LOGGER = LoggerFactory.getLogger("ardamusic");
    private static Timer timer;

    private MenuMusicStartup() {
    }

    public static synchronized void schedulePreloadAttempts(MenuMusicRuntime runtime) {
        if (timer != null) {
            return;
        }
        timer = new Timer("ardamusic-menu-preload", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A false result from preload, meaning no playable menu track or one that cannot
                // be decoded, simply waits for the next second.
                if (runtime.preload()) {
                    LOGGER.info("Arda Music menu music preloaded");
                    cancel();
                }
            }
        }, 0L, 1000L);
    }
}
