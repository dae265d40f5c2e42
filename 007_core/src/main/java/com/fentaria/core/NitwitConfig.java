/*
 * Loads the adaptive-performance settings once per process from a properties file, repairs or
 * upgrades that file, and exposes the parsed values as public fields of one shared instance. get()
 * builds the instance on first use through load(). load() reads the file and replaces it when it
 * exactly matches an older default set; otherwise it adds missing keys. It then pins four keys and
 * writes the file back only if something changed. The constructor parses each key with its own
 * fallback, clamps it and applies fixed overrides, so the fields hold usable values even when
 * reading or writing fails.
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

public final class NitwitConfig {
    private static final Logger LOG = Logger.getLogger("Nitwit");
    private static final String FILE_NAME = "nitwit.properties";
    private static final int CONFIG_SCHEMA = 5;
    /**
     * Volatile so the unlocked read in get() sees a fully built instance once another thread has
     * published it.
     */
    private static volatile NitwitConfig instance;
    /**
     * Current defaults, written whole into new files and over recognised legacy sets, and used key
     * by key to fill gaps; its config_schema of 6 is what keeps later loads out of the legacy
     * checks.
     */
    private static final String[][] DEFAULTS = {
        {"adaptive_performance", "true"}, {"adaptive_render_distance", "false"},
        {"adaptive_entity_distance", "true"}, {"adaptive_particles", "true"},
        {"adaptive_simulation_distance", "false"}, {"diagnostics", "false"},
        {"min_render_distance", "4"}, {"max_render_distance_reduction", "16"},
        {"min_simulation_distance", "4"}, {"max_simulation_distance_reduction", "6"},
        {"overload_frames", "120"}, {"recovery_frames", "1200"}, {"report_interval_seconds", "60"},
        {"slow_server_tick_ms", "50.0"}, {"config_schema", "6"}
    };
    /**
     * Legacy set with no config_schema key; a file lacking that key is compared only against this
     * table.
     */
    private static final String[][] ORIGINAL_DEFAULTS = {
        {"adaptive_performance", "true"}, {"adaptive_render_distance", "true"},
        {"adaptive_entity_distance", "true"}, {"adaptive_particles", "true"},
        {"adaptive_simulation_distance", "true"}, {"diagnostics", "true"},
        {"min_render_distance", "6"}, {"max_render_distance_reduction", "6"},
        {"min_simulation_distance", "4"}, {"max_simulation_distance_reduction", "4"},
        {"overload_frames", "30"}, {"recovery_frames", "180"}, {"report_interval_seconds", "30"},
        {"slow_server_tick_ms", "50.0"}
    };
    /**
     * Legacy set stamped with config_schema 3; it matches only a file whose schema value is
     * exactly 3.
     */
    private static final String[][] SCHEMA_3_DEFAULTS = {
        {"adaptive_performance", "true"}, {"adaptive_render_distance", "true"},
        {"adaptive_entity_distance", "true"}, {"adaptive_particles", "true"},
        {"adaptive_simulation_distance", "true"}, {"diagnostics", "true"},
        {"min_render_distance", "6"}, {"max_render_distance_reduction", "6"},
        {"min_simulation_distance", "4"}, {"max_simulation_distance_reduction", "4"},
        {"overload_frames", "20"}, {"recovery_frames", "240"}, {"report_interval_seconds", "60"},
        {"slow_server_tick_ms", "50.0"}, {"config_schema", "3"}
    };

    private static final String[][] SCHEMA_4_DEFAULTS = {
        {"adaptive_performance", "true"}, {"adaptive_render_distance", "true"},
        {"adaptive_entity_distance", "true"}, {"adaptive_particles", "true"},
        {"adaptive_simulation_distance", "true"}, {"diagnostics", "false"},
        {"min_render_distance", "6"}, {"max_render_distance_reduction", "12"},
        {"min_simulation_distance", "4"}, {"max_simulation_distance_reduction", "6"},
        {"overload_frames", "30"}, {"recovery_frames", "300"}, {"report_interval_seconds", "60"},
        {"slow_server_tick_ms", "50.0"}, {"config_schema", "4"}
    };

    public final boolean adaptivePerformance;
    /**
     * The non-final fields are assigned a second time at the end of the constructor, which a final
     * field would not allow.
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
    public int overloadFrames;
    public int recoveryFrames;
    public final int reportIntervalSeconds;
    public final double slowServerTickMs;

    /**
     * Each key is read with a fallback used when it is absent or unparseable and is then clamped,
     * so min_render_distance=40 becomes 32 and max_render_distance_reduction=abc becomes 16. These
     * fallbacks are separate from DEFAULTS and matter when load() could not fill the properties.
     */
    private NitwitConfig(Properties p) {
        adaptivePerformance = bool(p, "adaptive_performance", true);
        adaptiveRenderDistance = bool(p, "adaptive_render_distance", true);
        adaptiveEntityDistance = bool(p, "adaptive_entity_distance", true);
        adaptiveParticles = bool(p, "adaptive_particles", true);
        adaptiveSimulationDistance = bool(p, "adaptive_simulation_distance", true);
        diagnostics = bool(p, "diagnostics", false);
        minRenderDistance = clamp(integer(p, "min_render_distance", 4), 2, 32);
        maxRenderDistanceReduction = clamp(integer(p, "max_render_distance_reduction", 16), 2, 16);
        minSimulationDistance = clamp(integer(p, "min_simulation_distance", 4), 2, 16);
        maxSimulationDistanceReduction = clamp(integer(p, "max_simulation_distance_reduction", 6), 1, 12);
        overloadFrames = clamp(integer(p, "overload_frames", 120), 15, 240);
        recoveryFrames = clamp(integer(p, "recovery_frames", 300), 60, 1200);
        reportIntervalSeconds = clamp(integer(p, "report_interval_seconds", 60), 5, 300);
        slowServerTickMs = clamp(decimal(p, "slow_server_tick_ms", 50), 20, 1000);
        // Distance adaptation is always off, and the frame windows have fixed lower bounds,
        // whatever the loaded file says.
        adaptiveRenderDistance = false;
        adaptiveSimulationDistance = false;
        // After clamping to 15..240 and 60..1200, these floors leave overloadFrames in 90..240 and
        // recoveryFrames in 900..1200; file values of 30 and 180 yield 90 and 900.
        overloadFrames = Math.max(overloadFrames, 90);
        recoveryFrames = Math.max(recoveryFrames, 900);
    }

    /**
     * The fast path returns the published instance without locking; the second read inside the
     * lock makes racing first callers share a single load() instead of each reading and writing
     * the file.
     */
    public static NitwitConfig get() {
        NitwitConfig current = instance;
        if (current != null) return current;
        synchronized (NitwitConfig.class) {
            current = instance;
            if (current == null) instance = current = load();
            return current;
        }
    }

    /**
     * No exception leaves this method: any Throwable is logged, and the constructor falls back to
     * its own defaults for whatever keys the Properties object had not received before the
     * failure.
     */
    private static NitwitConfig load() {
        Properties properties = new Properties();
        boolean changed = false;
        Path path = configPath();
        try {
            boolean existed = Files.exists(path);
            if (existed) {
                try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
            }
            // A missing or non-numeric config_schema yields 0, which sends an existing file
            // through the legacy checks below.
            int schema = integer(properties, "config_schema", 0);
            if (!existed) { applyDefaults(properties); changed = true; }
            else if (schema < 6 && isUntouchedLegacyDefaults(properties, schema)) {
                // A configuration that exactly matches one of the older default sets is
                // treated as a stale default set and replaced. Any other file keeps its
                // values and only gains missing keys.
                applyDefaults(properties); changed = true;
            }
            else {
                // Existing values, even unparseable ones, stay in the file as written; the
                // constructor copes with them.
                changed |= addMissingDefaults(properties);
                if (schema < 6) { properties.setProperty("config_schema", Integer.toString(6)); changed = true; }
            }
            // These values are not player-settable; any other value in the file is overwritten.
            if (!Objects.equals(properties.setProperty("adaptive_render_distance", "false"), "false")) changed = true;
            if (!Objects.equals(properties.setProperty("adaptive_simulation_distance", "false"), "false")) changed = true;
            if (!Objects.equals(properties.setProperty("overload_frames", "120"), "120")) changed = true;
            if (!Objects.equals(properties.setProperty("recovery_frames", "1200"), "1200")) changed = true;
            // An up-to-date file is not rewritten, so normal loads leave it untouched.
            if (changed) {
                Path parent = path.getParent();
                if (parent != null) Files.createDirectories(parent);
                try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                    properties.store(writer, "Nitwit adaptive performance settings. Back up this file before manual edits.");
                }
            }
        } catch (Throwable error) {
            LOG.log(Level.WARNING, "Could not read or write Nitwit config; stable defaults will be used where values are missing.", error);
        }
        return new NitwitConfig(properties);
    }

    /**
     * Schema 5 matches none of these branches, so a schema-5 file keeps its values and is only
     * restamped as 6.
     */
    private static boolean isUntouchedLegacyDefaults(Properties properties, int schema) {
        if (properties.getProperty("config_schema") == null) return matchesExactly(properties, ORIGINAL_DEFAULTS);
        if (schema <= 3 && matchesExactly(properties, SCHEMA_3_DEFAULTS)) return true;
        return schema == 4 && matchesExactly(properties, SCHEMA_4_DEFAULTS);
    }

    /**
     * The size check rejects files with extra keys, and values are compared as raw strings, so
     * slow_server_tick_ms=50 fails against 50.0 and such a file counts as edited.
     */
    private static boolean matchesExactly(Properties properties, String[][] expected) {
        if (properties.size() != expected.length) return false;
        for (String[] entry : expected) if (!entry[1].equals(properties.getProperty(entry[0]))) return false;
        return true;
    }

    /**
     * Overwrites every key listed in DEFAULTS and leaves other keys in place; a matched legacy set
     * has no extra keys, so the result equals DEFAULTS.
     */
    private static void applyDefaults(Properties target) { for (String[] entry : DEFAULTS) target.setProperty(entry[0], entry[1]); }

    /**
     * Adds only absent keys and reports whether anything was added.
     */
    private static boolean addMissingDefaults(Properties target) {
        boolean changed = false;
        for (String[] entry : DEFAULTS) {
            if (!target.containsKey(entry[0])) { target.setProperty(entry[0], entry[1]); changed = true; }
        }
        return changed;
    }

    /**
     * The loader is found through reflection so this class links without Fabric present; a missing
     * class, a failing call or a non-Path result all lead to config/nitwit.properties relative to
     * the working directory.
     */
    public static Path configPath() {
        try {
            Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = loaderClass.getMethod("getInstance").invoke(null);
            Object config = loaderClass.getMethod("getConfigDir").invoke(loader);
            if (config instanceof Path) return ((Path) config).resolve(FILE_NAME);
        } catch (Throwable ignored) {
            LOG.log(Level.FINE, "Fabric config directory unavailable; using game-relative config path.", ignored);
        }
        return Path.of("config", FILE_NAME);
    }

    /**
     * Boolean.parseBoolean is true only for true in any letter case, so yes or 1 read as false,
     * not as the fallback; the fallback applies only to an absent key.
     */
    private static boolean bool(Properties p, String k, boolean d) {
        String value = p.getProperty(k); return value == null ? d : Boolean.parseBoolean(value.trim());
    }

    /**
     * An absent key parses the fallback's own text; a value such as 12.5 or an overflowing number
     * throws and returns the fallback, unclamped.
     */
    private static int integer(Properties p, String k, int d) {
        try { return Integer.parseInt(p.getProperty(k, Integer.toString(d)).trim()); }
        catch (RuntimeException ignored) { return d; }
    }

    /**
     * parseDouble accepts NaN and Infinity, so the finiteness check sends those to the fallback
     * too.
     */
    private static double decimal(Properties p, String k, double d) {
        try { double value = Double.parseDouble(p.getProperty(k, Double.toString(d)).trim()); return Double.isFinite(value) ? value : d; }
        catch (RuntimeException ignored) { return d; }
    }

    /**
     * For example, clamp(40, 2, 32) gives 32 and clamp(0, 2, 32) gives 2.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Built from an empty Properties without touching the file or the shared instance, so every
     * field comes from the constructor's fallbacks and overrides, giving recoveryFrames 900 rather
     * than the 1200 in DEFAULTS.
     */
    static NitwitConfig testDefaults() { return new NitwitConfig(new Properties()); }
}
