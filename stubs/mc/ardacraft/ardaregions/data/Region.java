package mc.ardacraft.ardaregions.data;

import java.util.List;

/** Stand-in for ArdaRegions' Region: an x/z rectangle, optionally inside a parent region; children are not listed. */
public record Region(String getId, String getName, String getParentId, double minX, double minZ, double maxX, double maxZ) {
    public List<String> getChildrenIds() {
        return List.of();
    }

    public boolean contains(double x, double z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }
}
