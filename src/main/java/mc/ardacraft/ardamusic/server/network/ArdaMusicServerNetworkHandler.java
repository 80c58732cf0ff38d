/*
 * Runs the server side of the music networking. On join it pushes a music-config snapshot to the
 * player. Its receivers answer client requests for region and config snapshots, turn reported
 * track starts into title and composer packets, and reconcile each player's stored track-info
 * preference. Every receiver defers its work to the server thread through server.execute. The
 * package-visible helpers ensureAdmin, sendOpResult and broadcastMusicConfig can be used by other
 * classes in this package.
 */
package mc.ardacraft.ardamusic.server.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mc.ardacraft.ardamusic.ArdaMusic;
import mc.ardacraft.ardamusic.network.ArdaMusicPackets;
import mc.ardacraft.ardamusic.server.config.MusicCreditsService;
import mc.ardacraft.ardamusic.server.config.MusicInfoPreferenceService;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.server.ServerRegionManager;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

public final class ArdaMusicServerNetworkHandler {
	private ArdaMusicServerNetworkHandler() {}

	public static void register() {
		// Each joining player gets the config without having to ask for it, and the send still
		// runs on the server thread.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
				server.execute(() -> syncMusicConfig(handler.field_14140))
		);

		ServerPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.REQUEST_REGIONS, (server, player, handler, buf, responseSender) -> {
			server.execute(() -> {
				// A player without the admin permission gets an OP_RESULT failure message from
				// ensureAdmin and receives no region data.
				if (!ensureAdmin(player)) {
					return;
				}
				syncRegions(player);
			});
		});

		ServerPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.REQUEST_MUSIC_CONFIG, (server, player, handler, buf, responseSender) -> {
			server.execute(() -> syncMusicConfig(player));
		});

		AdminMusicOpReceivers.register();

		ServerPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.REPORT_TRACK_STARTED, (server, player, handler, buf, responseSender) -> {
			// Both fields are read before the hand-off, so the deferred task only captures plain
			// values.
			String trackId = buf.method_19772();
			boolean inGameTrack = buf.readBoolean();

			server.execute(() -> {
				// Nothing is sent when the client marks the track as not in-game, or when the
				// player has the info display turned off.
				if (!inGameTrack || !ArdaMusic.getMusicInfoPreferenceService().isEnabled(player.method_5667())) {
					return;
				}
				MusicCreditsService.CreditEntry credit = ArdaMusic.getMusicCreditsService().getCredit(trackId);
				// A missing or blank credit title falls back to a name derived from the track id.
				// A missing composer becomes "", so the client always receives two strings.
				String title = credit != null && credit.title != null && !credit.title.isBlank()
						? credit.title
						: friendlyTrackName(trackId);
				String composer = credit != null && credit.composer != null && !credit.composer.isBlank()
						? credit.composer
						: "";
				class_2540 out = new class_2540(Unpooled.buffer());
				out.method_10814(title);
				out.method_10814(composer);
				ServerPlayNetworking.send(player, ArdaMusicPackets.CLIENT_TRACK_INFO, out);
			});
		});

		ServerPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.REPORT_INFO_ENABLED, (server, player, handler, buf, responseSender) -> {
			boolean enabledFromClient = buf.readBoolean();
			boolean clientPreferenceLoaded = buf.readBoolean();
			server.execute(() -> {
				MusicInfoPreferenceService pref = ArdaMusic.getMusicInfoPreferenceService();
				// If the client has loaded its own preference, that value wins and is stored.
				// Otherwise the server sends back its stored value on INFO_TOGGLED for the client
				// to adopt.
				if (clientPreferenceLoaded) {
					pref.setEnabled(player.method_5667(), enabledFromClient);
				} else {
					boolean storedEnabled = pref.isEnabled(player.method_5667());
					class_2540 out = new class_2540(Unpooled.buffer());
					out.writeBoolean(storedEnabled);
					ServerPlayNetworking.send(player, ArdaMusicPackets.INFO_TOGGLED, out);
				}
			});
		});
	}

	public static void sendSkipTrack(class_3222 player) {
		ServerPlayNetworking.send(player, ArdaMusicPackets.CLIENT_SKIP_TRACK, new class_2540(Unpooled.buffer()));
	}

	public static boolean toggleInfo(class_3222 player) {
		// The stored value is flipped first, then the new state is sent to the client and returned
		// to the caller.
		boolean enabled = ArdaMusic.getMusicInfoPreferenceService().toggle(player.method_5667());
		class_2540 out = new class_2540(Unpooled.buffer());
		out.writeBoolean(enabled);
		ServerPlayNetworking.send(player, ArdaMusicPackets.INFO_TOGGLED, out);
		return enabled;
	}

	static boolean ensureAdmin(class_3222 player) {
		// The level 2 argument is the fallback permission level used when no permission provider
		// decides.
		if (!Permissions.check(player, "ardamusic.admin", 2)) {
			sendOpResult(player, false, "Missing permission: ardamusic.admin");
			return false;
		}
		return true;
	}

	private static void syncRegions(class_3222 player) {
		Map<String, Region> regions = ServerRegionManager.getInstance().getAllRegions();
		// This index is built from each region's parentId. It supplies the child list for regions
		// whose own children list is null or empty.
		Map<String, List<String>> childrenByParent = new HashMap<>();
		for (Region region : regions.values()) {
			String parentId = region.getParentId();
			if (parentId != null && !parentId.isBlank()) {
				childrenByParent.computeIfAbsent(parentId, key -> new ArrayList<>()).add(region.getId());
			}
		}

		class_2540 out = new class_2540(Unpooled.buffer());
		// The payload starts with the region count. Each region then carries its id, its name, its
		// parentId (a null name or parent is sent as ""), its child count and its child ids.
		out.method_10804(regions.size());
		for (Region region : regions.values()) {
			out.method_10814(region.getId());
			out.method_10814(region.getName() == null ? "" : region.getName());
			out.method_10814(region.getParentId() == null ? "" : region.getParentId());

			List<String> children = new ArrayList<>();
			if (region.getChildrenIds() != null && !region.getChildrenIds().isEmpty()) {
				children.addAll(region.getChildrenIds());
			} else {
				children.addAll(childrenByParent.getOrDefault(region.getId(), List.of()));
			}

			out.method_10804(children.size());
			for (String childId : children) {
				out.method_10814(childId);
			}
		}
		ServerPlayNetworking.send(player, ArdaMusicPackets.SYNC_REGIONS, out);
	}

	private static void syncMusicConfig(class_3222 player) {
		class_2540 out = new class_2540(Unpooled.buffer());
		MusicConfigSyncCodec.write(out, player);
		ServerPlayNetworking.send(player, ArdaMusicPackets.SYNC_MUSIC_CONFIG, out);
	}

	/**
	 * Each player gets a snapshot built separately by MusicConfigSyncCodec.write for that player.
	 */
	static void broadcastMusicConfig(List<class_3222> players) {
		for (class_3222 player : players) {
			syncMusicConfig(player);
		}
	}

	static void sendOpResult(class_3222 player, boolean success, String message) {
		class_2540 out = new class_2540(Unpooled.buffer());
		out.writeBoolean(success);
		// A null message is sent as "", so the client can always read a string after the flag.
		out.method_10814(message == null ? "" : message);
		ServerPlayNetworking.send(player, ArdaMusicPackets.OP_RESULT, out);
	}

	private static String friendlyTrackName(String trackId) {
		if (trackId == null || trackId.isBlank()) {
			return "Unknown Track";
		}
		String name = trackId;
		// Both separators are checked, so "music\\shire/theme.ogg" gives "theme.ogg". Then ".ogg"
		// is stripped regardless of case, giving "theme". An id ending in a slash keeps its full
		// text, because slash + 1 equals the length.
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (slash >= 0 && slash + 1 < name.length()) {
			name = name.substring(slash + 1);
		}
		if (name.toLowerCase(Locale.ROOT).endsWith(".ogg")) {
			name = name.substring(0, name.length() - 4);
		}
		return name;
	}
}
