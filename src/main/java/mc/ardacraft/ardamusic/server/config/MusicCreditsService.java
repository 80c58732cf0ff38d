/*
 * Keeps a title and composer per track id. setCredit replaces any earlier entry and rewrites the
 * file, and getCredit returns the stored entry itself, or null for an uncredited track.
 */
package mc.ardacraft.ardamusic.server.config;

import java.util.Map;
import java.util.TreeMap;

/** Title and composer per track (config/arda-music/music-credits.json). */
public final class MusicCreditsService extends JsonDocumentService<MusicCreditsService.CreditsDocument> {
    public MusicCreditsService() {
        super("music-credits.json", CreditsDocument.class);
    }

    public synchronized CreditEntry getCredit(String trackId) {
        return this.document.credits.get(trackId);
    }

    public synchronized void setCredit(String trackId, String title, String composer) {
        CreditEntry credit = new CreditEntry();
        // A null title or composer stays in memory but is left out of the saved JSON, because Gson
        // skips nulls by default.
        credit.title = title;
        credit.composer = composer;
        this.document.credits.put(trackId, credit);
        save();
    }

    public static final class CreditsDocument {
        public int version = 1;
        public Map<String, CreditEntry> credits = new TreeMap<>();
    }

    public static final class CreditEntry {
        public String title;
        public String composer;
    }
}
