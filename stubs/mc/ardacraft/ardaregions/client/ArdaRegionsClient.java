package mc.ardacraft.ardaregions.client;

/** Stand-in for ArdaRegions' client entry. */
public final class ArdaRegionsClient {
    private static final ClientRegionManager REGION_MANAGER = new ClientRegionManager();

    public static ClientRegionManager getRegionManager() {
        return REGION_MANAGER;
    }
}
