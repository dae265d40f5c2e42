package com.fentaria.core;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Holds the mod's settings as a lazily loaded singleton read from a properties file in the
 * loader's config directory. load creates the directory and writes a defaults file when none
 * exists, then reads it. If any step fails, a warning is logged and the constructor works from
 * whatever properties were read. Each value is parsed with a fallback and then clamped into a
 * fixed range. Some bounds depend on fields set earlier, so the order of assignments in the
 * constructor matters.
 */
public final class NitwitConfig {
    private static final Logger LOG = Logger.getLogger("Nitwit");
    private static final String FILE_NAME = "nitwit.properties";

    /**
     * Volatile so the unlocked read in get() sees a fully constructed instance published by
     * another thread.
     */
    private static volatile NitwitConfig instance;

    public final boolean adaptiveEntityRenderCulling;
    public final boolean protectNamedEntities;
    public final boolean protectGlowingEntities;
    public final boolean diagnostics;
    public final int maxRenderDistance;
    public final int minRenderDistance;
    public final int distanceStep;
    public final int alwaysRenderWithinBlocks;
    public final int overloadFrames;
    public final int recoveryFrames;
    public final double overloadFrameMs;
    public final double recoveryFrameMs;
    public final int reportIntervalSeconds;
    public final double slowServerTickMs;

    private NitwitConfig(Properties properties) {
        // Entity render culling is always disabled; the config option is written but never read.
        this.adaptiveEntityRenderCulling = false;
        this.protectNamedEntities = bool(properties, "protect_named_entities", false);
        this.protectGlowingEntities = bool(properties, "protect_glowing_entities", true);
        this.diagnostics = bool(properties, "diagnostics", true);
        // max_render_distance is assigned first because the clamp on the next line uses it as its
        // upper bound.
        this.maxRenderDistance = clamp(integer(properties, "max_render_distance", 128), 32, 512);
        // The upper bound is the max just read: max 40 with min_render_distance=64 gives min 40.
        this.minRenderDistance = clamp(integer(properties, "min_render_distance", 32), 16, this.maxRenderDistance);
        this.distanceStep = clamp(integer(properties, "distance_step", 8), 4, 32);
        this.alwaysRenderWithinBlocks = clamp(integer(properties, "always_render_within_blocks", 16), 8, 64);
        this.overloadFrames = clamp(integer(properties, "overload_frames", 12), 4, 120);
        this.recoveryFrames = clamp(integer(properties, "recovery_frames", 120), 20, 1200);
        this.overloadFrameMs = clamp(decimal(properties, "overload_frame_ms", 40.0), 20.0, 250.0);
        // Recovery stays at least 1 ms below overload, so the two thresholds never meet: with
        // overload at 20, recovery falls within 10..19.
        this.recoveryFrameMs = clamp(decimal(properties, "recovery_frame_ms", 28.0), 10.0, this.overloadFrameMs - 1.0);
        this.reportIntervalSeconds = clamp(integer(properties, "report_interval_seconds", 15), 5, 300);
        this.slowServerTickMs = clamp(decimal(properties, "slow_server_tick_ms", 50.0), 20.0, 1000.0);
    }

    public static NitwitConfig get() {
        NitwitConfig current = instance;
        // Fast path without locking once loaded; the check is repeated under the lock so that only
        // one thread runs load().
        if (current != null) return current;
        synchronized (NitwitConfig.class) {
            if (instance == null) {
                instance = load();
            }
            return instance;
        }
    }

    private static NitwitConfig load() {
        Properties properties = new Properties();
        try {
            Path configDir = FabricLoader.getInstance().getConfigDir();
            Path path = configDir.resolve(FILE_NAME);
            Files.createDirectories(path.getParent());
            // A file that already exists is never overwritten, so user edits survive restarts.
            if (Files.notExists(path)) {
                writeDefaults(path);
            }
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        } catch (Throwable t) {
            // Throwable is caught so that a missing loader or an I/O error still yields a config
            // built from defaults for any key not read.
            LOG.log(Level.WARNING, "Could not read Nitwit config; using safe defaults. No gameplay behavior will be changed.", t);
        }
        return new NitwitConfig(properties);
    }

    private static void writeDefaults(Path path) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("adaptive_entity_render_culling", "false");
        properties.setProperty("protect_named_entities", "false");
        properties.setProperty("protect_glowing_entities", "true");
        properties.setProperty("diagnostics", "true");
        properties.setProperty("max_render_distance", "128");
        properties.setProperty("min_render_distance", "32");
        properties.setProperty("distance_step", "8");
        properties.setProperty("always_render_within_blocks", "16");
        properties.setProperty("overload_frames", "12");
        properties.setProperty("recovery_frames", "120");
        properties.setProperty("overload_frame_ms", "40.0");
        properties.setProperty("recovery_frame_ms", "28.0");
        properties.setProperty("report_interval_seconds", "15");
        properties.setProperty("slow_server_tick_ms", "50.0");

        try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            properties.store(writer, "Nitwit cross-version diagnostics. No AI or server tick throttling is enabled.");
        }
    }

    public static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    private static boolean bool(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key);
        // Boolean.parseBoolean accepts only "true", ignoring case, so a value such as "yes" turns
        // a default-true option off.
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    private static int integer(Properties properties, String key, int fallback) {
        try {
            // The default is passed as a string so that a missing key parses to the fallback;
            // malformed text such as "12.5" throws and also returns the fallback.
            return Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)).trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double decimal(Properties properties, String key, double fallback) {
        try {
            double value = Double.parseDouble(properties.getProperty(key, Double.toString(fallback)).trim());
            // parseDouble accepts "NaN" and "Infinity", so those are rejected here before they can
            // reach the clamps.
            return Double.isFinite(value) ? value : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        // When min exceeds max, min wins; the dependent bounds in the constructor never reach that
        // case.
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    // Package-visible hook for tests without touching Fabric Loader.
    static NitwitConfig testDefaults() {
        // Every key is absent, so every field takes its built-in default after clamping.
        return new NitwitConfig(new Properties());
    }
}
