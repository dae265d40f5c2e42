// Stand-in game host: plays Fabric Loader and Minecraft for the built mod jar, since neither can be
// had here. It starts the jar's entrypoints as the game would, then runs phases of server ticks on
// an integrated server thread and of client ticks and frames on the main thread.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.jar.JarFile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.client.Minecraft;

/** Usage: GameHost MOD_JAR GAME_FOLDER [STEPS:SERVER_TICK_MS:FRAME_MS]... */
public final class GameHost {
    private GameHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: GameHost MOD_JAR GAME_FOLDER [STEPS:SERVER_TICK_MS:FRAME_MS]...");
            System.exit(2);
        }
        System.setProperty("standin.gameDir", args[1]);
        JsonObject mod;
        try (JarFile jar = new JarFile(args[0])) {
            mod = JsonParser.parseReader(new InputStreamReader(
                    jar.getInputStream(jar.getEntry("fabric.mod.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        ClassLoader loader = new URLClassLoader(new URL[]{Path.of(args[0]).toUri().toURL()}, GameHost.class.getClassLoader());
        System.out.println("Mixins " + mod.get("mixins") + " are not woven by this stand-in host.");
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(loader, name.getAsString())).onInitialize();
        }
        // Client entrypoints always run here, whereas Fabric Loader runs them only in a client
        // environment.
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(loader, name.getAsString())).onInitializeClient();
        }

        Minecraft client = new Minecraft();
        // Listeners receive a plain String as the server object, whereas real Fabric passes the
        // running MinecraftServer instance.
        Object server = "integrated server";
        client.singleplayerServer = server;
        client.level = new class_1937();
        for (int phase = 2; phase < args.length; phase++) {
            String[] parts = args[phase].split(":");
            int steps = Integer.parseInt(parts[0]);
            long serverTickMs = Long.parseLong(parts[1]);
            long frameMs = Long.parseLong(parts[2]);
            Thread serverThread = new Thread(() -> {
                for (int step = 0; step < steps; step++) {
                    ServerTickEvents.START_SERVER_TICK.listeners().forEach(listener -> listener.onStartTick(server));
                    sleep(serverTickMs);
                    ServerTickEvents.END_SERVER_TICK.listeners().forEach(listener -> listener.onEndTick(server));
                }
            }, "Server thread");
            serverThread.start();
            // Each step pairs exactly one client tick with one HUD render, whereas the real client
            // ticks at a fixed 20 per second and renders frames independently of ticks.
            for (int step = 0; step < steps; step++) {
                ClientTickEvents.START_CLIENT_TICK.listeners().forEach(listener -> listener.onStartTick(client));
                ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(client));
                sleep(frameMs);
                HudRenderCallback.EVENT.listeners().forEach(HudRenderCallback::onHudRender);
            }
            serverThread.join();
            Minecraft.Options options = client.options;
            System.out.println("After " + args[phase] + ": renderDistance=" + options.renderDistance.get()
                    + " entityDistanceScaling=" + options.entityDistanceScaling.get()
                    + " particles=" + options.particles.get()
                    + " simulationDistance=" + options.simulationDistance.get());
        }
    }

    private static Object create(ClassLoader loader, String className) throws Exception {
        return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
