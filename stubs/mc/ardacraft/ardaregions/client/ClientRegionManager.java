package mc.ardacraft.ardaregions.client;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.server.ServerRegionManager;

import net.minecraft.class_310;
import net.minecraft.class_746;

/** Stand-in for ArdaRegions' client region lookup: the regions around the client player's x/z (shared with the server store). */
public class ClientRegionManager {
    public Region getCurrentDeepestRegion() {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            return null;
        }
        Region deepest = null;
        int deepestDepth = -1;
        for (Region region : regions().values()) {
            int depth = getChain(region).size();
            if (region.contains(player.method_23317(), player.method_23321()) && depth > deepestDepth) {
                deepest = region;
                deepestDepth = depth;
            }
        }
        return deepest;
    }

    /** Outermost first, deepest last. */
    public List<Region> getCurrentRegionChain() {
        return getChain(getCurrentDeepestRegion());
    }

    private static List<Region> getChain(Region deepest) {
        LinkedList<Region> chain = new LinkedList<>();
        for (Region region = deepest; region != null; region = regions().get(region.getParentId())) {
            chain.addFirst(region);
        }
        return chain;
    }

    private static Map<String, Region> regions() {
        return ServerRegionManager.getInstance().getAllRegions();
    }
}
