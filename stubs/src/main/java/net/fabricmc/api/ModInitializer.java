// Stand-in for Fabric Loader's ModInitializer: Fabric Loader cannot be had here.
package net.fabricmc.api;

/** The common entrypoint, called once when the game starts. */
public interface ModInitializer {
    void onInitialize();
}
