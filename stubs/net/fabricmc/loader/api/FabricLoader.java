package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Stand-in for Fabric Loader: the config folder is {@code <game dir>/config}, game dir from -Dfabric.gameDir (default "."). */
public interface FabricLoader {
    static FabricLoader getInstance() {
        return () -> Path.of(System.getProperty("fabric.gameDir", ".")).resolve("config");
    }

    Path getConfigDir();
}
