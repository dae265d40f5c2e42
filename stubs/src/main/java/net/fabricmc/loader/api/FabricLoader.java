// Stand-in for Fabric Loader's FabricLoader: Fabric Loader cannot be had here.
package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Knows the game folder, set by the host or a test in the system property standin.gameDir. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty("standin.gameDir", ".")).resolve("config");
    }
}
