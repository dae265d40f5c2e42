/*
 * Loads nitwit.properties once per process behind get(), migrates or completes it, writes it back
 * when anything changed, and exposes the parsed values as public fields. load reads the file if
 * present. A missing file or an unmodified older default set is replaced with the current
 * defaults, and any other file only gets its absent keys filled in. Four keys are then forced to
 * fixed values before any write. The constructor parses every key with a fallback and a range
 * clamp and applies the distance flags and frame-window floors again, so the fields hold them even
 * when load failed partway.
 */
package com.fentaria.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread-safe configuration loader. Values are clamped and fall back to defaults when the file is
 * missing or partially corrupt. Configuration I/O is best-effort: failures are logged, never thrown.
 */
public final class NitwitConfig {
    private static final Logger LOG = Logger.getLogger("Nitwit");
    private static final String FILE_NAME = "nitwit.properties";
    private static final int CONFIG_SCHEMA = 5;
    /**
     * Set once by get() under the class lock; volatile so the unlocked fast path sees a fully
     * built instance.
     */
    private static volatile NitwitConfig instance;

    /** Defaults written to a new or reset config file. */
    private static final String[][] DEFAULTS = {
            {"adaptive_performance", "true"},
            {"adaptive_render_distance", "false"},
            {"adaptive_entity_distance", "true"},
            {"adaptive_particles", "true"},
            {"adaptive_simulation_distance", "false"},
            {"diagnostics", "false"},
            {"min_render_distance", "4"},
            {"max_render_distance_reduction", "16"},
            {"min_simulation_distance", "4"},
            {"max_simulation_distance_reduction", "6"},
            {"overload_frames", "120"},
            {"recovery_frames", "1200"},
            {"report_interval_seconds", "60"},
            {"slow_server_tick_ms", "50.0"},
            {"config_schema", "6"}
    };
    /**
     * Default set of files that have no config_schema key; since it lists no such key, a match
     * needs exactly these 14 keys.
     */
    private static final String[][] ORIGINAL_DEFAULTS = {
            {"adaptive_performance", "true"},
            {"adaptive_render_distance", "true"},
            {"adaptive_entity_distance", "true"},
            {"adaptive_particles", "true"},
            {"adaptive_simulation_distance", "true"},
            {"diagnostics", "true"},
            {"min_render_distance", "6"},
            {"max_render_distance_reduction", "6"},
            {"min_simulation_distance", "4"},
            {"max_simulation_distance_reduction", "4"},
            {"overload_frames", "30"},
            {"recovery_frames", "180"},
            {"report_interval_seconds", "30"},
            {"slow_server_tick_ms", "50.0"}
    };

    /**
     * Compared only when the file's schema number is 3 or lower.
     */
    private static final String[][] SCHEMA_3_DEFAULTS = {
            {"adaptive_performance", "true"},
            {"adaptive_render_distance", "true"},
            {"adaptive_entity_distance", "true"},
            {"adaptive_particles", "true"},
            {"adaptive_simulation_distance", "true"},
            {"diagnostics", "true"},
            {"min_render_distance", "6"},
            {"max_render_distance_reduction", "6"},
            {"min_simulation_distance", "4"},
            {"max_simulation_distance_reduction", "4"},
            {"overload_frames", "20"},
            {"recovery_frames", "240"},
            {"report_interval_seconds", "60"},
            {"slow_server_tick_ms", "50.0"},
            {"config_schema", "3"}
    };

    /**
     * Compared only for schema 4; no set exists for schema 5, so a schema-5 file is always treated
     * as customized and only completed.
     */
    private static final String[][] SCHEMA_4_DEFAULTS = {
            {"adaptive_performance", "true"},
            {"adaptive_render_distance", "true"},
            {"adaptive_entity_distance", "true"},
            {"adaptive_particles", "true"},
            {"adaptive_simulation_distance", "true"},
            {"diagnostics", "false"},
            {"min_render_distance", "6"},
            {"max_render_distance_reduction", "12"},
            {"min_simulation_distance", "4"},
            {"max_simulation_distance_reduction", "6"},
            {"overload_frames", "30"},
            {"recovery_frames", "300"},
            {"report_interval_seconds", "60"},
            {"slow_server_tick_ms", "50.0"},
            {"config_schema", "4"}
    };

    public final boolean adaptivePerformance;
    /**
     * Not final because the constructor assigns it twice; it always ends false.
     */
    public boolean adaptiveRenderDistance;
    public final boolean adaptiveEntityDistance;
    public final boolean adaptiveParticles;
    public boolean adaptiveSimulationDistance;
    public final boolean diagnostics;
    public final int minRenderDistance;
    public final int maxRenderDistanceReduction;
    public final int minSimulationDistance;
    public final int maxSimulationDistanceReduction;
    /**
     * Not final because it is raised to its floor after clamping, as is recoveryFrames.
     */
    public int overloadFrames;
    public int recoveryFrames;
    public final int reportIntervalSeconds;
    /** Server-tick duration (ms) treated as slow. */
    public final double slowServerTickMs;

    private NitwitConfig(Properties properties) {
        // Missing keys take the fallback given here, which can differ from the DEFAULTS table,
        // e.g. overload_frames falls back to 45 and recovery_frames to 300.
        adaptivePerformance = bool(properties, "adaptive_performance", true);
        adaptiveRenderDistance = bool(properties, "adaptive_render_distance", true);
        adaptiveEntityDistance = bool(properties, "adaptive_entity_distance", true);
        adaptiveParticles = bool(properties, "adaptive_particles", true);
        adaptiveSimulationDistance = bool(properties, "adaptive_simulation_distance", true);
        diagnostics = bool(properties, "diagnostics", false);
        // Clamps bound out-of-range numbers, e.g. min_render_distance=40 becomes 32 and
        // max_simulation_distance_reduction=0 becomes 1.
        minRenderDistance = clamp(integer(properties, "min_render_distance", 4), 2, 32);
        maxRenderDistanceReduction = clamp(integer(properties, "max_render_distance_reduction", 16), 2, 16);
        minSimulationDistance = clamp(integer(properties, "min_simulation_distance", 4), 2, 16);
        maxSimulationDistanceReduction = clamp(integer(properties, "max_simulation_distance_reduction", 6), 1, 12);
        // With empty properties, as in testDefaults, this yields 45 and the later floor keeps it;
        // after a normal load the pinned value 120 passes through unchanged, as 1200 does for
        // recovery_frames.
        overloadFrames = clamp(integer(properties, "overload_frames", 45), 15, 240);
        recoveryFrames = clamp(integer(properties, "recovery_frames", 300), 60, 1200);
        reportIntervalSeconds = clamp(integer(properties, "report_interval_seconds", 60), 5, 300);
        slowServerTickMs = clamp(decimal(properties, "slow_server_tick_ms", 50.0D), 20.0D, 1000.0D);

        // Adaptive distance is always disabled, matching the false values that load pins in the file.
        adaptiveRenderDistance = false;
        adaptiveSimulationDistance = false;
        // Overload and recovery windows never drop below these minimums.
        overloadFrames = Math.max(overloadFrames, 30);
        recoveryFrames = Math.max(recoveryFrames, 240);
    }

    /**
     * Double-checked lazy singleton: the volatile field is copied to a local so a loaded instance
     * returns without locking, and the second null check inside the lock stops a racing caller
     * from loading again.
     */
    public static NitwitConfig get() {
        NitwitConfig current = instance;
        if (current != null) return current;
        synchronized (NitwitConfig.class) {
            if (instance == null) instance = load();
            return instance;
        }
    }

    private static NitwitConfig load() {
        Properties properties = new Properties();
        Path path = configPath();
        // Tracks whether memory differs from the file, so a file that already matches is never
        // rewritten.
        boolean write = false;
        try {
            boolean exists = Files.exists(path);
            if (exists) {
                try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    // Values are kept as raw strings here; parsing and range checks happen later
                    // in the constructor.
                    properties.load(reader);
                }
            }

            // A missing or unparseable config_schema reads as 0, below every schema number the
            // migration checks.
            int schema = integer(properties, "config_schema", 0);
            if (!exists) {
                // A missing file gets the current defaults.
                applyDefaults(properties);
                write = true;
            } else if (schema < 6 && isUntouchedLegacyDefaults(properties, schema)) {
                // Untouched older defaults are replaced; customized files are kept.
                applyDefaults(properties);
                write = true;
            } else {
                // A customized file keeps its own values, even invalid ones that the constructor
                // later replaces with fallbacks; only absent keys are added, and a schema below 6
                // is stamped as 6.
                write |= addMissingDefaults(properties);
                if (schema < 6) {
                    properties.setProperty("config_schema", Integer.toString(6));
                    write = true;
                }
            }
            // These values are pinned on every load.
            if (!Objects.equals(properties.setProperty("adaptive_render_distance", "false"), "false")) {
                write = true;
            }
            if (!Objects.equals(properties.setProperty("adaptive_simulation_distance", "false"), "false")) {
                write = true;
            }
            if (!Objects.equals(properties.setProperty("overload_frames", "120"), "120")) {
                write = true;
            }
            if (!Objects.equals(properties.setProperty("recovery_frames", "1200"), "1200")) {
                write = true;
            }

            if (write) {
                Path parent = path.getParent();
                // Creates the config directory when missing so the first run can write the file.
                if (parent != null) Files.createDirectories(parent);
                try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                    // store rewrites the whole file from the table, so comments from a hand-edited
                    // file are not carried over and key order may change.
                    properties.store(writer, "Nitwit adaptive performance settings. Back up this file before manual edits.");
                }
            }
        } catch (Throwable error) {
            // Configuration problems must not stop the mod; the constructor falls back to defaults.
            LOG.log(Level.WARNING, "Could not read or write Nitwit config; stable defaults will be used where values are missing.", error);
        }
        // Reached whether or not loading succeeded; after a failure properties may be empty or
        // partial, and the constructor's fallbacks fill the gaps.
        return new NitwitConfig(properties);
    }

    /**
     * Files without a config_schema key are compared with ORIGINAL_DEFAULTS, schema 3 or lower
     * with the schema-3 set, and schema 4 with the schema-4 set; anything else counts as
     * customized.
     */
    private static boolean isUntouchedLegacyDefaults(Properties properties, int existingSchema) {
        if (properties.getProperty("config_schema") == null) {
            return matchesExactly(properties, ORIGINAL_DEFAULTS);
        }
        if (existingSchema <= 3 && matchesExactly(properties, SCHEMA_3_DEFAULTS)) {
            return true;
        }
        return existingSchema == 4 && matchesExactly(properties, SCHEMA_4_DEFAULTS);
    }

    private static boolean matchesExactly(Properties properties, String[][] defaults) {
        // Any extra key, or any value that differs as text, marks the file customized, e.g. a
        // schema-4 file with diagnostics=true or one added key is kept.
        if (properties.size() != defaults.length) return false;
        for (String[] entry : defaults) {
            if (!entry[1].equals(properties.getProperty(entry[0]))) return false;
        }
        return true;
    }

    /**
     * Overwrites every listed key, including config_schema=6, and leaves other keys in place.
     */
    private static void applyDefaults(Properties properties) {
        for (String[] entry : DEFAULTS) {
            properties.setProperty(entry[0], entry[1]);
        }
    }

    /**
     * Returns true when at least one key was added, which is what triggers a write.
     */
    private static boolean addMissingDefaults(Properties properties) {
        boolean changed = false;
        for (String[] entry : DEFAULTS) {
            if (!properties.containsKey(entry[0])) {
                properties.setProperty(entry[0], entry[1]);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Finds the Fabric config directory through reflection, with no compile-time reference to
     * Fabric; a non-Path result or any failure falls back to config/nitwit.properties, resolved
     * against the working directory.
     */
    public static Path configPath() {
        try {
            Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = loaderClass.getMethod("getInstance").invoke(null);
            Object config = loaderClass.getMethod("getConfigDir").invoke(loader);
            if (config instanceof Path path) return path.resolve(FILE_NAME);
        } catch (Throwable ignored) {
            // Without Fabric, fall back to a path relative to the game directory.
            LOG.log(Level.FINE, "Fabric config directory unavailable; using game-relative config path.", ignored);
        }
        return Path.of("config", FILE_NAME);
    }

    private static boolean bool(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key);
        // Only a case-insensitive "true" yields true; any other text that is present, such as
        // "yes" or "1", yields false rather than the fallback.
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    private static int integer(Properties properties, String key, int fallback) {
        try {
            // For an absent key the fallback is turned into text and parsed back; a malformed
            // value such as "12a" throws NumberFormatException and also yields the fallback.
            return Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)).trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double decimal(Properties properties, String key, double fallback) {
        try {
            double v = Double.parseDouble(properties.getProperty(key, Double.toString(fallback)).trim());
            // Double.parseDouble accepts NaN and Infinity, so non-finite results are replaced by
            // the fallback too, which keeps NaN out of the clamp.
            return Double.isFinite(v) ? v : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int minimum, int maximum) {
        // For example clamp(0, 2, 32) is 2 and clamp(40, 2, 32) is 32; if the minimum exceeded the
        // maximum, the minimum would win.
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    // Test helper: avoids touching the filesystem or Fabric classes.
    static NitwitConfig testDefaults() {
        // Empty properties give every field its constructor fallback, after which the same clamps
        // and overrides apply.
        return new NitwitConfig(new Properties());
    }
}
