/*
 * Streams one track file at a time to a sound line on its own daemon thread. play and stop bump a
 * generation counter, and each streaming thread captures that counter at start; a thread keeps
 * writing only while its captured value is current, so a stop or a newer play ends an older thread
 * at its next chunk. The thread records ENDED or FAILED in streamState, and updateState copies
 * that into state, which the query methods read. Volume is read before each chunk, so setVolume
 * takes effect within one chunk.
 */
package mc.ardacraft.ardamusic.client.music;

import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays one library track at a time on a daemon thread through a Java Sound line (OGG decoded by the
 * Vorbis SPI), its volume applied as the line's gain. The owner samples the stream's state once a tick.
 */
final class JavaSoundTrackPlayer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ardamusic");

    private enum State { IDLE, PLAYING, ENDED, FAILED }

    private final String name;
    /**
     * Written by the streaming thread through finish and by play and stop. The query methods never
     * read it directly.
     */
    private volatile State streamState = State.IDLE;
    /**
     * The per-tick snapshot read by isActive and isStreamFinished. It changes only in play, stop
     * and updateState.
     */
    private State state = State.IDLE;
    private volatile float volume;
    /**
     * Incremented by every stop. A streaming thread whose captured value differs from this one has
     * been superseded.
     */
    private volatile int generation;
    private String trackId;

    JavaSoundTrackPlayer(String name) {
        this.name = name;
    }

    synchronized void play(String trackId, float volume) {
        // Stopping first bumps the generation, so any previous thread leaves its loop and its
        // final state is discarded.
        stop();
        this.trackId = trackId;
        this.volume = volume;
        // Both fields start as PLAYING, so isActive is true at once, even before the thread has
        // opened the file.
        this.state = this.streamState = State.PLAYING;
        int playGeneration = this.generation;
        Path file = ArdaMusicClient.getMusicLibrary().resolve(trackId);
        Thread thread = new Thread(() -> stream(file, playGeneration), "ardamusic-" + this.name);
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void stop() {
        this.generation++;
        this.trackId = null;
        this.state = this.streamState = State.IDLE;
    }

    /** Takes the stream's state as of now, so that a tick sees one state throughout. */
    void updateState() {
        this.state = this.streamState;
    }

    void setVolume(float volume) {
        this.volume = volume;
    }

    String getCurrentTrackId() {
        return this.trackId;
    }

    boolean isActive() {
        return this.state == State.PLAYING;
    }

    boolean isStreamFinished() {
        return this.state == State.ENDED;
    }

    static AudioInputStream openPcm(Path file) throws Exception {
        AudioInputStream encoded = AudioSystem.getAudioInputStream(file.toFile());
        AudioFormat format = encoded.getFormat();
        // Asks for signed 16-bit little-endian PCM at the source's sample rate and channel count,
        // which is a format a source data line can open.
        return AudioSystem.getAudioInputStream(new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false), encoded);
    }

    private synchronized void finish(int playGeneration, State end) {
        // The check is synchronized with play and stop, so a stale thread can never overwrite the
        // state of a newer play.
        if (playGeneration == this.generation) {
            this.streamState = end;
        }
    }

    private void stream(Path file, int playGeneration) {
        try (AudioInputStream in = openPcm(file); SourceDataLine line = AudioSystem.getSourceDataLine(in.getFormat())) {
            line.open(in.getFormat());
            FloatControl gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            line.start();
            byte[] chunk = new byte[4096];
            int read;
            while (playGeneration == this.generation && (read = in.read(chunk)) != -1) {
                // Volume 1 maps to 0 dB and 0.5 to about -6 dB. Volume 0 is floored at 1e-4, which
                // is -80 dB, and the result is then clamped to the control's own range.
                float decibels = 20F * (float) Math.log10(Math.max(this.volume, 1.0E-4F));
                gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), decibels)));
                line.write(chunk, 0, read);
            }
            // Only a current playback drains, so it plays out its buffered audio. A superseded one
            // falls through and the line is closed at once.
            if (playGeneration == this.generation) {
                line.drain();
            }
            // This is reached both at the natural end and after being superseded. In the second
            // case, finish ignores the result.
            finish(playGeneration, State.ENDED);
        } catch (Exception e) {
            LOGGER.warn("Could not play {}: {}", file, e.toString());
            finish(playGeneration, State.FAILED);
        }
    }
}
