// Stand-in for Fabric Loader's ClientModInitializer: Fabric Loader cannot be had here.
package net.fabricmc.api;

/** The client entrypoint, called once after the common ones. */
public interface ClientModInitializer {
    void onInitializeClient();
}
