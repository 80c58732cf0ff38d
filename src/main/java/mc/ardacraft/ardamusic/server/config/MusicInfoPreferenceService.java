/*
 * Keeps a set of player UUIDs whose flag is switched on, and persists it as a JSON file under the
 * Fabric config directory. initialize loads the file into the set, or creates the file if it is
 * absent. isEnabled, toggle and setEnabled read and change the set under the instance lock. Each
 * change calls save, which copies the set and hands the write to one background thread. flushSave
 * stops that thread and waits up to ten seconds for queued writes.
 */
package mc.ardacraft.ardamusic.server.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MusicInfoPreferenceService {
	private static final Logger LOGGER = LoggerFactory.getLogger("ardamusic");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final int FILE_VERSION = 1;
	private final Path file;
	private final Set<UUID> enabledPlayers = new HashSet<>();
	/**
	 * One worker thread runs writes in submission order, so a later snapshot always lands after an
	 * earlier one; it is a daemon so it cannot keep the JVM alive.
	 */
	private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "ardamusic-info-prefs-save");
		t.setDaemon(true);
		return t;
	});

	public MusicInfoPreferenceService() {
		this(FabricLoader.getInstance().getConfigDir()
				.resolve("arda-music")
				.resolve("music-info-prefs.json"));
	}

	public MusicInfoPreferenceService(Path file) {
		this.file = file;
	}

	public synchronized void initialize() {
		try {
			Files.createDirectories(this.file.getParent());
			// With no file yet, the current set (normally empty) is written so the file exists,
			// and nothing is read.
			if (!Files.isRegularFile(this.file)) {
				save();
				return;
			}

			String json = Files.readString(this.file, StandardCharsets.UTF_8);
			PrefsDocument document = GSON.fromJson(json, PrefsDocument.class);
			this.enabledPlayers.clear();
			// An empty file parses to null here, so the set simply stays empty.
			if (document == null || document.enabledPlayerUuids == null) {
				return;
			}

			for (String raw : document.enabledPlayerUuids) {
				UUID uuid = parseUuid(raw);
				if (uuid != null) {
					this.enabledPlayers.add(uuid);
				}
			}
		} catch (Exception e) {
			LOGGER.warn("Failed to read music-info-prefs.json; starting empty.", e);
			// Any read or parse failure clears the set, so a half-loaded file never leaves partial
			// entries.
			this.enabledPlayers.clear();
		}
	}

	public synchronized boolean isEnabled(UUID uuid) {
		return uuid != null && this.enabledPlayers.contains(uuid);
	}

	public synchronized boolean toggle(UUID uuid) {
		if (uuid == null) {
			return false;
		}
		boolean enabled;
		// Returns the new state and always saves; for example, a UUID not in the set is added and
		// true is returned.
		if (this.enabledPlayers.contains(uuid)) {
			this.enabledPlayers.remove(uuid);
			enabled = false;
		} else {
			this.enabledPlayers.add(uuid);
			enabled = true;
		}
		save();
		return enabled;
	}

	public synchronized void setEnabled(UUID uuid, boolean enabled) {
		if (uuid == null) {
			return;
		}
		boolean changed;
		if (enabled) {
			changed = this.enabledPlayers.add(uuid);
		} else {
			changed = this.enabledPlayers.remove(uuid);
		}
		// Only a real change queues a write, so enabling an already enabled player writes nothing.
		if (changed) {
			save();
		}
	}

	public void flushSave() {
		try {
			// shutdown lets queued writes finish before awaitTermination returns.
			this.saveExecutor.shutdown();
			this.saveExecutor.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void save() {
		// The copy is made on the caller's thread while it holds the lock (every caller is
		// synchronized), so the writer thread never touches the live set.
		List<String> snapshot = new ArrayList<>();
		for (UUID uuid : this.enabledPlayers) {
			if (uuid != null) {
				snapshot.add(uuid.toString());
			}
		}

		this.saveExecutor.execute(() -> {
			try {
				Files.createDirectories(this.file.getParent());
				PrefsDocument document = new PrefsDocument();
				document.version = FILE_VERSION;
				document.enabledPlayerUuids = snapshot;
				Files.writeString(this.file, GSON.toJson(document) + "\n", StandardCharsets.UTF_8);
			} catch (Exception e) {
				LOGGER.error("Failed to write music-info-prefs.json", e);
			}
		});
	}

	private static UUID parseUuid(String raw) {
		// Null, blank or malformed entries give null and are skipped by initialize; surrounding
		// whitespace is trimmed first.
		if (raw == null || raw.isBlank()) {
			return null;
		}
		try {
			return UUID.fromString(raw.trim());
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Gson maps the file to this shape: a version number and a list of UUID strings.
	 */
	private static final class PrefsDocument {
		public int version = FILE_VERSION;
		public List<String> enabledPlayerUuids = new ArrayList<>();
	}
}
