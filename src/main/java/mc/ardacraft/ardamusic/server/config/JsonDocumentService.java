/*
 * Keeps one Gson-mapped document of type D in memory, backed by a pretty-printed UTF-8 JSON file
 * in the arda-music folder of the Fabric config directory. Subclasses edit the protected document
 * and then call save, which rewrites the whole file. initialize must run first: it loads the file,
 * or creates it from the empty document when it is missing. Every method that touches the document
 * locks on the instance.
 */
package mc.ardacraft.ardamusic.server.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loads and saves one Gson document of config/arda-music/ for the music services. */
abstract class JsonDocumentService<D> {
    private static final Logger LOGGER = LoggerFactory.getLogger("ardamusic");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;
    private final Class<D> type;
    protected D document;

    JsonDocumentService(String fileName, Class<D> type) {
        this.file = FabricLoader.getInstance().getConfigDir().resolve("arda-music").resolve(fileName);
        this.type = type;
        this.document = empty();
    }

    public synchronized void initialize() {
        if (!Files.isRegularFile(this.file)) {
            save();
            return;
        }
        try {
            D loaded = GSON.fromJson(Files.readString(this.file, StandardCharsets.UTF_8), this.type);
            this.document = loaded == null ? empty() : loaded;
        } catch (Exception e) {
            LOGGER.warn("Failed to read {}; starting empty.", this.file.getFileName(), e);
            // The unreadable file stays on disk until the next save overwrites it with this empty
            // document.
            this.document = empty();
        }
    }

    public synchronized String toJson() {
        return GSON.toJson(this.document);
    }

    protected synchronized void save() {
        try {
            Files.createDirectories(this.file.getParent());
            Files.writeString(this.file, toJson() + "\n", StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.error("Failed to write {}", this.file.getFileName(), e);
        }
    }

    private D empty() {
        // Parsing an empty object yields a D that holds only its field initializers, such as
        // version 1 and empty maps.
        return GSON.fromJson("{}", this.type);
    }
}
