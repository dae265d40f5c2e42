/*
 * Loads the mod's settings once from a properties file in the loader's config directory and
 * exposes them as immutable public fields. get() lazily builds the single instance through load().
 * load() reads the file if it exists, adds any missing keys through addMissingDefaults, and
 * rewrites the file when it was absent or gained keys. The constructor then parses each key with a
 * fallback and clamps numbers into fixed ranges, so a malformed or out-of-range entry still yields
 * a usable setting. If loading fails, the error is logged and the instance is built from whatever
 * properties were read before the failure.
 */
package com.fentaria.core;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fabricmc.loader.api.FabricLoader;

public final class NitwitConfig {
    private static final Logger LOG = Logger.getLogger("Nitwit");
    private static final String FILE_NAME = "nitwit.properties";
    /**
     * Written only once, under the class lock in get(). It is volatile so that the unlocked first
     * read in get() sees a fully constructed object.
     */
    private static volatile NitwitConfig instance;

    public final boolean adaptivePerformance;

    public final boolean adaptiveRenderDistance;
    public final boolean adaptiveEntityDistance;
    public final boolean adaptiveParticles;
    public final boolean adaptiveSimulationDistance;
    public final boolean diagnostics;

    public final int minRenderDistance;
    public final int maxRenderDistanceReduction;
    public final int minSimulationDistance;
    public final int maxSimulationDistanceReduction;
    public final int overloadFrames;
    public final int recoveryFrames;
    public final int reportIntervalSeconds;
    public final double slowServerTickMs;

    /**
     * Each default here matches the text written by addMissingDefaults. An unparsable integer
     * falls back to its default before clamping, so min_render_distance=abc gives 6; a value of 1
     * is raised to 2, and 40 is lowered to 32.
     */
    private NitwitConfig(Properties p) {
        adaptivePerformance = bool(p, "adaptive_performance", true);
        adaptiveRenderDistance = bool(p, "adaptive_render_distance", true);
        adaptiveEntityDistance = bool(p, "adaptive_entity_distance", true);
        adaptiveParticles = bool(p, "adaptive_particles", true);
        adaptiveSimulationDistance = bool(p, "adaptive_simulation_distance", true);
        diagnostics = bool(p, "diagnostics", true);

        minRenderDistance = clamp(integer(p, "min_render_distance", 6), 2, 32);
        maxRenderDistanceReduction = clamp(integer(p, "max_render_distance_reduction", 6), 2, 16);
        minSimulationDistance = clamp(integer(p, "min_simulation_distance", 4), 2, 16);
        maxSimulationDistanceReduction = clamp(integer(p, "max_simulation_distance_reduction", 4), 1, 12);
        overloadFrames = clamp(integer(p, "overload_frames", 30), 15, 240);
        recoveryFrames = clamp(integer(p, "recovery_frames", 180), 60, 1200);
        reportIntervalSeconds = clamp(integer(p, "report_interval_seconds", 30), 5, 300);
        // A non-finite or unparsable slow_server_tick_ms gives 50.0, and a value of 10 becomes
        // 20.0.
        slowServerTickMs = clamp(decimal(p, "slow_server_tick_ms", 50.0), 20.0, 1000.0);
    }

    /**
     * Double-checked locking: once the instance exists, the fast path returns without locking. The
     * second check inside the lock stops two threads from both calling load().
     */
    public static NitwitConfig get() {
        NitwitConfig current = instance;
        if (current != null) {
            return current;
        }
        synchronized (NitwitConfig.class) {
            current = instance;
            if (current == null) {
                instance = current = load();
            }
            return current;
        }
    }

    private static NitwitConfig load() {
        Properties p = new Properties();
        try {
            Path path = configPath();
            // The directory is created first so that the writer below does not fail for lack of a
            // parent folder.
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    p.load(reader);
                }
            }
            // Values already in the file are kept, and only absent keys are added. store() writes
            // every key in p, replacing the file's previous contents.
            boolean changed = addMissingDefaults(p);
            if (!Files.exists(path) || changed) {
                try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                    p.store(writer,
                            "Nitwit adaptive performance settings. Set adaptive_performance=false to disable all automatic adjustments.");
                }
            }
        } catch (Throwable error) {
            // Because Throwable is caught, even an Error leaves p holding whatever was read or
            // added before the failure. The constructor supplies per-key defaults for anything
            // still missing.
            LOG.log(Level.WARNING, "Could not read/write Nitwit config; safe defaults will be used.", error);
        }
        return new NitwitConfig(p);
    }

    /**
     * Returns true only when at least one key was added, and load() uses that result to decide
     * whether to rewrite the file.
     */
    private static boolean addMissingDefaults(Properties p) {
        Properties defaults = new Properties();
defaults.setProperty("adaptive_performance", "true");
defaults.setProperty("adaptive_render_distance", "true");
defaults.setProperty("adaptive_entity_distance", "true");
defaults.setProperty("adaptive_particles", "true");
defaults.setProperty("adaptive_simulation_distance", "true");
defaults.setProperty("diagnostics", "true");
defaults.setProperty("min_render_distance", "6");
defaults.setProperty("max_render_distance_reduction", "6");
defaults.setProperty("min_simulation_distance", "4");
defaults.setProperty("max_simulation_distance_reduction", "4");
defaults.setProperty("overload_frames", "30");
defaults.setProperty("recovery_frames", "180");
defaults.setProperty("report_interval_seconds", "30");
defaults.setProperty("slow_server_tick_ms", "50.0");
        boolean changed = false;
        for (String key : defaults.stringPropertyNames()) {
            if (!p.containsKey(key)) {
                p.setProperty(key, defaults.getProperty(key));
                changed = true;
            }
        }
        return changed;
    }

    public static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    private static boolean bool(Properties p, String key, boolean def) {
        String value = p.getProperty(key);
        // Boolean.parseBoolean returns true only for "true", ignoring case. Any other value that
        // is present, such as "yes", reads as false rather than as the default.
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }

    private static int integer(Properties p, String key, int def) {
        try {
            // A missing key parses the default's own text. A NumberFormatException is a
            // RuntimeException, so "6.5" or an empty value also yields def.
            return Integer.parseInt(p.getProperty(key, Integer.toString(def)).trim());
        } catch (RuntimeException ignored) {
            return def;
        }
    }

    private static double decimal(Properties p, String key, double def) {
        try {
            double value = Double.parseDouble(p.getProperty(key, Double.toString(def)).trim());
            // Rejects NaN and the infinities, which parseDouble accepts as text such as "NaN" or
            // "Infinity".
            return Double.isFinite(value) ? value : def;
        } catch (RuntimeException ignored) {
            return def;
        }
    }

    private static int clamp(int value, int min, int max) {
        // Bounds value to the range min to max; because min is applied last, it wins if min
        // exceeds max.
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Builds an instance from empty properties, which gives every field its default without
     * touching the file system.
     */
    static NitwitConfig testDefaults() { return new NitwitConfig(new Properties()); }
}
