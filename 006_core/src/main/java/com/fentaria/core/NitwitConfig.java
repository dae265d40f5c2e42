/*
 * Loads the adaptive performance settings once from nitwit.properties, upgrades the file when
 * needed, and exposes the settings as clamped public final fields. get lazily calls load, which
 * reads the file and either merges in missing defaults or replaces the contents with DEFAULTS when
 * the file holds exactly one of two known legacy default sets; it then stamps the schema marker
 * and writes the file back if anything changed. The constructor parses each key with its fallback
 * and clamps it, so unreadable or out-of-range values never reach callers.
 */
package com.fentaria.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class NitwitConfig {
    private static final Logger LOG = Logger.getLogger("Nitwit");
    private static final String FILE_NAME = "nitwit.properties";
    private static final int CONFIG_SCHEMA = 3;
    /**
     * Volatile, so the unsynchronized first read in get sees a fully built instance.
     */
    private static volatile NitwitConfig instance;
    /**
     * Current defaults; config_schema is written as CONFIG_SCHEMA + 1, which is 4, marking a file
     * that needs no migration.
     */
    private static final String[][] DEFAULTS = {
        { "adaptive_performance", "true" }, { "adaptive_render_distance", "true" },
        { "adaptive_entity_distance", "true" }, { "adaptive_particles", "true" },
        { "adaptive_simulation_distance", "true" }, { "diagnostics", "false" },
        { "min_render_distance", "6" }, { "max_render_distance_reduction", "12" },
        { "min_simulation_distance", "4" }, { "max_simulation_distance_reduction", "6" },
        { "overload_frames", "30" }, { "recovery_frames", "300" },
        { "report_interval_seconds", "60" }, { "slow_server_tick_ms", "50.0" },
        { "config_schema", Integer.toString(CONFIG_SCHEMA + 1) }
    };
    /**
     * The schema-3 default set: a file that matches it exactly, including config_schema 3, is
     * treated as unedited and replaced by DEFAULTS.
     */
    private static final String[][] SAFE_STABILITY_DEFAULTS = {
        { "adaptive_performance", "true" }, { "adaptive_render_distance", "true" },
        { "adaptive_entity_distance", "true" }, { "adaptive_particles", "true" },
        { "adaptive_simulation_distance", "true" }, { "diagnostics", "false" },
        { "min_render_distance", "6" }, { "max_render_distance_reduction", "12" },
        { "min_simulation_distance", "4" }, { "max_simulation_distance_reduction", "6" },
        { "overload_frames", "20" }, { "recovery_frames", "240" },
        { "report_interval_seconds", "60" }, { "slow_server_tick_ms", "50.0" },
        { "config_schema", Integer.toString(CONFIG_SCHEMA) }
    };
    /**
     * Default set for files without any config_schema key; an exact match of these 14 entries is
     * likewise replaced.
     */
    private static final String[][] ORIGINAL_DEFAULTS = {
        { "adaptive_performance", "true" }, { "adaptive_render_distance", "true" },
        { "adaptive_entity_distance", "true" }, { "adaptive_particles", "true" },
        { "adaptive_simulation_distance", "true" }, { "diagnostics", "true" },
        { "min_render_distance", "6" }, { "max_render_distance_reduction", "6" },
        { "min_simulation_distance", "4" }, { "max_simulation_distance_reduction", "4" },
        { "overload_frames", "30" }, { "recovery_frames", "180" },
        { "report_interval_seconds", "30" }, { "slow_server_tick_ms", "50.0" }
    };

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
     * Missing keys fall back to the same values as DEFAULTS. Numbers are then clamped, so
     * min_render_distance 40 becomes 32 and overload_frames 5 becomes 15.
     */
    private NitwitConfig(Properties p) {
        adaptivePerformance = bool(p, "adaptive_performance", true);
        adaptiveRenderDistance = bool(p, "adaptive_render_distance", true);
        adaptiveEntityDistance = bool(p, "adaptive_entity_distance", true);
        adaptiveParticles = bool(p, "adaptive_particles", true);
        adaptiveSimulationDistance = bool(p, "adaptive_simulation_distance", true);
        diagnostics = bool(p, "diagnostics", false);
        minRenderDistance = clamp(integer(p, "min_render_distance", 6), 2, 32);
        maxRenderDistanceReduction = clamp(integer(p, "max_render_distance_reduction", 12), 2, 16);
        minSimulationDistance = clamp(integer(p, "min_simulation_distance", 4), 2, 16);
        maxSimulationDistanceReduction = clamp(integer(p, "max_simulation_distance_reduction", 6), 1, 12);
        overloadFrames = clamp(integer(p, "overload_frames", 30), 15, 240);
        recoveryFrames = clamp(integer(p, "recovery_frames", 300), 60, 1200);
        reportIntervalSeconds = clamp(integer(p, "report_interval_seconds", 60), 5, 300);
        slowServerTickMs = clamp(decimal(p, "slow_server_tick_ms", 50.0D), 20.0D, 1000.0D);
    }

    /**
     * Double-checked locking: once the instance is built, the fast path returns without locking,
     * and the synchronized block ensures load runs at most once.
     */
    public static NitwitConfig get() {
        NitwitConfig value = instance;
        if (value != null) return value;
        synchronized (NitwitConfig.class) {
            if (instance == null) instance = load();
            return instance;
        }
    }

    private static NitwitConfig load() {
        Properties p = new Properties();
        boolean changed = false;
        Path path = configPath();
        try {
            boolean existed = Files.exists(path);
            if (existed) {
                try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    p.load(reader);
                }
            }
            // A missing or unparseable marker reads as 0.
            int schema = integer(p, "config_schema", 0);
            // Replacement happens only for an existing file whose marker is below 4 and whose
            // contents exactly match a legacy default set. For example, a schema-3 file with
            // overload_frames changed to 25 keeps its values, gains any absent keys and is stamped
            // 4.
            if (!existed || schema >= CONFIG_SCHEMA + 1 || !isUntouchedLegacyDefaults(p)) {
                changed |= addMissingDefaults(p);
                if (schema < CONFIG_SCHEMA + 1) {
                    p.setProperty("config_schema", Integer.toString(CONFIG_SCHEMA + 1));
                    changed = true;
                }
                if (!existed) changed = true;
            } else {
                // Overwrites every key, so an unedited schema-3 file gets overload_frames 30 and
                // recovery_frames 300.
                applyDefaults(p);
                changed = true;
            }
            // The file is written only when something was added, stamped or created, so a current,
            // complete file is left as it is.
            if (changed) {
                Path parent = path.getParent();
                if (parent != null) Files.createDirectories(parent);
                try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                    p.store(writer, "Nitwit adaptive performance settings. Back up this file before manual edits.");
                }
            }
        } catch (Throwable t) {
            // On any read or write failure, the error is logged and whatever properties were
            // loaded so far are kept; the constructor's fallbacks cover the rest.
            LOG.log(Level.WARNING, "Could not read or write Nitwit config; stable defaults will be used where values are missing.", t);
        }
        return new NitwitConfig(p);
    }

    /**
     * A marker that is present but unparseable reads as version 0 and is compared against
     * SAFE_STABILITY_DEFAULTS, whose config_schema 3 entry then cannot match, so such a file is
     * kept. Versions above 3 are never treated as legacy.
     */
    private static boolean isUntouchedLegacyDefaults(Properties p) {
        String schema = p.getProperty("config_schema");
        int version = integer(p, "config_schema", 0);
        if (schema == null) {
            // Files without a schema marker count as untouched only if they hold exactly the
            // original defaults, so edited settings are never replaced.
            return matchesExactly(p, ORIGINAL_DEFAULTS);
        }
        if (version <= CONFIG_SCHEMA) {
            return matchesExactly(p, SAFE_STABILITY_DEFAULTS);
        }
        return false;
    }

    /**
     * The size check rejects files with extra keys, so any added property counts as an edit.
     */
    private static boolean matchesExactly(Properties p, String[][] expected) {
        if (p.size() != expected.length) return false;
        for (String[] entry : expected) {
            if (!entry[1].equals(p.getProperty(entry[0]))) return false;
        }
        return true;
    }

    private static void applyDefaults(Properties p) {
        for (String[] entry : DEFAULTS) p.setProperty(entry[0], entry[1]);
    }

    /**
     * Only absent keys are added; existing values, even invalid ones, are left for the constructor
     * to fall back on or clamp. Returns whether any key was added.
     */
    private static boolean addMissingDefaults(Properties p) {
        boolean changed = false;
        for (String[] entry : DEFAULTS) {
            if (!p.containsKey(entry[0])) {
                p.setProperty(entry[0], entry[1]);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Asks the Fabric loader for its config directory through reflection. If the class or the
     * calls fail, or the result is not a Path, the method uses config/nitwit.properties relative
     * to the working directory.
     */
    public static Path configPath() {
        try {
            Class<?> loader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = loader.getMethod("getInstance").invoke(null);
            Object configDir = loader.getMethod("getConfigDir").invoke(instance);
            if (configDir instanceof Path path) return path.resolve(FILE_NAME);
        } catch (Throwable t) {
            LOG.log(Level.FINE, "Fabric config directory unavailable; using game-relative config path.", t);
        }
        return Path.of("config", FILE_NAME);
    }

    /**
     * Any text other than true, ignoring case, reads as false.
     */
    private static boolean bool(Properties p, String key, boolean fallback) {
        String value = p.getProperty(key); return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    /**
     * Trims before parsing; a value such as 12.5 or abc throws NumberFormatException and yields
     * the fallback.
     */
    private static int integer(Properties p, String key, int fallback) {
        try { return Integer.parseInt(p.getProperty(key, Integer.toString(fallback)).trim()); }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * NaN and Infinity parse successfully but are rejected as non-finite, returning the fallback.
     */
    private static double decimal(Properties p, String key, double fallback) {
        try {
            double value = Double.parseDouble(p.getProperty(key, Double.toString(fallback)).trim());
            return Double.isFinite(value) ? value : fallback;
        } catch (RuntimeException ignored) { return fallback; }
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Builds a config from empty properties, so every field takes its fallback without touching
     * the file.
     */
    static NitwitConfig testDefaults() { return new NitwitConfig(new Properties()); }
}
