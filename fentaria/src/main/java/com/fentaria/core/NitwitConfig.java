/*
 * Loads one shared set of adaptive-performance settings from a properties file on first use and
 * keeps it for the life of the process. get() builds the instance once. load() reads the file from
 * configPath() and then takes one of three paths: it writes fresh defaults, replaces a file that
 * exactly matches a known older default set, or keeps user values while adding missing keys and
 * raising config_schema. It then pins four keys to fixed values and rewrites the file when
 * anything changed. The constructor parses each key with a fallback and clamps it to a range, so
 * missing or malformed text still yields usable values.
 */
package com.fentaria.core;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class NitwitConfig {
    private static final Logger LOG = Logger.getLogger("Nitwit");
    private static final String FILE_NAME = "nitwit.properties";
    /**
     * Files whose config_schema is below this number are either reset, when they match a known
     * older default set, or have missing keys added and the schema raised to it.
     */
    private static final int CONFIG_SCHEMA = 6;

    /**
     * Volatile so that a thread seeing a non-null reference in get() without locking also sees the
     * fully constructed object.
     */
    private static volatile NitwitConfig instance;

    /**
     * A missing key gives true, and any text other than a case-insensitive "true" gives false.
     */
    public final boolean adaptivePerformance;
    /**
     * This field, adaptiveSimulationDistance, overloadFrames and recoveryFrames are not final
     * because the constructor assigns them again after parsing.
     */
    public boolean adaptiveRenderDistance;
    public final boolean adaptiveEntityDistance;
    public final boolean adaptiveParticles;
    public boolean adaptiveSimulationDistance;
    public final boolean diagnostics;
    /**
     * The constructor clamps this to 2..32, the render reduction to 2..16, the simulation minimum
     * to 2..16 and the simulation reduction to 1..12.
     */
    public final int minRenderDistance;
    public final int maxRenderDistanceReduction;
    public final int minSimulationDistance;
    public final int maxSimulationDistanceReduction;
    /**
     * After get() this holds 18, because load() writes that value and it survives both the clamp
     * to 15..120 and the floor of 8; testDefaults() gives 45.
     */
    public int overloadFrames;
    /**
     * After get() this holds 360, which lies inside 60..1200 and above 120; testDefaults() gives
     * 300.
     */
    public int recoveryFrames;
    /**
     * Clamped to 5..300, with a default of 60.
     */
    public final int reportIntervalSeconds;
    /**
     * Clamped to 20..1000; non-finite or unparseable text falls back to 50.
     */
    public final double slowServerTickMs;

    /**
     * Each value is read with a fallback that applies when the key is absent or malformed, then
     * clamped; for example max_render_distance_reduction=20 becomes 16, and
     * min_render_distance=abc becomes 4.
     */
    private NitwitConfig(Properties properties) {
        this.adaptivePerformance = bool(properties, "adaptive_performance", true);
        this.adaptiveRenderDistance = bool(properties, "adaptive_render_distance", true);
        this.adaptiveEntityDistance = bool(properties, "adaptive_entity_distance", true);
        this.adaptiveParticles = bool(properties, "adaptive_particles", true);
        this.adaptiveSimulationDistance = bool(properties, "adaptive_simulation_distance", true);
        this.diagnostics = bool(properties, "diagnostics", false);
        this.minRenderDistance = clamp(integer(properties, "min_render_distance", 4), 2, 32);
        this.maxRenderDistanceReduction = clamp(integer(properties, "max_render_distance_reduction", 16), 2, 16);
        this.minSimulationDistance = clamp(integer(properties, "min_simulation_distance", 4), 2, 16);
        this.maxSimulationDistanceReduction = clamp(integer(properties, "max_simulation_distance_reduction", 6), 1, 12);
        this.overloadFrames = clamp(integer(properties, "overload_frames", 45), 15, 120);
        this.recoveryFrames = clamp(integer(properties, "recovery_frames", 300), 60, 1200);
        this.reportIntervalSeconds = clamp(integer(properties, "report_interval_seconds", 60), 5, 300);
        this.slowServerTickMs = clamp(decimal(properties, "slow_server_tick_ms", 50.0D), 20.0D, 1000.0D);
        // These overrides run after parsing, so the two adaptive distance flags are true even when
        // the file says false.
        this.adaptiveRenderDistance = true;
        this.adaptiveSimulationDistance = true;
        this.overloadFrames = Math.max(this.overloadFrames, 8);
        this.recoveryFrames = Math.max(this.recoveryFrames, 120);
    }

    /**
     * Double-checked locking: the fast path skips synchronization once the instance exists, and
     * concurrent first callers share the result of a single load().
     */
    public static NitwitConfig get() {
        NitwitConfig current = instance;
        if (current != null) {
            return current;
        }
        synchronized (NitwitConfig.class) {
            // Re-read under the lock because another thread may have finished loading while this
            // one waited.
            current = instance;
            if (current == null) {
                instance = current = load();
            }
            return current;
        }
    }

    private static NitwitConfig load() {
        Properties properties = new Properties();
        // Set by any step that changed the properties; the file is rewritten only when this ends
        // up true.
        boolean write = false;
        Path path = configPath();
        try {
            // An existing empty file has schema 0 and no config_schema key, so it fails the exact
            // legacy match and gets every default added through addMissingDefaults.
            boolean existed = Files.exists(path);
            if (existed) {
                try (var reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
            }
            // A missing or unparseable config_schema reads as 0, which is below CONFIG_SCHEMA and
            // so enters the migration checks.
            int schema = integer(properties, "config_schema", 0);
            if (!existed) {
                // Fresh install: write the current defaults.
                applyDefaults(properties);
                write = true;
            } else if (schema < CONFIG_SCHEMA && isUntouchedLegacyDefaults(properties, schema)) {
                // One-time reset for untouched configs written by earlier
                // releases. A config that differs from every known release
                // default is treated as a deliberate user choice and kept.
                applyDefaults(properties);
                write = true;
            } else {
                // Only absent keys are added, so values the user set stay in the file even when
                // out of range; they are clamped only in memory.
                write |= addMissingDefaults(properties);
                // Raising the schema after the fill means an edited older config keeps its values
                // and is not checked against legacy defaults again on later loads.
                if (schema < CONFIG_SCHEMA) {
                    properties.setProperty("config_schema", Integer.toString(CONFIG_SCHEMA));
                    write = true;
                }
            }
            // Adaptive render and simulation distance and the frame thresholds
            // are always forced to fixed values; the file is rewritten if they differ.
            if (!"true".equals(properties.setProperty("adaptive_render_distance", "true"))) {
                // setProperty returns the previous value, so this fires when the key was absent or
                // held anything but exactly "true"; a value such as "TRUE" still forces a rewrite
                // even though bool() reads it as true.
                write = true;
            }
            if (!"true".equals(properties.setProperty("adaptive_simulation_distance", "true"))) {
                write = true;
            }
            // The constructor keeps 18 as it is, since it lies within the 15..120 clamp and above
            // the floor of 8.
            if (!"18".equals(properties.setProperty("overload_frames", "18"))) {
                write = true;
            }
            // Likewise, 360 lies within 60..1200 and above the floor of 120.
            if (!"360".equals(properties.setProperty("recovery_frames", "360"))) {
                write = true;
            }
            if (write) {
                Path parent = path.getParent();
                // getParent() is null only for a bare file name, and createDirectories does
                // nothing for directories that already exist.
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                // The whole file is rewritten: Properties.store adds a timestamp comment line,
                // drops the file's earlier comments and may reorder keys.
                try (var writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                    properties.store(writer, "Nitwit adaptive performance settings. Back up this file before manual edits.");
                }
            }
        } catch (Throwable throwable) {
            // Any failure, including one during writing, is logged and swallowed; the properties
            // gathered so far are still used, and any keys still missing take the constructor
            // fallbacks.
            LOG.log(Level.WARNING, "Could not read or write Nitwit config; stable defaults will be used where values are missing.", throwable);
        }
        // Always returns an instance, so get() never stores null.
        return new NitwitConfig(properties);
    }

    // Defaults written for new or migrated configs.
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
        {"config_schema", "6"},
    };

    // Defaults shipped by earlier releases, kept solely so a pristine config
    // written by an older version can be migrated to the current defaults.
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
        {"slow_server_tick_ms", "50.0"},
    };

    // Defaults written with config schema 3.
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
        {"config_schema", "3"},
    };

    // Defaults written with config schema 4.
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
        {"config_schema", "4"},
    };

    /**
     * Reached only for an existing file whose schema is below CONFIG_SCHEMA; a true result means
     * the file is replaced by DEFAULTS.
     */
    private static boolean isUntouchedLegacyDefaults(Properties properties, int schema) {
        // Checks the raw key rather than the schema number, because schema is 0 both when the key
        // is missing and when it is unparseable.
        if (properties.getProperty("config_schema") == null) {
            // Only the exact original defaults qualify as untouched; a
            // deliberately edited legacy config must be preserved.
            return matchesExactly(properties, ORIGINAL_DEFAULTS);
        }
        // Schemas 0 to 3 are tried against the schema 3 set, but the match also requires the
        // literal config_schema text "3", so a file holding "03" or "abc" does not qualify.
        if (schema <= 3 && matchesExactly(properties, SCHEMA_3_DEFAULTS)) {
            return true;
        }
        // Schema 5, or schema 4 with any difference, returns false, and the file is kept with its
        // missing keys filled.
        return schema == 4 && matchesExactly(properties, SCHEMA_4_DEFAULTS);
    }

    /**
     * The size check rejects extra keys first; with equal sizes and every expected key matching,
     * the file holds exactly the expected entries, so one added or removed key counts as an edit.
     */
    private static boolean matchesExactly(Properties properties, String[][] expected) {
        if (properties.size() != expected.length) {
            return false;
        }
        for (String[] entry : expected) {
            // The comparison is on raw strings, so "TRUE" differs from "true" and "50" differs
            // from "50.0", and either marks the file as edited.
            if (!entry[1].equals(properties.getProperty(entry[0]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Overwrites every key listed in DEFAULTS, including edited ones, and leaves any other keys in
     * place.
     */
    private static void applyDefaults(Properties properties) {
        for (String[] entry : DEFAULTS) {
            properties.setProperty(entry[0], entry[1]);
        }
    }

    /**
     * Returns true when at least one key was added, which tells load() to rewrite the file.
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
     * Reflection keeps this class usable without Fabric's loader on the classpath; any failure
     * falls back to config/nitwit.properties relative to the working directory.
     */
    public static Path configPath() {
        try {
            Class<?> loader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = loader.getMethod("getInstance").invoke(null);
            Object directory = loader.getMethod("getConfigDir").invoke(instance);
            // A result that is not a Path also falls through to the relative path.
            if (directory instanceof Path path) {
                return path.resolve(FILE_NAME);
            }
        } catch (Throwable ignored) {
            // Logged at FINE, which the default java.util.logging setup does not print.
            LOG.log(Level.FINE, "Fabric config directory unavailable; using game-relative config path.", ignored);
        }
        return Path.of("config", FILE_NAME);
    }

    /**
     * Only a missing key uses the fallback; present text is trimmed and parsed case-insensitively,
     * so "yes" or "1" read as false.
     */
    private static boolean bool(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key);
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    /**
     * A missing key parses the fallback's own text, and text that is not a whole number, such as
     * "4.5" or an empty string, also returns the fallback.
     */
    private static int integer(Properties properties, String key, int fallback) {
        try {
            return Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)).trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Double.parseDouble accepts "NaN" and "Infinity", so the isFinite check sends those to the
     * fallback too; large finite values such as "1e9" pass here and are clamped by the caller.
     */
    private static double decimal(Properties properties, String key, double fallback) {
        try {
            double value = Double.parseDouble(properties.getProperty(key, Double.toString(fallback)).trim());
            return Double.isFinite(value) ? value : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Caps at the maximum before raising to the minimum, so clamp(40, 2, 32) gives 32 and clamp(0,
     * 2, 32) gives 2.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Builds from empty properties without reading or writing the file or setting the shared
     * instance, so every field takes its constructor fallback, for example 45 overload frames and
     * 300 recovery frames.
     */
    static NitwitConfig testDefaults() {
        return new NitwitConfig(new Properties());
    }
}
